/*
 * Tests the main activity's start screen, news tab, timetable buttons and back key against the
 * stub server. Each test launches the app with the harness. It then reads views, rows and the
 * shown fragment, and waits for server answers by polling through waitFor.
 */
package th.go.evnotor.sbt.android;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 3 and 16: start, news tab, timetable links, back between tabs. */
public class MainActivityTest extends AppHarness {

    @Test
    public void startsOnTheNewsTabWithFourTabs() throws Exception {
        launch();
        BottomNavigationView navigation = view(R.id.navigation);
        assertEquals(R.id.navigation_news, navigation.getSelectedItemId());
        assertEquals(NewsFragment.class, shown().getClass());
        // shownTexts collects only visible labels. Four texts means every tab keeps its label, as
        // the shift-mode helper sets.
        List<String> texts = shownTexts(navigation);
        assertEquals(4, texts.size());
        assertTrue(texts.containsAll(java.util.Arrays.asList("ข่าวสาร", "สถานี", "ติดตาม", "ความคิดเห็น")));
        // The activity's base context is wrapped by Calligraphy, which is how the app's font is
        // applied.
        assertTrue(activity.getBaseContext() instanceof CalligraphyContextWrapper);
    }

    @Test
    public void newsTabShowsTheBuddhistDateAndTheServersNewsAndReloads() throws Exception {
        launch();
        TextView date = view(R.id.date);
        // A Locale.US calendar gives the Gregorian year, and the Buddhist era adds 543 to it: 2017
        // gives 2560.
        int buddhistYear = Calendar.getInstance(java.util.Locale.US).get(Calendar.YEAR) + 543;
        assertTrue(date.getText().toString(), date.getText().toString().matches("วัน.+ที่ \\d\\d .+ พ\\.ศ\\. " + buddhistYear));

        final RecyclerView news = view(R.id.recycler_news);
        final SwipeRefreshLayout swipe = view(R.id.swipe_refresh);
        // The spinner stopping marks the end of the first load.
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, news.getAdapter().getItemCount());
        View first = row(news, 0);
        assertEquals("เพิ่มเที่ยวรถช่วงเทศกาลปีใหม่", text(first, R.id.header));
        View second = row(news, 1);
        // This row's header view is GONE, while the first row shows a header text.
        assertEquals(View.GONE, second.findViewById(R.id.header).getVisibility());
        assertEquals("กรุณามาถึงสถานีก่อนเวลาออกเดินทางอย่างน้อย 30 นาที",
                text(second, R.id.news));

        pull(swipe);
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, news.getAdapter().getItemCount());
    }

    @Test
    public void aNewsReloadThatFailsOrGetsAnErrorStatusStopsTheSpinner() throws Exception {
        launch();
        final RecyclerView news = view(R.id.recycler_news);
        final SwipeRefreshLayout swipe = view(R.id.swipe_refresh);
        waitFor(() -> news.getAdapter().getItemCount() == 2);

        // With no server, a reload shows the connection message and keeps the two items already
        // shown.
        server.stop();
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(NO_SERVER, snackbar());
        assertEquals(2, news.getAdapter().getItemCount());

        // A 500 status, by contrast, empties the list. The extra idle lets the RecyclerView drop
        // its rows.
        serveErrors();
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(0, news.getAdapter().getItemCount());
        idle();
        assertEquals(0, news.getChildCount());
    }

    @Test
    public void timetableButtonsOpenTheirPagesInABrowser() throws Exception {
        launch();
        view(R.id.train).performClick();
        Intent train = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, train.getAction());
        assertEquals("http://www.railway.co.th/checktime/checktime.asp", train.getDataString());
        view(R.id.plane).performClick();
        Intent plane = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, plane.getAction());
        assertEquals("airportthai.co.th", plane.getData().getHost());
    }

    @Test
    public void backGoesToTheStationTabWhenItWasThePreviousOneElseToNews() throws Exception {
        launch();
        BottomNavigationView navigation = view(R.id.navigation);
        // Back returns to the station tab only when that was the tab opened just before.
        click(R.id.navigation_station);
        click(R.id.navigation_subscribe);
        activity.onBackPressed();
        idle();
        assertEquals(R.id.navigation_station, navigation.getSelectedItemId());
        assertEquals(StationFragment.class, shown().getClass());

        click(R.id.navigation_news);
        click(R.id.navigation_comment);
        activity.onBackPressed();
        idle();
        assertEquals(R.id.navigation_news, navigation.getSelectedItemId());
        assertEquals(NewsFragment.class, shown().getClass());
        // Back from the comment tab goes to news without closing the app. A second back, from
        // news, finishes the activity.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheStationTabClosesOpenBoardsFirst() throws Exception {
        openStationTab();
        // Tapping a station opens its boards panel over the list on the same tab.
        row(stations, 1).findViewById(R.id.layout).performClick();
        assertEquals(View.VISIBLE, view(R.id.result_dialog).getVisibility());

        // The first back closes the panel and shows the list again. Only the next back leaves the
        // tab.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, view(R.id.result_dialog).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.listType).getVisibility());
        assertEquals(StationFragment.class, shown().getClass());

        activity.onBackPressed();
        idle();
        assertEquals(NewsFragment.class, shown().getClass());
    }
}
