/*
 * Shows a dated login screen with username and password fields, plus links to register or to
 * comment without signing in. Login validates both fields and posts them through Retrofit. On code
 * 1 it stores the reply as the session and replaces itself with a signed-in CommentFragment.
 * currentFragment records which screen it opened, register or comment, and MainActivity and
 * CommentFragment read and reset it to decide whether to pop that screen and show the login again.
 */
package th.go.evnotor.sbt.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import th.go.evnotor.sbt.android.models.User;

public class MemberFragment extends Fragment {

    View mView;
    ProgressBar progressBar;
    User session;
    /**
     * Null while the login itself is showing; set to the register or comment fragment this screen
     * opens. MainActivity pops the back stack when it is non-null, and CommentFragment's logout
     * resets it.
     */
    Fragment currentFragment;

    public static MemberFragment newInstance() {
        MemberFragment fragment = new MemberFragment();
        fragment.currentFragment = null;
        return fragment;
    }

    public MemberFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_member, container, false);

        // setCurDate and init both read views from mView, so they follow the inflate.
        setCurDate();

        init();
        return mView;
    }

    void init(){
        TextInputLayout pass = (TextInputLayout)mView.findViewById(R.id.inputLayoutPass);
        // Loaded from the app's assets each time the view is created and applied to the password
        // input layout.
        Typeface kanit =Typeface.createFromAsset(getActivity().getAssets(),"fonts/Kanit-Light.ttf");
        pass.setTypeface(kanit);
        progressBar = (ProgressBar)mView.findViewById(R.id.progress);

        setButton();
    }

    private void setButton(){
        final EditText user = (EditText)mView.findViewById(R.id.username);
        final EditText pass = (EditText)mView.findViewById(R.id.password);
        TextView submit = (TextView)mView.findViewById(R.id.submit);
        TextView register = (TextView)mView.findViewById(R.id.register);
        TextView skip = (TextView)mView.findViewById(R.id.skip);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //login
                login(user,pass);
            }
        });

        // Register and skip push their fragment onto the back stack, so back, or the comment tab's
        // popBackStack, returns to this login.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RegisterFragment registerFragment = RegisterFragment.newInstance();
                currentFragment = registerFragment;
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_container, registerFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CommentFragment commentFragment = CommentFragment.newInstance();
                currentFragment = commentFragment;
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_container, commentFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    private void login(final EditText user,final EditText pass){

        // The keyboard is hidden first, even when validation then fails.
        hideSoftKeyboard(getActivity());

        String username = user.getText().toString();
        String password = pass.getText().toString();

        View focus = null;
        boolean error = false;
        // Username is checked before password, so when both are empty both show errors and focus
        // ends on the password field.
        if(username.equals("")) {
            error = true;
            focus = user;
            user.setError("กรุณากรอกชื่อผู้ใช้");
        }

        if (password.equals("")) {
            error = true;
            focus = pass;
            pass.setError("กรุณากรอกรหัสผ่าน");
        }


        if(error){
            focus.requestFocus();
        }else{
            //post data;

            progressBar.setVisibility(View.VISIBLE);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getString(R.string.host))
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .build();

            User.Service service = retrofit.create(User.Service.class);
            // The credentials go in a SignInReq to the signin endpoint. A new Retrofit client is
            // built for each attempt, with the host string resource as base URL.
            Call<User.SignInRes> res_in = service.signin(new User.SignInReq(username,password));
            res_in.enqueue(new Callback<User.SignInRes>() {
                @Override
                public void onResponse(Call<User.SignInRes> call, Response<User.SignInRes> response) {
                    Log.d("retrofit in",response.toString());
                    progressBar.setVisibility(View.GONE);
                    // Once the user has left this screen, the answer is dropped. An error status
                    // leaves the body null, which is reported as a connection error.
                    if (!isAdded()) {
                        return;
                    }
                    if (response.body() == null) {
                        Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // On code 1 the reply body goes into a new User session, which the
                    // CommentFragment opened next reads as signed in.
                    if(response.body().code == 1){
                        session = new User(getActivity());
                        session.create(response.body());
                        CommentFragment commentFragment = CommentFragment.newInstance();
                        currentFragment = commentFragment;
                        // Not added to the back stack, unlike register and skip. An answer that
                        // comes while the app is in the background still opens the form.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_container, commentFragment)
                                .commitAllowingStateLoss();
                    }else{
                        // Any other code puts the server's message on the password field as its
                        // error and moves focus there.
                        pass.setError(response.body().message);
                        pass.requestFocus();
                    }
                }

                @Override
                public void onFailure(Call<User.SignInRes> call, Throwable t) {
                    // A transport failure only hides the progress bar and shows a Snackbar; both
                    // fields keep their text.
                    progressBar.setVisibility(View.GONE);
                    Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                }
            });


        }

    }

    /**
     * Builds the same date line as the comment form: Thai day and month names from the pattern,
     * followed by a year computed separately.
     */
    private void setCurDate(){
        TextView date = (TextView) mView.findViewById(R.id.date);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEที่ dd MMMM พ.ศ. ", new Locale("th", "TH"));
        Calendar calendar = new GregorianCalendar(new Locale("th", "TH"));
        // Adds 543 to the Gregorian YEAR field, e.g. 2017 becomes 2560.
        int year = calendar.get(Calendar.YEAR) + 543;
        date.setText(sdf.format(calendar.getTime()) + year);
    }

    /**
     * Exceptions are swallowed, including the one raised when no view has focus and
     * getCurrentFocus returns null, so the call may do nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){

        }
    }
}
