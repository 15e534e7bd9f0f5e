package th.go.evnotor.sbt.android;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

/**
 * The app's start (README): launches the launcher activity with the server replacement running
 * and prints what the first screen shows. Not one of the tests; run with -Dtest=Start.
 */
public class Start extends AppHarness {

    @Test
    public void start() throws Exception {
        launch();
        final RecyclerView news = view(R.id.recycler_news);
        waitFor(() -> news.getAdapter().getItemCount() > 0);
        row(news, 0);
        System.out.println("---- first screen ----");
        for (String text : shownTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
