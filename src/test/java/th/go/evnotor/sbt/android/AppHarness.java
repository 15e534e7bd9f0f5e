package th.go.evnotor.sbt.android;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import th.go.evnotor.sbt.server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the system starts it (the manifest's launcher activity) against the server
 * replacement, which listens on the port of the string resource host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String NO_SERVER = "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้";
    ApiServer server;
    HttpServer failing;
    ActivityController<? extends MainActivity> controller;
    MainActivity activity;
    RecyclerView stations;

    static int port() {
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.host)).getPort();
    }

    @Before
    public void startServer() throws IOException {
        server = new ApiServer(port(), new File("stubs/server/data.json"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** Puts a server that answers every request with status 500 and no body in the replacement's place. */
    void serveErrors() throws IOException {
        server.stop();
        failing = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
    }

    MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(start.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), start);
        activity = controller.setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    /** Starts the app and opens the station tab, once its list has come. */
    StationFragment openStationTab() throws Exception {
        launch();
        click(R.id.navigation_station);
        stations = view(R.id.recycler_station);
        waitFor(() -> stations.getAdapter() != null);
        return activity.stationFragment;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the boards of Mo Chit (the list's row 1), once both answers have come. */
    RecyclerView openMoChitBoards() throws Exception {
        row(stations, 1).findViewById(R.id.layout).performClick();
        final RecyclerView buses = view(R.id.recycler_route);
        waitFor(() -> buses.getAdapter().getItemCount() == 2
                && text(activity.getWindow().getDecorView(), R.id.staion_route_out).equals("3 ขาออก"));
        return buses;
    }

    /** Lets the main thread run a frame's worth of what is due, as a phone's would. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits (up to 10 s) for a server answer to reach the screen. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** A pull on the list, as SwipeRefreshLayout reports it: spinner on, then its listener. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** A tap on the view with that id, and the frame that follows. */
    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    String snackbar() {
        TextView text = view(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    void waitForSnackbar(String text) throws Exception {
        waitFor(() -> text.equals(snackbar()));
    }

    /** Whether the timer was cancelled: a cancelled one takes no more tasks. */
    static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 3600000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** The fragment the main container shows. */
    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** The row at position, scrolled into view and laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts a person sees under root, in order. */
    static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        if (!root.isShown()) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }
}
