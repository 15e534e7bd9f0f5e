/*
 * Drives the subscribe tab through the app. Buses are followed from Mo Chit's boards on the
 * station tab. Then the tab's rows, search filter, map dialog, pull-to-refresh and unfollowing are
 * checked, and the stored follow list is read back through User. The first three tests set the
 * shared fields followed and swipe before they read any rows. The fourth test checks that pausing
 * and resuming leaves one live reload timer.
 */
package th.go.evnotor.sbt.android;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import th.go.evnotor.sbt.android.models.Subscribe;
import th.go.evnotor.sbt.android.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 11: the subscribe tab lists the followed buses, reloaded from the server. */
public class SubscribeTabTest extends AppHarness {
    /**
     * The followed-buses list on the subscribe tab, looked up again each time the tab is opened.
     */
    RecyclerView followed;
    SwipeRefreshLayout swipe;

    /** Follows Mo Chit's first inbound bus (U1001), and the second outbound one (U1003) if asked. */
    void follow(boolean outboundToo) throws Exception {
        openStationTab();
        RecyclerView buses = openMoChitBoards();
        // Row 0 of the inbound list is followed first; the outbound button is pressed before row 1
        // is taken, so the second bus comes from the outbound list.
        row(buses, 0).findViewById(R.id.subscribe).performClick();
        if (outboundToo) {
            view(R.id.out_route).performClick();
            row(buses, 1).findViewById(R.id.subscribe).performClick();
        }
    }

    void openSubscribeTab(final int rows) throws Exception {
        click(R.id.navigation_subscribe);
        followed = view(R.id.recycler_route);
        swipe = view(R.id.swipe_refresh);
        // Waits until the caller's expected row count is shown and pull-to-refresh is enabled, so
        // later checks read the finished list rather than a partial one.
        waitFor(() -> followed.getAdapter().getItemCount() == rows && swipe.isEnabled());
    }

    @Test
    public void followedBusesAreReloadedUnderTheirStationAndCanBeFilteredAndUnfollowed() throws Exception {
        follow(true);
        openSubscribeTab(2);
        View first = row(followed, 0);
        // Both followed buses belong to Mo Chit, so only the first row carries the station header
        // and the second row's header is GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.header_layout).getVisibility());
        assertEquals(StationTabTest.MO_CHIT, text(first, R.id.station_name_head));
        assertEquals("ขาเข้า", text(first, R.id.trip_type));
        assertEquals("กทม 15-1234     18-1", text(first, R.id.license_plate_no));
        View second = row(followed, 1);
        assertEquals(View.GONE, second.findViewById(R.id.header_layout).getVisibility());
        assertEquals("ขาออก", text(second, R.id.trip_type));
        assertEquals(View.GONE, second.findViewById(R.id.overlay).getVisibility());

        EditText search = view(R.id.search);
        // Only one of the two followed plates matches this text, and pull-to-refresh stays off
        // while a filter is typed; clearing the text brings both rows back.
        search.setText("15-4321");
        assertEquals(1, followed.getAdapter().getItemCount());
        assertFalse(swipe.isEnabled());
        search.setText("");
        assertEquals(2, followed.getAdapter().getItemCount());

        // curLo on a bus with a current trip opens the dialog tagged "map" for that bus, here
        // U1003.
        row(followed, 1).findViewById(R.id.curLo).performClick();
        idle();
        MapDialogFragment dialog = (MapDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        assertEquals("U1003", dialog.board.unit_id);
        assertEquals(13.8133, dialog.stationLat, 1e-9);
        dialog.dismiss();

        // A reload by pull keeps the same two followed buses.
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, followed.getAdapter().getItemCount());

        // Unfollowing row 0 (U1001) removes it from the list and from the stored follow list,
        // leaving only U1003.
        row(followed, 0).findViewById(R.id.subscribe).performClick();
        waitFor(() -> followed.getAdapter().getItemCount() == 1);
        assertEquals("U1003", new User(activity).getSubscribe().data.get(0).unit_id);
        assertEquals(1, new User(activity).getSubscribe().data.size());
    }

    @Test
    public void withNothingFollowedTheListIsEmptyAndTheSpinnerStops() throws Exception {
        launch();
        click(R.id.navigation_subscribe);
        followed = view(R.id.recycler_route);
        swipe = view(R.id.swipe_refresh);
        pull(swipe);
        idle();
        assertFalse(swipe.isRefreshing());
        assertEquals(0, followed.getAdapter().getItemCount());
    }

    @Test
    public void aFollowedBusWithNoCurrentTripShowsDoneWithoutLocationAndCanBeUnfollowed() throws Exception {
        follow(false);
        User user = new User(activity);
        Subscribe subscribe = user.getSubscribe();
        subscribe.data.get(0).unit_id = "U1005"; // its trip to Mo Chit ended before the server started
        // The changed list is stored before the tab opens, so the tab loads U1005 instead of
        // U1001.
        user.setSubscribe(subscribe);

        openSubscribeTab(1);
        View done = row(followed, 0);
        // A bus with no current trip shows the overlay and done marks, hides subscribe, and opens
        // no map dialog when curLo is clicked.
        assertEquals(View.VISIBLE, done.findViewById(R.id.overlay).getVisibility());
        assertEquals(View.VISIBLE, done.findViewById(R.id.done).getVisibility());
        assertEquals(View.INVISIBLE, done.findViewById(R.id.subscribe).getVisibility());
        done.findViewById(R.id.curLo).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("map"));

        // On such a row the visible unsubscribe control does the unfollowing, and it empties the
        // stored list as well.
        done.findViewById(R.id.unsubscribe).performClick();
        waitFor(() -> followed.getAdapter().getItemCount() == 0);
        assertTrue(user.getSubscribe().data.isEmpty());
    }

    @Test
    public void pausedAndResumedTheTabKeepsOneReloadTimer() throws Exception {
        launch();
        click(R.id.navigation_subscribe);
        // A pause must cancel the first timer, and the resume must store a running one, so only
        // one reload timer is live at a time.
        java.util.Timer first = activity.subscribeFragment.timer;
        controller.pause().resume();
        assertTrue(cancelled(first));
        assertFalse(cancelled(activity.subscribeFragment.timer));
    }
}
