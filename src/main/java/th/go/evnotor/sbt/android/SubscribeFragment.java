/*
 * Shows the bus boards for the stations the user subscribed to, and refreshes them every minute,
 * on pull-to-refresh and after an unsubscribe. callAnswer starts a round: it swaps in a fresh
 * boards list and sends one request per subscribed Board, choosing the inbound or outbound service
 * by its type. Each callback appends its rows to that list and pushes the whole list to the
 * adapter, so rows appear as answers arrive, and a callback whose round has been replaced does
 * nothing. The search box filters the last loaded boards locally. onResume starts the timer and
 * onStop cancels it.
 */
package th.go.evnotor.sbt.android;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import th.go.evnotor.sbt.android.adapter.SubscribeAdapter;
import th.go.evnotor.sbt.android.models.Board;
import th.go.evnotor.sbt.android.models.Subscribe;
import th.go.evnotor.sbt.android.models.User;

public class SubscribeFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; setRecycler looks views up in it and the failure
     * Snackbars attach to it.
     */
    View mView;

    SubscribeAdapter adapter;

    /**
     * Built in init from the activity; holds the subscription list that each round reads and that
     * an unsubscribe writes back.
     */
    User user;
    /**
     * Current repeating refresh timer, replaced by each setTimer call.
     */
    Timer timer;

    SwipeRefreshLayout swipeLayout;

    /**
     * Rows of the current round. callAnswer replaces the reference at the start of each round,
     * callbacks compare their captured list against it to spot stale answers, and the search
     * filter reads it.
     */
    List<Board> boards = new ArrayList<>();


    public static SubscribeFragment newInstance() {
        SubscribeFragment fragment = new SubscribeFragment();
        fragment.boards = new ArrayList<>();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_subscribe, container, false);

        // Must run after inflation, since setRecycler looks its views up in mView.
        init();
        return mView;
    }

    private void init() {
        user = new User(getActivity());

        setRecycler();
    }

    /**
     * Cancelling first keeps a single timer firing; the task runs at once (delay 0) and then every
     * 60000 ms, that is once a minute.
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
                    // The TimerTask runs on the timer's own thread while callAnswer touches views
                    // and the adapter, so the work is posted to the UI thread. If the fragment is
                    // detached getActivity() is null, the exception is caught and printed, and
                    // that tick is skipped.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            callAnswer();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 60000);
    }


    /**
     * Wires the list, pull-to-refresh, both row click listeners and the search box; each path ends
     * in the adapter or in callAnswer.
     */
    private void setRecycler() {
        RecyclerView rv = (RecyclerView) mView.findViewById(R.id.recycler_route);

        adapter = new SubscribeAdapter(getActivity());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);

        swipeLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh);
        // A pull starts a full round; the spinner is stopped by the first callback, or by
        // callAnswer itself when nothing is subscribed.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                callAnswer();
            }


        });

        swipeLayout.setColorScheme(R.color.colorPrimaryDark, R.color.white);

        // Tapping a row's location area opens the map dialog for that board.
        adapter.setCustomItemClickListener(new SubscribeAdapter.CustomItemClickListener() {
            @Override
            public void onItemClick(View v, Board board) {
                openMapDialog(board);
            }
        });


        adapter.setCustomItemClickListenerSubscribe(new SubscribeAdapter.CustomItemClickListener() {
            @Override
            public void onItemClick(View v, Board board) {
                // The tapped board is removed from the stored list and saved, then a new round
                // reloads from the shorter list. indexOf and contains rely on Board.equals; a
                // board matching no stored entry leaves the store as it was, and remove is never
                // called with index -1.
                Subscribe subscribe = user.getSubscribe();
                int index = subscribe.data.indexOf(board);

                if (subscribe.data.contains(board)) {
                    subscribe.data.remove(index);
                    user.setSubscribe(subscribe);
                }

                callAnswer();
            }
        });


        EditText search_veh = (EditText) mView.findViewById(R.id.search);
        search_veh.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text filters locally and turns pull-to-refresh off while text is
                // present.
                if (!s.toString().equals("")) {
                    swipeLayout.setEnabled(false);
                    String key = s.toString();

                    List<Board> temp = new ArrayList<>();
                    for (Board b : boards) {

                        // Case-sensitive substring match on plate, route or point name; for
                        // example the key "12" keeps a board whose plate contains "12".
                        if (b.license_plate_no.contains(key) || b.route_name.contains(key) || b.point_name.contains(key))
                            temp.add(b);
                    }
                    // The filtered copy goes to the adapter, and boards stays whole for when the
                    // text is cleared.
                    adapter.updateData(temp, 0, true);
                } else {
                    // Clearing the text restores the full list and turns pull-to-refresh back on.
                    swipeLayout.setEnabled(true);
                    adapter.updateData(boards, 0, true);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh stays off until the round started below answers: each callback, or callAnswer
        // when nothing is subscribed, turns it on again.
        swipeLayout.setEnabled(false);
        // Each resume creates a new Timer. setTimer cancels the one before it, and onStop the last.
        setTimer();
    }

    public void openMapDialog(Board board) {
        // Passes the board with its station coordinates and receive timestamp; the dialog is shown
        // under the tag "map".
        MapDialogFragment map = MapDialogFragment.newInstance(board, board.station_lat, board.station_lng, board.recv_utc_ts);
        map.show(getFragmentManager(), "map");
    }

    private void callAnswer() {

        // With two subscriptions, one of type 0 and one of type 1, this sends one board_in and one
        // board_out request. Both answers append to the same new list, so the adapter gets it once
        // with the first station's rows and again with both.
        Subscribe subscribe = user.getSubscribe();
        // The new list marks a new round: callbacks of earlier rounds see boards differ from their
        // captured list and return early.
        boards = new ArrayList<>();

        // With no subscriptions no request is sent, so no callback would stop the spinner, clear
        // the rows or turn refresh back on. All three are done here.
        if (subscribe.data.size() == 0) {
            swipeLayout.setRefreshing(false);
            swipeLayout.setEnabled(true);
            adapter.updateData(boards, 0, true);
            adapter.notifyDataSetChanged();
        }

        // Type 0 selects the inbound service; any other value selects the outbound one.
        for (Board d : subscribe.data) {
            Log.d("station", "" + d.station_name);
            if (d.type == 0) {
                loadData(d);
            } else {
                loadDataOut(d);
            }
        }
    }

    private void loadData(final Board d) {
        // Builds a Retrofit client against the host string on each call. enqueue runs the request
        // off the main thread, and on Android Retrofit delivers the callbacks on the main thread,
        // where touching views is allowed.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.host))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        Board.Service service = retrofit.create(Board.Service.class);

        // The request carries the subscribed board's unit id as a string and its station id.
        Call<Board.Board_response> res_in = service.board_in(new Board.Board_request_unit(String.valueOf(d.unit_id), d.station_id));
        // An answer to an earlier round, after callAnswer swapped in a new list, is dropped.
        final List<Board> rows = boards;
        res_in.enqueue(new Callback<Board.Board_response>() {
            @Override
            public void onResponse(Call<Board.Board_response> call, Response<Board.Board_response> response) {
                if (rows != boards) {
                    return;
                }
                swipeLayout.setRefreshing(false);
                // A null body, as on an error status, adds no rows, but the list is still pushed
                // and refresh is turned back on.
                if (response.body() != null) {
                    if (response.body().data.size() > 0) {
                        // Each returned row is stamped with the response's station name and
                        // coordinates, type 0 and done false, so the map dialog and the search
                        // have station data for it.
                        for (Board b : response.body().data) {
                            b.station_name = response.body().name;
                            b.station_lat = response.body().lat;
                            b.station_lng = response.body().lng;
                            b.type = 0;
                            b.done = false;

                            boards.add(b);
                        }

                    } else {
                        // With no rows the subscribed board itself is added, marked done true, so
                        // the station still appears as one row.
                        d.station_name = response.body().name;
                        d.station_lat = response.body().lat;
                        d.station_lng = response.body().lng;
                        d.type = 0;
                        d.done = true;
                        boards.add(d);

                    }

                }

                // Pushes the whole list built so far in this round, not only this answer's rows.
                adapter.updateData(boards, 0, true);

                swipeLayout.setEnabled(true);

            }

            @Override
            public void onFailure(Call<Board.Board_response> call, Throwable t) {
                // A failure keeps the rows already added in this round.
                swipeLayout.setRefreshing(false);
                swipeLayout.setEnabled(true);
                // A Snackbar needs a parent on screen: after the user left the tab there is none.
                if (isAdded()) {
                    Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Same flow as loadData, but calls board_out, stamps type 1 and has a second source of rows.
     */
    void loadDataOut(final Board d) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.host))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        Board.Service service = retrofit.create(Board.Service.class);

        Call<Board.Board_response> res_out = service.board_out(new Board.Board_request_unit(String.valueOf(d.unit_id), d.station_id));
        final List<Board> rows = boards;
        res_out.enqueue(new Callback<Board.Board_response>() {
            @Override
            public void onResponse(Call<Board.Board_response> call, Response<Board.Board_response> response) {
                if (rows != boards) {
                    return;
                }
                swipeLayout.setRefreshing(false);
                if (response.body() != null) {
                    // Rows come from data first, then from depart, and only when both are null or
                    // empty from the subscribed board itself with done true.
                    if (response.body().data != null && response.body().data.size() > 0) {
                        for (Board b : response.body().data) {
                            b.station_name = response.body().name;
                            b.station_lat = response.body().lat;
                            b.station_lng = response.body().lng;
                            b.type = 1;
                            b.done = false;

                            boards.add(b);
                        }
                    } else if (response.body().depart != null && response.body().depart.size() > 0) {
                        for (Board b : response.body().depart) {
                            b.station_name = response.body().name;
                            b.station_lat = response.body().lat;
                            b.station_lng = response.body().lng;
                            b.type = 1;
                            b.done = false;

                            boards.add(b);
                        }

                    } else {
                        d.station_name = response.body().name;
                        d.station_lat = response.body().lat;
                        d.station_lng = response.body().lng;
                        d.type = 1;
                        d.done = true;
                        boards.add(d);

                    }
                }

                adapter.updateData(boards, 0, true);

                swipeLayout.setEnabled(true);
            }

            @Override
            public void onFailure(Call<Board.Board_response> call, Throwable t) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setEnabled(true);
                // A Snackbar needs a parent on screen: after the user left the tab there is none.
                if (isAdded()) {
                    Snackbar.make(mView, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stops the refresh ticks started in onResume while the fragment is not visible; requests
        // already sent still complete.
        timer.cancel();
    }
}
