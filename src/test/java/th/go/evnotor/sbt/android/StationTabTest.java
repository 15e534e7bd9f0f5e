/*
 * Tests the station tab: its list of region headers and stations, search, favourites, map search,
 * a station's bus boards, following a bus and the bus-location dialog. Each test opens the tab
 * through the harness, which waits for the station list from the stub server. Rows are read by
 * position after scrolling them into view. Favourites and followed buses are checked in the stored
 * User data as well as on screen.
 */
package th.go.evnotor.sbt.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import th.go.evnotor.sbt.android.models.Board;
import th.go.evnotor.sbt.android.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 to 10: the station tab's list, search, favourites, map, boards, follow and bus location. */
public class StationTabTest extends AppHarness {
    /**
     * Two station names from the stub data, used to find rows and map entries.
     */
    static final String MO_CHIT = "สถานีขนส่งผู้โดยสารกรุงเทพ (หมอชิต 2)";
    static final String KHON_KAEN = "สถานีขนส่งผู้โดยสารจังหวัดขอนแก่น";

    String name(int position) {
        return text(row(stations, position), R.id.name);
    }

    @Test
    public void listShowsRegionsInOrderAndHeadersFoldThem() throws Exception {
        openStationTab();
        // Eight rows: three region headers and five stations. Rows 0, 3 and 6 are headers, and 1
        // and 7 are stations.
        assertEquals(8, stations.getAdapter().getItemCount());
        assertEquals("กรุงเทพมหานคร", name(0));
        assertEquals(MO_CHIT, name(1));
        assertEquals("ภาคเหนือ", name(3));
        assertEquals("ภาคตะวันออกเฉียงเหนือ", name(6));
        assertEquals(KHON_KAEN, name(7));

        // Station rows start folded at height 0. Tapping region 0 unfolds only its own stations:
        // row 1 opens while row 4, in the next region, stays at 0. A second tap folds them again.
        assertEquals(0, row(stations, 1).getLayoutParams().height);
        row(stations, 0).performClick();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(stations, 1).getLayoutParams().height);
        assertEquals(0, row(stations, 4).getLayoutParams().height);
        row(stations, 0).performClick();
        assertEquals(0, row(stations, 1).getLayoutParams().height);
    }

    @Test
    public void sectionsForFavouritesAndNearestComeFirstOnlyWhenThereAreAny() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted, and every provider reports a point near the Khon Kaen station, so
        // a nearest section appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(16.45);
        here.setLongitude(102.80);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, here);
        }
        openStationTab();
        // Ten rows: the eight regional ones plus the nearest header and one station.
        assertEquals(10, stations.getAdapter().getItemCount());
        assertEquals("สถานีใกล้เคียง", name(0));
        assertEquals(KHON_KAEN, name(1));
        assertEquals("กรุงเทพมหานคร", name(2));

        // Row 3 is now the first station under the Bangkok header. Starring it adds a favourites
        // header and that station, making 12 rows, with the favourites section above the nearest
        // one.
        row(stations, 3).findViewById(R.id.fav).performClick();
        assertEquals(12, stations.getAdapter().getItemCount());
        assertEquals("ชื่นชอบ", name(0));
        assertEquals(MO_CHIT, name(1));
        assertEquals("สถานีใกล้เคียง", name(2));
    }

    @Test
    public void searchFiltersByNameAndClearingRestoresTheGroups() throws Exception {
        openStationTab();
        EditText search = view(R.id.search_station_list);
        search.setText("เชียงใหม่");
        assertEquals(1, stations.getAdapter().getItemCount());
        // A search result row shows unfolded even though its region was never opened.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(stations, 0).getLayoutParams().height);
        search.setText("");
        assertEquals(8, stations.getAdapter().getItemCount());
        assertEquals("กรุงเทพมหานคร", name(0));
    }

    @Test
    public void starTogglesAFavouriteThatIsStoredAndKeepsTheSearch() throws Exception {
        openStationTab();
        EditText search = view(R.id.search_station_list);
        search.setText("ขอนแก่น");
        row(stations, 0).findViewById(R.id.fav).performClick();
        assertEquals(1, stations.getAdapter().getItemCount());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(stations, 0).getLayoutParams().height);
        // The star keeps the one-row search result and stores the station's id, 6, as the only
        // favourite.
        assertEquals(java.util.Collections.singletonList(6), new User(activity).getFavStation());

        // Opening the tab again rebuilds the list from the stored favourites. Unstarring there
        // returns the list to its eight rows and empties the stored list.
        openStationTab();
        assertEquals("ชื่นชอบ", name(0));
        assertEquals(KHON_KAEN, name(1));
        row(stations, 1).findViewById(R.id.fav).performClick();
        assertEquals(8, stations.getAdapter().getItemCount());
        assertTrue(new User(activity).getFavStation().isEmpty());
    }

    @Test
    public void mapFindsAStationAndItsInfoWindowOpensTheBoards() throws Exception {
        StationFragment fragment = openStationTab();
        view(R.id.search_type_map).performClick();
        assertEquals(View.VISIBLE, view(R.id.mapType).getVisibility());
        assertEquals(View.GONE, view(R.id.listType).getVisibility());
        // The map mode holds one marker per stub station, five in all.
        assertEquals(5, fragment.mapMarker.size());

        // The window manager tells the window that it is on screen: the suggestions drop down only then.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        final AutoCompleteTextView box = view(R.id.search_station_map);
        box.requestFocus();
        box.setText("ขอนแก่น");
        // Focus and a shown window are both needed before the suggestion list appears.
        waitFor(box::isPopupShowing);
        box.setListSelection(0);
        // Choosing the suggestion fills the box and moves the camera exactly onto the station's
        // coordinates.
        box.performCompletion();
        assertEquals(KHON_KAEN, box.getText().toString());
        LatLng camera = fragment.googleMap.getCameraPosition().target;
        assertEquals(16.4322, camera.latitude, 1e-9);
        assertEquals(102.8236, camera.longitude, 1e-9);

        MapView map = view(R.id.mapview);
        // The MapView's last child is taken as the open info window. Tapping it opens that
        // station's boards.
        View infoWindow = map.getChildAt(map.getChildCount() - 1);
        assertEquals(KHON_KAEN, text(infoWindow, R.id.name));
        infoWindow.performClick();
        assertEquals(View.VISIBLE, view(R.id.result_dialog).getVisibility());
        assertEquals(KHON_KAEN, text(activity.getWindow().getDecorView(), R.id.station_name));
    }

    @Test
    public void boardsShowTheStationsBusesInAndOutWithCountsAndFilter() throws Exception {
        openStationTab();
        RecyclerView buses = openMoChitBoards();
        View screen = activity.getWindow().getDecorView();
        assertEquals(View.GONE, view(R.id.listType).getVisibility());
        assertEquals(MO_CHIT, text(screen, R.id.station_name_head));
        assertTrue(text(screen, R.id.date).startsWith("วัน"));
        // Five routes in all: two inbound and three outbound.
        assertEquals("พบสายรถจำนวน 5 สาย | ", text(screen, R.id.staion_route_sum));
        assertEquals("2 ขาเข้า | ", text(screen, R.id.staion_route_in));
        assertEquals("ขาเข้าจำนวน 2 สายรถ", text(screen, R.id.sum_route_in));
        assertEquals("กทม 15-1234     18-1", text(row(buses, 0), R.id.license_plate_no));
        assertEquals("[22] ขอนแก่น - กรุงเทพฯ", text(row(buses, 1), R.id.route_name));

        // The outbound button swaps the list to the three outbound buses and shows their count.
        view(R.id.out_route).performClick();
        assertEquals(3, buses.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.sum_route_out).getVisibility());
        assertEquals("ขาออกจำนวน 3 สายรถ", text(screen, R.id.sum_route_out));
        assertEquals("กทม 10-8765", text(row(buses, 0), R.id.license_plate_no));
        assertEquals("ชานชาลา 5", text(row(buses, 0), R.id.platform));

        EditText vehicle = view(R.id.search_veh);
        vehicle.setText("ขอนแก่น");
        // The vehicle search narrows the list to one bus, and that row has no follow button.
        // Clearing the text brings back all three.
        assertEquals(1, buses.getAdapter().getItemCount());
        assertEquals(View.GONE, row(buses, 0).findViewById(R.id.subscribe).getVisibility());
        vehicle.setText("");
        assertEquals(3, buses.getAdapter().getItemCount());

        view(R.id.in_route).performClick();
        // A reload of the inbound boards from the pull gives the same two buses.
        pull(activity.findViewById(R.id.swipe_refresh));
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) view(R.id.swipe_refresh)).isRefreshing());
        assertEquals(2, buses.getAdapter().getItemCount());

        // Tapping the header closes the boards and returns to the station list.
        view(R.id.header_layout).performClick();
        assertEquals(View.GONE, view(R.id.result_dialog).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.listType).getVisibility());
    }

    @Test
    public void followStoresTheBusWithItsDirectionAndASecondClickRemovesIt() throws Exception {
        openStationTab();
        RecyclerView buses = openMoChitBoards();
        view(R.id.out_route).performClick();
        // Following an outbound bus stores it with the station id and direction. Under Board's
        // equality, the same unit at another station or in the other direction counts as a
        // different bus.
        row(buses, 1).findViewById(R.id.subscribe).performClick();
        List<Board> followed = new User(activity).getSubscribe().data;
        assertEquals(1, followed.size());
        assertEquals("U1003", followed.get(0).unit_id);
        assertEquals(1, followed.get(0).station_id);
        assertEquals(1, followed.get(0).type);
        assertEquals("เลิกติดตาม", text(row(buses, 1), R.id.subscribe));

        // A second tap removes the stored bus and sets the button text back.
        row(buses, 1).findViewById(R.id.subscribe).performClick();
        assertTrue(new User(activity).getSubscribe().data.isEmpty());
        assertEquals("ติดตาม", text(row(buses, 1), R.id.subscribe));
    }

    @Test
    public void locationButtonOpensTheMapDialogWithBusStationAndTime() throws Exception {
        openStationTab();
        RecyclerView buses = openMoChitBoards();
        // The location button opens the map dialog under the tag "map", with Mo Chit's coordinates
        // and the bus's own timestamp.
        row(buses, 0).findViewById(R.id.curLo).performClick();
        idle();
        MapDialogFragment dialog = (MapDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        assertEquals("U1001", dialog.board.unit_id);
        assertEquals(13.8133, dialog.stationLat, 1e-9);
        assertEquals(100.5480, dialog.stationLng, 1e-9);
        assertEquals(dialog.board.recv_utc_ts, dialog.recvUtcTs);
        String time = text(dialog.getView(), R.id.time);
        // The time label matches the dialog's local format, so the stub timestamp parsed.
        assertTrue(time, time.matches("ตำแหน่งล่าสุดเมื่อ \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d น\\."));
        assertFalse(dialog.board.recv_utc_ts.isEmpty());
    }

    @Test
    public void anErrorStatusForTheStationListShowsTheConnectionMessage() throws Exception {
        launch();
        // The errors start before the tab is opened. The station list never gets an adapter, and
        // only the message shows.
        serveErrors();
        click(R.id.navigation_station);
        waitForSnackbar(NO_SERVER);
        assertEquals(null, ((RecyclerView) view(R.id.recycler_station)).getAdapter());
    }

    @Test
    public void pausedAndResumedTheTabKeepsOneReloadTimer() throws Exception {
        StationFragment fragment = openStationTab();
        java.util.Timer first = fragment.timer;
        // Pausing cancels the reload timer and resuming starts a new one. cancelled probes each
        // timer by trying to schedule on it.
        controller.pause().resume();
        assertTrue(cancelled(first));
        assertFalse(cancelled(fragment.timer));
    }
}
