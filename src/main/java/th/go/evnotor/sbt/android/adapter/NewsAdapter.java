/*
 * Displays news items and also fetches them. loadData asks the host for the news list and, on each
 * response, refreshes the view with the new items. Each row shows a header, hidden when null or
 * empty, and a detail text; a row animates only on its item's first bind, tracked by the item's
 * is_seen flag. The caller passes the SwipeRefreshLayout whose spinner the request stops.
 */
package th.go.evnotor.sbt.android.adapter;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import th.go.evnotor.sbt.android.R;
import th.go.evnotor.sbt.android.models.News;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    /**
     * Starts empty, so nothing shows before the first answer; each response replaces the reference
     * rather than changing the old list.
     */
    List<News> news_list;
    Context mContext;


    public NewsAdapter(Context context) {
        mContext = context;
        news_list = new ArrayList<>();
    }


    public NewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // No view types are used: every row inflates the same news_item layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false);
        NewsAdapter.ViewHolder vh = new NewsAdapter.ViewHolder(v);

        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        News news = news_list.get(position);

        // Visibility is set in both branches because holders are reused for other items and would
        // otherwise keep the old state.
        if (news.header == null || news.header.equals("")) {
            holder.header.setVisibility(View.GONE);

        } else {
            holder.header.setVisibility(View.VISIBLE);
        }

        holder.header.setText(news.header);
        holder.detail.setText(news.detail);

        // is_seen lives on the News object, so an item scrolled back into view binds without the
        // animation. Items of a later response are new objects and animate again unless their
        // is_seen arrives true.
        if (!news.is_seen) {
            news.is_seen = true;
            holder.itemView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.item_tracking_order_enter));
        }

    }


    @Override
    public int getItemCount() {
        return news_list.size();
    }


    /**
     * Each response replaces the list rather than appending to it; an empty body, or none (an
     * error status), empties it. Every answer stops the spinner. A failure keeps the list.
     */
    public void loadData(final SwipeRefreshLayout swipeRefreshLayout) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(mContext.getString(R.string.host))
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        News.Service service = retrofit.create(News.Service.class);

        // The request body is built with NewsRequest's no-argument constructor.
        Call<News.NewsResponse> res_in = service.get_news(new News.NewsRequest());
        res_in.enqueue(new Callback<News.NewsResponse>() {
            @Override
            public void onResponse(Call<News.NewsResponse> call, Response<News.NewsResponse> response) {

                news_list = new ArrayList<>();
                swipeRefreshLayout.setRefreshing(false);

                if (response.body() != null && response.body().data.size() > 0) {
                    for (News news : response.body().data) {
                        news_list.add(news);
                    }
                }

                // A whole-list notify is needed because the list object itself was replaced; it
                // also runs when no items arrived, clearing the screen.
                notifyDataSetChanged();


            }

            @Override
            public void onFailure(Call<News.NewsResponse> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                // A Snackbar needs a parent on screen: after the user left the tab there is none.
                if (swipeRefreshLayout.isShown()) {
                    Snackbar.make(swipeRefreshLayout, "ไม่สามารถเชื่อมต่อเซิร์ฟเวอร์ได้", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }




    /**
     * Finds the two text views once per inflated row so binds need no lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView header;
        public TextView detail;



        public ViewHolder(View v) {
            super(v);

            header = (TextView) v.findViewById(R.id.header);
            // The detail text lives in the view with id news.
            detail = (TextView) v.findViewById(R.id.news);



        }
    }
}
