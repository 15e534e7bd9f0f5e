/*
 * Builds the news screen: it inflates the layout, writes today's date in Thai with a Buddhist Era
 * year, fills a vertical list through NewsAdapter, and makes two tiles open fixed web pages
 * outside the app. onCreateView inflates into mView first and then calls the three setup helpers,
 * which all find their views inside it. The list's first load and every pull-to-refresh go through
 * the same adapter.loadData call, which is handed the swipe layout.
 */
package th.go.evnotor.sbt.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import th.go.evnotor.sbt.android.adapter.NewsAdapter;

public class NewsFragment extends Fragment {

    /**
     * Root of the inflated layout; it is null until onCreateView assigns it, so the setup helpers
     * may only run after that line.
     */
    View mView;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // manager, which attaches the returned view itself.
        mView =  inflater.inflate(R.layout.fragment_news, container, false);
        setCurDate();
        setRecyclerNews();
        setLinkOut();

        return mView;
    }

    private void setRecyclerNews() {
        RecyclerView rv = (RecyclerView) mView.findViewById(R.id.recycler_news);
        final NewsAdapter adapter = new NewsAdapter(getActivity());
        // Draws a divider line between rows, set to VERTICAL to match the layout manager's
        // orientation below.
        rv.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);

        // The swipe layout wraps the list; the adapter receives it on both the first load and each
        // pull, so one call path handles both cases.
        final SwipeRefreshLayout swipeLayout =  (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.loadData(swipeLayout);
            }
        });
        swipeLayout.setColorScheme(R.color.colorPrimaryDark, R.color.white);
        // A load started from code does not fire onRefresh, so the spinner is switched on by hand
        // before the first loadData call.
        swipeLayout.setRefreshing(true);
        adapter.loadData(swipeLayout);
    }

    /**
     * Each tile starts an ACTION_VIEW intent with a fixed web address, so whichever installed app
     * handles web links opens the page.
     */
    void setLinkOut() {
        LinearLayout train =  (LinearLayout) mView.findViewById(R.id.train);
        LinearLayout plane =  (LinearLayout) mView.findViewById(R.id.plane);

        train.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://www.railway.co.th/checktime/checktime.asp"));
                startActivity(browserIntent);
            }
        });

        plane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://airportthai.co.th/th/ตารางเที่ยวบิน"));
                startActivity(browserIntent);
            }
        });
    }

    // Shows today's date in Thai with the Buddhist Era year
    private void setCurDate() {
        TextView date = (TextView) mView.findViewById(R.id.date);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEที่ dd MMMM พ.ศ. ", new Locale("th","TH"));
        Calendar c =  new GregorianCalendar(new Locale("th","TH"));
        // Adds 543 to the Gregorian YEAR, so 2017 becomes 2560. A Gregorian calendar is asked for by
        // name: outside Android, a th_TH Calendar.getInstance counts Buddhist years already.
        int year = c.get(Calendar.YEAR) + 543;

        date.setText(sdf.format(c.getTime())+year);
    }

    /**
     * Any exception is swallowed. For example, when no view has focus, getCurrentFocus returns
     * null, and the call then ends without closing anything.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }
}
