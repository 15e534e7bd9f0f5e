/*
 * Model of a news item, with the Retrofit call that posts a fixed request to the terminal news
 * list endpoint and gets back a code and a list of items.
 */
package th.go.evnotor.sbt.android.models;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class News {
    public String header;
    int sequence;
    String create_at;
    String update_at;
    int display;
    public String detail;
    int news_platform_id;
    int is_main;
    int user_id;
    int bus_stop_id;
    /**
     * Not assigned anywhere in this class, so it starts false.
     */
    public boolean is_seen;


    public static class NewsRequest {
        String token = "YOUR_API_TOKEN";
        int is_main = 1;
        int display = 1;
        int is_mobile = 1;
    }

    /**
     * Declared as an inner class, so each instance belongs to an enclosing News.
     */
    public class NewsResponse {
        public int code;
        public List<News> data;
    }
    public interface Service {
        @POST("/news/terminal/list")
        Call<NewsResponse> get_news(@Body NewsRequest news);
    }
}
