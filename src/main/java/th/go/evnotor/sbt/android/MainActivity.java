/*
 * Hosts the app's bottom-navigation tabs and swaps one fragment at a time into the main container.
 * The news, station, subscribe and member fragments are created once in onCreate and reused. The
 * comment tab builds a fresh CommentFragment for a signed-in user and otherwise shows the member
 * login. currentFragment holds a tab code (0 news, 1 station, 2 comment, 3 subscribe) and
 * oldFragment the tab left last, and onBackPressed uses both to step back to the station or news
 * tab instead of closing the activity.
 */
package th.go.evnotor.sbt.android;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import th.go.evnotor.sbt.android.models.User;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {

    private Context mContext;


    StationFragment stationFragment;
    SubscribeFragment subscribeFragment;
    NewsFragment newsFragment;
    MemberFragment memberFragment;
    /**
     * Tab codes set by the listener. The news case sets only currentFragment and leaves
     * oldFragment unchanged.
     */
    int currentFragment = 0,oldFragment=0;
    BottomNavigationView navigation;
    User user;



    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        mContext = this;
        Fabric.with(this, new Crashlytics());

        newsFragment = NewsFragment.newInstance();
        stationFragment = StationFragment.newInstance();
        subscribeFragment = SubscribeFragment.newInstance();
        memberFragment = MemberFragment.newInstance();

        // Read on each comment-tab selection to choose between the form and the login.
        user = new User(mContext);

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Setting the selected item calls the listener registered on the line above, which shows
        // the news fragment, so the listener must be set first.
        navigation.setSelectedItemId(R.id.navigation_news);

    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_news:
                    currentFragment = 0;
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_container, newsFragment)
                            .commit();
                    return true;
                case R.id.navigation_station:
                    oldFragment = currentFragment;
                    currentFragment = 1;
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_container, stationFragment)
                            .commit();
                    return true;
                case R.id.navigation_subscribe:
                    oldFragment = currentFragment;
                    currentFragment = 3;
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_container, subscribeFragment)
                            .commit();
                    return true;
                case R.id.navigation_comment:
                    oldFragment = currentFragment;
                    currentFragment = 2;
                    if(user.isSignIn()){
                        CommentFragment commentFragment = CommentFragment.newInstance();
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_container, commentFragment)
                                .commit();
                    }else{
                        // A non-null value means the member screen has opened register or the
                        // comment form. In that case that screen is popped off the back stack and
                        // the field is reset, so the login shows again.
                        if(memberFragment.currentFragment != null){
                            getSupportFragmentManager().popBackStack();
                            memberFragment.currentFragment = null;
                        }
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_container, memberFragment,"MemberFragment")
                                .commit();
                    }

                    return true;
            }
            return false;
        }

    };

    /**
     * On any tab but news, back moves to another tab. Selecting news sets the code to 0, so the
     * next back falls to the default. Example: news, then station, then comment leaves oldFragment
     * at 1, so back selects station; that selection stores 2 as oldFragment, so the next back
     * selects news, and the one after exits.
     */
    @Override
    public void onBackPressed() {
        if(currentFragment > 0){
            // While the station fragment shows an answer, back is handed to it first and the tab
            // stays.
            if(currentFragment == 1 && stationFragment.is_show_answer){
                stationFragment.back();
            }else{
                if(oldFragment == 1 ){
                    navigation.setSelectedItemId(R.id.navigation_station);
                }else{
                    navigation.setSelectedItemId(R.id.navigation_news);
                }
            }
        }else {
            super.onBackPressed();
        }
    }
}
