/*
 * Shows bus stations on a map and in a searchable, grouped list, and for a chosen station fetches
 * its inbound and outbound boards from the server and shows them under two switchable tabs.
 * onCreateView inflates the layout, starts loading the map and calls init, whose setSearchBar
 * requests the station list; that list feeds both the map markers (setMap) and the picker list
 * (setList and listStation). Tapping a marker's info window or a list row calls callAnswer, which
 * shows the result panel and sends two asynchronous requests that fill data_in and data_out;
 * updateRecycler then shows the list chosen by current_type. While current_station is set, a
 * one-minute timer and pull-to-refresh call callAnswer again, and back returns to the picker.
 */
package th.go.evnotor.sbt.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import th.go.evnotor.sbt.android.adapter.NamesAdapter;
import th.go.evnotor.sbt.android.adapter.RouteAdapter;
import th.go.evnotor.sbt.android.adapter.StationAdapter;
import th.go.evnotor.sbt.android.models.Board;
import th.go.evnotor.sbt.android.models.Station;
import th.go.evnotor.sbt.android.models.StationData;
import th.go.evnotor.sbt.android.models.Subscribe;
import th.go.evnotor.sbt.android.models.User;

public class StationFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Request code passed with the location permission request made in onMapReady.
     */
    private static final int REQUEST_LOCATION = 1;
    MapView mapView;
    GoogleMap googleMap;
    User user;
    LinearLayout result;
    LinearLayout map_type;
    LinearLayout list_type;
    /**
     * Station whose boards are on screen; null while the picker is visible. callAnswer sets it,
     * back clears it, and onResume and the timer reload only while it is non-null.
     */
    Station current_station;
    Station nearest;
    /**
     * Coordinates from the latest board response; the inbound and outbound callbacks both write
     * them, so the one answering last wins. openMapDialog passes them on.
     */
    double station_lat;
    double station_lng;
    View mView;
    private List<Station> mapStations;
    /**
     * Markers keyed by station name, rebuilt by setMap; two stations with the same name keep only
     * the later marker.
     */
    Map<String, Marker> mapMarker;
    /**
     * 0 shows inbound boards (data_in), 1 shows outbound (data_out); both the tab buttons and the
     * board filter read it.
     */
    int current_type = 0;
    /**
     * Replaced with new lists, not cleared, on each response, by clearAnswer and by back.
     */
    List<Board> data_in = new ArrayList<>();
    List<Board> data_out = new ArrayList<>();
    SwipeRefreshLayout swipeLayout;
    /**
     * Picker mode: 0 shows the map picker, 1 the list picker; back uses it to restore the right
     * one.
     */
    int search_type = 0;
    boolean is_show_answer = false;
    RouteAdapter adapter;
    /**
     * Periodic reload timer; setTimer replaces it and onStop cancels it.
     */
    Timer timer;


    public static StationFragment newInstance() {
        StationFragment fragment = new StationFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        clearAnswer();
        // A new Timer is created on every resume. setTimer cancels the one before it, and onStop
        // cancels the last, so no old timer keeps calling the server.
        setTimer();
        // A station that was open before the pause has its boards fetched again, with the spinner
        // shown until a response comes back.
        if(current_station!=null){
            swipeLayout.setRefreshing(true);
            callAnswer(current_station);
        }
        mapView.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_station, container, false);
        // The map and the station list of an earlier view are not this view's. onMapReady and the
        // list's answer set them again.
        googleMap = null;
        mapStations = null;
        mapView = mView.findViewById(R.id.mapview);
        // A failure in mapView.onCreate is only logged; getMapAsync is still attempted so the rest
        // of the screen keeps working.
        try {
            mapView.onCreate(savedInstanceState);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (mapView != null) {
            mapView.getMapAsync(this);
        }
        // Holds the saved subscriptions and favourite station ids read through getSubscribe and
        // getFavStation.
        user = new User(getActivity());

        // Runs after mView and user are set, since the setup methods look up views in mView and
        // read user.
        init();

        return mView;
    }

    /**
     * Order matters only for map_type and list_type, which setSearchBar's button handlers and its
     * simulated tap need to be assigned first.
     */
    private void init() {
        map_type = mView.findViewById(R.id.mapType);
        list_type = mView.findViewById(R.id.listType);
        setSearchBar();
        setRecycler();
        setButton();
    }

    /**
     * Tab buttons: tapping the tab that is already active does nothing, otherwise it switches
     * current_type and redraws.
     */
    private void setButton() {
        TextView in = mView.findViewById(R.id.in_route);
        TextView out = mView.findViewById(R.id.out_route);
        in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current_type != 0) {
                    current_type = 0;
                    updateRecycler();
                }
            }
        });

        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current_type != 1) {
                    current_type = 1;
                    updateRecycler();
                }
            }
        });

    }

    private void setRecycler() {
        RecyclerView rv = mView.findViewById(R.id.recycler_route);
        adapter = new RouteAdapter(getActivity());


        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        // Tapping a board row opens the map dialog for that board.
        adapter.setCustomItemClickListener(new RouteAdapter.CustomItemClickListener() {
            @Override
            public void onItemClick(View v, Board board) {
                openMapDialog(board);
            }
        });

        // Subscribe toggle: a board already in the saved list (found with Board's equals) is
        // removed at its first position, otherwise it is added; the list is saved and the tab
        // redrawn so the row shows its new state.
        adapter.setCustomItemClickListenerSubscribe(new RouteAdapter.CustomItemClickListener() {
            @Override
            public void onItemClick(View v, Board board) {
                Subscribe subscribe = user.getSubscribe();
                if (subscribe.data.contains(board))
                    subscribe.data.remove(subscribe.data.indexOf(board));
                else {

                    subscribe.data.add(board);
                }
                user.setSubscribe(subscribe);
                updateRecycler();
            }
        });
        // Pull-to-refresh fetches the current station's boards again.
        swipeLayout = mView.findViewById(R.id.swipe_refresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callAnswer(current_station);
            }
        });
        swipeLayout.setColorScheme(R.color.colorPrimaryDark, R.color.white);
        // The spinner starts on; updateRecycler or a failed request turns it off.
        swipeLayout.setRefreshing(true);

        EditText search_veh = mView.findViewById(R.id.search_veh);
        TextView search_result = mView.findViewById(R.id.search_result);
        search_result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(getActivity());
            }
        });

        // Board filter: while the text is non-empty, pull-to-refresh is disabled and the adapter
        // gets only the current tab's boards whose plate, route name or point name contains the
        // text (case-sensitive). Typing "12" keeps a board on route 512. Clearing the text
        // re-enables refresh and restores the full list.
        search_veh.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals("")) {
                    swipeLayout.setEnabled(false);
                    String key = s.toString();
                    List<Board> temp = new ArrayList<>();
                    if (current_type == 0) {
                        for (Board b : data_in) {
                            if (b.license_plate_no.contains(key) || b.route_name.contains(key)||b.point_name.contains(key))
                                temp.add(b);
                        }
                    } else {
                        for (Board b : data_out) {
                            if (b.license_plate_no.contains(key) || b.route_name.contains(key)||b.point_name.contains(key))
                                temp.add(b);
                        }
                    }
                    // Only a filtered copy goes to the adapter; data_in and data_out stay whole,
                    // so clearing the text brings every board back.
                    adapter.updateData(temp, current_type, false);
                } else {
                    swipeLayout.setEnabled(true);
                    updateRecycler();
                }
            }
        });
    }


    /**
     * Shows the full list for current_type, stops the spinner, shows only that tab's count label
     * and colours the active tab dark and the other light.
     */
    void updateRecycler() {
        TextView in = mView.findViewById(R.id.in_route);
        TextView out = mView.findViewById(R.id.out_route);
        TextView sum_bus_in = mView.findViewById(R.id.sum_route_in);
        TextView sum_bus_out = mView.findViewById(R.id.sum_route_out);
        if (current_type == 0) {
            swipeLayout.setRefreshing(false);
            sum_bus_in.setVisibility(View.VISIBLE);
            sum_bus_out.setVisibility(View.GONE);
            adapter.updateData(data_in, current_type, false);
            // getResources throws when the fragment is no longer attached, as when a response
            // lands after the user has left; the catch then skips only the colouring.
            try{
                in.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                out.setBackgroundColor(getResources().getColor(R.color.lightPurple));
            }catch (Exception e){

            }
        } else {
            swipeLayout.setRefreshing(false);
            sum_bus_in.setVisibility(View.GONE);
            sum_bus_out.setVisibility(View.VISIBLE);
            adapter.updateData(data_out, current_type, false);
            try{
                in.setBackgroundColor(getResources().getColor(R.color.lightPurple));
                out.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            }catch (Exception e){

            }
        }
    }


    /**
     * Switches the screen from the picker to the result panel for a station, resets counts and
     * labels, stamps the current date, then sends the inbound and outbound requests in parallel.
     * Each callback fills its own list and calls updateRecycler, so whichever answers first is
     * drawn first.
     */
    private void callAnswer(Station station) {
        hideSoftKeyboard(getActivity());
        map_type.setVisibility(View.GONE);
        list_type.setVisibility(View.GONE);
        is_show_answer = true;
        TextView head = mView.findViewById(R.id.station_name_head);
        head.setText(station.name);

        //Date
        setCurDate();

        // Stored so the timer, onResume and pull-to-refresh can repeat the request for the same
        // station.
        current_station = station;
        result = mView.findViewById(R.id.result_dialog);
        result.setVisibility(View.VISIBLE);
        TextView station_name = mView.findViewById(R.id.station_name);
        final TextView station_sum = mView.findViewById(R.id.staion_route_sum);
        final TextView station_in = mView.findViewById(R.id.staion_route_in);
        final TextView station_out = mView.findViewById(R.id.staion_route_out);
        TextView sum_bus_in = mView.findViewById(R.id.sum_route_in);
        TextView sum_bus_out = mView.findViewById(R.id.sum_route_out);
        station_name.setText(station.name);
        // A one-element array lets both anonymous callbacks add to one total. If inbound answers
        // first with 3 boards the header shows 3; when outbound then adds 4, it shows 7.
        final int[] sum = {0};
        // Labels are reset to zero so counts from the previous station never remain while the new
        // requests are pending.
        station_sum.setText("พบสายรถจำนวน 0 สาย | ");
        station_in.setText("0 ขาเข้า | ");
        station_out.setText("0 ขาออก");
        sum_bus_in.setText("ขาเข้าจำนวน 0 สายรถ");
        sum_bus_out.setText("ขาออกจำนวน 0 สายรถ");
        // A Retrofit client is built on each call from the host string resource, with Gson
        // decoding the JSON.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.host))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
        Board.Service service = retrofit.create(Board.Service.class);

        Call<Board.Board_response> res_in = service.board_in(new Board.Board_request(String.valueOf
                (station.ref_no), station.bus_stop_id));
        res_in.enqueue(new Callback<Board.Board_response>() {
            @Override
            public void onResponse(Call<Board.Board_response> call, Response<Board.Board_response>
                    response) {
                // The list is replaced even when the body is null, so the tab then shows no boards
                // instead of the previous station's.
                data_in = new ArrayList<>();
                if (response.body() != null) {
                    station_lat = response.body().lat;
                    station_lng = response.body().lng;
                    if (response.body().data.size() > 0) {
                        int in = response.body().data.size();
                        station_in.setText(in + " ขาเข้า | ");
                        sum[0] += in;
                        // Each board is stamped with the station name, the response's coordinates
                        // and direction 0, so a row carries its context when it is filtered or
                        // opened.
                        for (Board b : response.body().data) {
                            b.station_name = response.body().name;
                            b.station_lat = station_lat;
                            b.station_lng = station_lng;
                            b.type = 0;
                            data_in.add(b);
                        }
                        sum_bus_in.setText("ขาเข้าจำนวน " + in + " สายรถ");
                    }
                }
                // Redraws whichever tab is current, not necessarily the inbound one.
                updateRecycler();
                station_sum.setText("พบสายรถจำนวน " + sum[0] + " สาย | ");
            }

            public void onFailure(Call<Board.Board_response> call, Throwable t) {
                swipeLayout.setRefreshing(false);
                Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
            }
        });

        Call<Board.Board_response> res_out = service.board_out(new Board.Board_request(String.valueOf(station.ref_no),
                station.bus_stop_id));
        res_out.enqueue(new Callback<Board.Board_response>() {
            @Override
            public void onResponse(Call<Board.Board_response> call, Response<Board.Board_response>
                    response) {
                data_out = new ArrayList<>();
                if (response.body() != null) {
                    station_lat = response.body().lat;
                    station_lng = response.body().lng;
                    // The outbound count adds the data and depart lists: 4 in data and 2 in depart
                    // give 6. The label is written after each block, so it ends with the total.
                    int out = 0;
                    if (response.body().data.size() > 0) {
                        out += response.body().data.size();
                        for (Board b : response.body().data) {
                            b.station_name = response.body().name;
                            b.station_lat = station_lat;
                            b.station_lng = station_lng;
                            b.type = 1;
                            data_out.add(b);
                        }
                        sum_bus_out.setText("ขาออกจำนวน " + out + " สายรถ");
                    }
                    // Depart entries are also stamped with direction 1 and appended after the data
                    // entries in the same tab.
                    if (response.body().depart.size() > 0) {
                        out += response.body().depart.size();
                        for (Board b : response.body().depart) {
                            b.station_name = response.body().name;
                            b.station_lat = station_lat;
                            b.station_lng = station_lng;
                            b.type = 1;
                            data_out.add(b);
                        }
                        sum_bus_out.setText("ขาออกจำนวน " + out + " สายรถ");
                    }
                    sum[0] += out;
                    station_out.setText(out + " ขาออก");
                }
                updateRecycler();
                station_sum.setText("พบสายรถจำนวน " + sum[0] + " สาย | ");
            }

            public void onFailure(Call<Board.Board_response> call, Throwable t) {
                swipeLayout.setRefreshing(false);
                Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Empties only the list of the current tab; onResume runs it before the reload so stale boards
     * are not shown while waiting.
     */
    private void clearAnswer() {
        if (current_type == 0) {
            data_in = new ArrayList<>();
            adapter.updateData(data_in, current_type, false);
        } else {
            data_out = new ArrayList<>();
            adapter.updateData(data_out, current_type, false);
        }

    }

    /**
     * Wires the map/list mode buttons and the header's back action, then requests the station list
     * that feeds the autocomplete box, the markers and the picker list.
     */
    private void setSearchBar() {
        final AutoCompleteTextView actv = mView.findViewById(R.id.search_station_map);
        TextView type_button_map = mView.findViewById(R.id.search_type_map);
        type_button_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_type = 0;
                map_type.setVisibility(View.VISIBLE);
                list_type.setVisibility(View.GONE);
            }
        });
        TextView type_button_list = mView.findViewById(R.id.search_type_list);
        type_button_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_type = 1;
                map_type.setVisibility(View.GONE);
                list_type.setVisibility(View.VISIBLE);
            }
        });

        // The simulated tap sets the starting mode to the list picker (search_type 1).
        type_button_list.callOnClick();
        RelativeLayout headerLayout = mView.findViewById(R.id.header_layout);
        // Tapping the header leaves the result panel and returns to the picker.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.host))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
        Station.Service service = retrofit.create(Station.Service.class);
        Call<Station.Station_list_response> res = service.stationList(new Station
                .Station_list_request());
        res.enqueue(new Callback<Station.Station_list_response>() {
            @Override
            public void onResponse(Call<Station.Station_list_response> call, Response<Station
                    .Station_list_response> response) {
                List<Station> stations = new ArrayList<>();
                // An error status leaves the body null, which is reported as a connection error.
                if (response.body() == null) {
                    Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // An empty station list leaves the autocomplete, markers and picker list unset.
                if (response.body().data.size() > 0) {
                    for (Station s : response.body().data) {
                        stations.add(s);
                    }
                    try {
                        NamesAdapter adapter = new NamesAdapter(getActivity(), R.layout
                                .fragment_station, stations);
                        actv.setAdapter(adapter);
                        // Suggestions start after one typed character.
                        actv.setThreshold(1);
                        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long
                                    id) {
                                // Choosing a suggestion hides the keyboard, moves focus away from
                                // the text box, moves the camera to the station at zoom 10 and
                                // opens the info window of the marker found by the station's name.
                                Station selection = (Station) parent.getItemAtPosition(position);
                                hideSoftKeyboard(getActivity());
                                LinearLayout focus = mView.findViewById(R.id.focus);
                                focus.requestFocus();
                                CameraUpdate c = CameraUpdateFactory.newLatLngZoom(new LatLng(selection
                                        .lat, selection.lng), 10);
                                googleMap.moveCamera(c);
                                mapMarker.get(selection.name).showInfoWindow();

                            }
                        });

                        // setMap needs googleMap, which is assigned in onMapReady. Until then the
                        // stations wait in mapStations, and onMapReady places their markers.
                        mapStations = stations;
                        // Markers are built first, then the picker list, from the same station
                        // list.
                        setMap(stations);
                        setList(stations);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<Station.Station_list_response> call, Throwable t) {
                Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Formats today as weekday, day, month name and a label in Thai, then appends the year plus
     * 543; a calendar year of 2020 is printed as 2563.
     */
    private void setCurDate() {
        TextView date = mView.findViewById(R.id.date);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEEที่ dd MMMM พ.ศ. ", new Locale("th", "TH"));
        Calendar c = new GregorianCalendar(new Locale("th", "TH"));
        int year = c.get(Calendar.YEAR) + 543;
        date.setText(sdf.format(c.getTime()) + year);
    }

    /**
     * Static helper; it needs a focused view to take the window token, and when there is none or
     * the activity is null the exception is swallowed and nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Cancels any previous timer, then runs the task at once (delay 0) and every 60000 ms, i.e.
     * once a minute.
     */
    void setTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // TimerTask runs on the timer's own thread, so the reload is posted to the UI
                    // thread; getActivity returns null once detached, and that exception is caught
                    // and printed.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (current_station != null) {
                                callAnswer(current_station);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 60000);
    }

    /**
     * Passes the board, the station coordinates from the latest response and the board's received
     * timestamp to the dialog, shown under the tag "map".
     */
    public void openMapDialog(Board board) {
        MapDialogFragment map = MapDialogFragment.newInstance(board, station_lat, station_lng, board.recv_utc_ts);
        map.show(getFragmentManager(), "map");

    }

    /**
     * mapMarker is reset even before the map is ready, so it is an empty map rather than null
     * until markers exist. Each marker's tag holds its Station so the info-window click can call
     * callAnswer with it.
     */
    public void setMap(List<Station> stations) {
        mapMarker = new HashMap<>();
        if (googleMap == null) {
            return;
        }


        for (Station s : stations) {
            Marker m = googleMap.addMarker(new MarkerOptions()
                    .title(s.name)
                    .position(new LatLng(s.lat, s.lng))
                    .icon(bitmapDescriptorFromVector(getActivity(), R.drawable.station_marker)));
            m.setTag(s);
            mapMarker.put(s.name, m);
        }
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                callAnswer((Station) marker.getTag());
            }
        });


    }

    /**
     * Marker icons need a BitmapDescriptor, so the vector drawable is drawn at its intrinsic size
     * onto an ARGB bitmap and that bitmap is wrapped.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable
                .getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Builds the picker list: grouped sections when the search box is empty, a flat filtered list
     * otherwise. Row taps open a station's boards; the star toggles it as a favourite.
     */
    private void setList(final List<Station> stations) {
        final EditText search = mView.findViewById(R.id.search_station_list);
        RecyclerView recyclerStation = mView.findViewById(R.id.recycler_station);
        final StationAdapter adapterStation = new StationAdapter(getContext());
        recyclerStation.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        List<StationData> list = listStation(stations);
        adapterStation.setData(list);

        recyclerStation.setAdapter(adapterStation);




        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text gives the flat filtered list, passed with the flag true; empty
                // text goes back to the grouped list.
                if(!s.toString().equals("")){
                    adapterStation.setData(listStation(stations,s.toString()),true);
                }else{
                    adapterStation.setData(listStation(stations));
                }
            }
        });

        adapterStation.setOnItemClickListener(new StationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Station station) {
                callAnswer(station);
            }
        });

        // Read once and then changed in place and saved on each toggle, keyed by bus_stop_id;
        // removal uses indexOf and removes by position.
        final List<Integer> favList=user.getFavStation();
        adapterStation.setOnItemClickListenerFav(new StationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Station station) {
                if(favList.contains(station.bus_stop_id)){
                    favList.remove(favList.indexOf(station.bus_stop_id));
                }else{
                    favList.add(station.bus_stop_id);
                }
                user.setFavStation(favList);
                // Redraws with the same filter the user has typed, so toggling a favourite keeps
                // the current search results.
                if(search.getText().length()>0)
                    adapterStation.setData(listStation(stations,search.getText().toString()),true);
                else
                    adapterStation.setData(listStation(stations));
            }
        });
    }

    /**
     * Flat filter for the picker: stations whose name contains the text (case-sensitive), each
     * flagged if its id is in the saved favourites, with no section headers.
     */
    private List<StationData> listStation(List<Station> stations,String name) {
        List<Integer> favList=user.getFavStation();
        List<StationData> list=new ArrayList<>();
        for (Station s: stations) {
            if(s.name.contains(name)){
                if(favList.contains(s.bus_stop_id))
                    list.add(new StationData(s,true));
                else
                    list.add(new StationData(s,false));

            }
        }
        return list;
    }



    /**
     * Grouped picker list in this order: a header and copies of the favourite stations, grouped
     * with 99; a header and the nearest station, grouped with 999; then for each region in
     * ascending region_id, a header with the region name followed by its stations. A favourite or
     * the nearest station therefore appears twice, once in its section and once under its region.
     */
    private List<StationData> listStation(List<Station> stations) {

        Station nearest=null;
        boolean is_fav=false;

        double distNearest = Double.MAX_VALUE;
        List<Integer> favList=user.getFavStation();
        List<StationData> list=new ArrayList<>();
        // The favourites header depends only on the saved list being non-empty, so it appears even
        // when no listed station matches.
        if(favList.size()>0) {
            list.add(new StationData("ชื่นชอบ", 99));
        }
        List<Station> listFav=new ArrayList<>();
        Map<Integer,List<StationData>> map = new TreeMap<Integer,List<StationData>>();
        for (Station s: stations) {
            try {
                // Distance is checked only with both location permissions. When no last location
                // is known, getDistance throws, the exception is printed and that station is
                // simply not considered for nearest.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    double dist = getDistance(s, getCurrentLocation());
                    // Strictly less, so on equal distances the earlier station in the list stays
                    // nearest.
                    if (dist < distNearest) {
                        // A copy is used so the nearest row is a separate object from the same
                        // station's row under its region.
                        nearest = s.copy();
                        distNearest = dist;
                        if (favList.contains(s.bus_stop_id))
                            is_fav=true;
                        else
                            is_fav=false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A region's bucket is created with its first station; the TreeMap keeps regions in
            // ascending region_id, so regions 3 then 1 come out as 1 then 3.
            if(!map.containsKey(s.region_id))
                map.put(s.region_id,new ArrayList<StationData>());
            if(favList.contains(s.bus_stop_id)) {
                try {
                    Log.d("fav", "fav");
                    listFav.add(s.copy());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                map.get(s.region_id).add(new StationData(s,true));

            }else{


                map.get(s.region_id).add(new StationData(s,false));
            }
        }
        for (Station s: listFav) {
            list.add(new StationData(s,true,99));
        }

        if(nearest!=null) {
            list.add(new StationData("สถานีใกล้เคียง",999));
            list.add(new StationData(nearest,is_fav,999));
        }

        for (Map.Entry<Integer,List<StationData>> entry : map.entrySet()) {
            // The header takes its name from the region's first station, and each bucket has at
            // least one entry because a bucket is only created when a station is added.
            list.add(new StationData(entry.getValue().get(0).station.region_name,entry.getValue().get(0).station.region_id));
            list.addAll(entry.getValue());
        }
        return list;
    }


    /**
     * Straight-line distance on raw degree values, used only to compare stations. Station (13.8,
     * 100.5) against location (13.7, 100.4) gives sqrt(0.01 + 0.01) ≈ 0.141.
     */
    private double getDistance(Station station,Location currentLocation){
        return Math.sqrt(Math.pow(station.lat-currentLocation.getLatitude(),2)+Math.pow(station.lng-currentLocation.getLongitude(),2));

    }
    /**
     * Leaves the result panel: clears the station and both board lists, resets to the inbound tab
     * and shows the picker mode saved in search_type.
     */
    public void back() {
        current_station = null;
        is_show_answer = false;
        current_type = 0;
        data_in = new ArrayList<>();
        data_out = new ArrayList<>();
        adapter.updateData(data_in, current_type, false);
        result.setVisibility(View.GONE);
        if (search_type == 0) {
            map_type.setVisibility(View.VISIBLE);
            list_type.setVisibility(View.GONE);
        } else {
            map_type.setVisibility(View.GONE);
            list_type.setVisibility(View.VISIBLE);
        }

    }

    /**
     * MapView needs the fragment's lifecycle events forwarded to it, so each of these callbacks
     * passes its event on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();

    }

    @Override
    public void onMapReady(GoogleMap map) {
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Either permission is enough here to show the user's location, while listStation needs
        // both to find the nearest station.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                map.setMyLocationEnabled(true);
                Location location = getCurrentLocation();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()), 10);
                map.animateCamera(cameraUpdate);
            }catch (Exception e)
            {
                LatLng latLng = new LatLng(13.753283, 100.494068);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10);
                map.animateCamera(cameraUpdate);
            }
        } else {
            // Without permission, it asks for both location permissions and centres on the same
            // fixed default position.
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest
                    .permission.ACCESS_FINE_LOCATION, android.Manifest.permission
                    .ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                LatLng latLng = new LatLng(13.753283, 100.494068);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10);
                map.animateCamera(cameraUpdate);
        }
        // googleMap is assigned only here (onCreateView clears it). setMap and the station search
        // selection both depend on it. Stations that came before the map get their markers now.
        googleMap = map;
        // Info windows show only the marker title inside the standard frame.
        googleMap.setInfoWindowAdapter(new MyInfoWindowAdapter());
        if (mapStations != null) {
            setMap(mapStations);
        }

    }

    /**
     * Reads the last known fix from the best provider chosen among all providers, enabled or not
     * (enabledOnly false); the result can be null when no fix exists.
     */
    Location getCurrentLocation() {

        // Get the location manager
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
        return location;

    }
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels the timer so no reloads run while the fragment is not visible; onResume
        // makes a new one.
        timer.cancel();
        mapView.onStop();
    }
    /**
     * One inflated view is reused for every marker; getInfoWindow returning null makes the map
     * keep its default frame and place getInfoContents inside it.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        MyInfoWindowAdapter() {
            // Inflated once when onMapReady creates the adapter, with no parent because the map
            // takes the view over.
            myContentsView = getLayoutInflater().inflate(R.layout.custom_infowindow, null);
        }

        @Override
        public View getInfoContents(Marker marker) {

            TextView tvTitle =myContentsView.findViewById(R.id.name);
            tvTitle.setText(marker.getTitle());

            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

    }
}
