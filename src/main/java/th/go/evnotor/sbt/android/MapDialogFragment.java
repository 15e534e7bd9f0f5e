/*
 * Shows a dialog with one bus and its station on a map. newInstance sets the board, station
 * coordinates and timestamp straight on the new fragment's fields. onCreateView reads them to fill
 * the two texts, then starts the MapView and asks it for its map. The map comes back later through
 * onMapReady, which adds the bus and station markers and centres on the bus. onResume and
 * onDestroy pass those lifecycle calls on to the MapView.
 */
package th.go.evnotor.sbt.android;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import th.go.evnotor.sbt.android.models.Board;

/**
 * Shows where a bus is: a map with the bus and its station, and the time of the bus's last
 * position (recv_utc_ts, UTC) in Thai time.
 */
public class MapDialogFragment extends DialogFragment implements OnMapReadyCallback {

    Board board;
    double stationLat;
    double stationLng;
    String recvUtcTs;
    MapView mapView;

    /**
     * onCreateView and onMapReady both dereference board, so an instance needs it set through this
     * method before it is shown.
     */
    public static MapDialogFragment newInstance(Board board, double stationLat, double stationLng, String recvUtcTs) {
        MapDialogFragment fragment = new MapDialogFragment();
        fragment.board = board;
        fragment.stationLat = stationLat;
        fragment.stationLng = stationLng;
        fragment.recvUtcTs = recvUtcTs;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_dialog, container, false);
        TextView bus = view.findViewById(R.id.bus);
        TextView time = view.findViewById(R.id.time);
        // The route name is set off from the plate by two spaces.
        bus.setText(board.province_name_short + " " + board.license_plate_no + "  " + board.route_name);
        time.setText("ตำแหน่งล่าสุดเมื่อ " + localTime(recvUtcTs));

        mapView = view.findViewById(R.id.mapview);
        // The MapView gets onCreate before getMapAsync. The map reaches onMapReady only after this
        // method has returned.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return view;
    }

    /** "2017-05-01T03:15:00Z" gives "01/05/2017 10:15 น."; a value that does not parse is shown as it is. */
    static String localTime(String utc) {
        // The quoted 'Z' is matched as a plain letter, not read as a zone, so the UTC zone must be
        // set by hand. Locale.US keeps the digits in both formats ASCII whatever the device
        // locale.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy HH:mm 'น.'", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        try {
            return out.format(in.parse(utc));
        } catch (ParseException | NullPointerException e) {
            return String.valueOf(utc);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The camera centres on the bus, not on the station, at zoom level 12. The station marker
        // may fall outside the first view.
        LatLng bus = new LatLng(board.lat, board.lng);
        map.addMarker(new MarkerOptions().title(board.license_plate_no).position(bus));
        map.addMarker(new MarkerOptions().title(board.station_name).position(new LatLng(stationLat, stationLng)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(bus, 12));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView follows the fragment's lifecycle only through these forwarded calls.
        mapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView is set in onCreateView, so this call expects the view to have been created.
        mapView.onDestroy();
    }
}
