/*
 * Binds a sorted list of Board items to a RecyclerView. Each row shows route, vehicle, platform
 * and times, plus a follow button whose label depends on whether the board is in the user's
 * subscribed list. updateData sorts the new list, stores it with the header flag, and reloads the
 * subscribed list from User before rebinding. Rows that are done get an overlay and lose the
 * location tap and the follow button. When headers are enabled, a station header is drawn at the
 * start of each run of rows with the same station_id. Taps go to two listeners: one for the
 * location area and one for both follow and unfollow.
 */
package th.go.evnotor.sbt.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import th.go.evnotor.sbt.android.R;
import th.go.evnotor.sbt.android.models.Board;
import th.go.evnotor.sbt.android.models.User;

public class SubscribeAdapter extends RecyclerView.Adapter<SubscribeAdapter.ViewHolder> {

    CustomItemClickListener listener;
    CustomItemClickListener listenerSubscribe;
    Context mContext;
    User user;
    /**
     * Null until updateData runs, but no row binds before then because boards starts empty.
     */
    List<Board> subscribe;
    List<Board> boards;
    int type = 0;
    boolean show_header;
    public SubscribeAdapter(Context context) {
        mContext = context;
        user = new User(mContext);
        this.boards = new ArrayList<>();
    }

    public void updateData(List<Board> raw,int type,boolean show_header){
        // Sorts the caller's list in place by Board's natural order, and the adapter then keeps
        // that same list object.
        Collections.sort(raw);
        this.boards = raw;
        this.type = type;
        this.show_header=show_header;
        this.subscribe=user.getSubscribe().data;
        notifyDataSetChanged();
    }

    /**
     * Returns elapsed minutes: 150000 ms since eta_utc gives 150000/1000/60 = 2. Boards
     * of type 0 are measured from eta_utc, all others from depart_time_utc. A parse failure
     * returns 0.
     */
    private int getTime(Board b) {
        int minutes = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long time = new Date().getTime();
            if (b.type == 0) {
                time = format.parse(b.eta_utc).getTime();
            } else {
                time = format.parse(b.depart_time_utc).getTime();
            }

            long curTime = new Date().getTime();
            // A time still in the future gives a negative count, and integer division rounds
            // toward zero: 90000 ms ahead is -90 s, which becomes -1 minute.
            minutes = (int) (((curTime - time) / 1000) / 60);
            Log.d("time", time + " " + curTime + " " + minutes);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return minutes;
    }

    @Override
    public SubscribeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bus_item, parent, false);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Board board = boards.get(position);
        // Type 0 always shows the location area, while other types show it only when unit_id is
        // non-empty.
        if (board.type == 0) {
            holder.depart_layout.setVisibility(View.VISIBLE);
            holder.curLo.setVisibility(View.VISIBLE);
            holder.trip_type.setText("ขาเข้า");
        } else {
            holder.depart_layout.setVisibility(View.GONE);
            if (board.unit_id != null && !board.unit_id.equals("")) {
                holder.curLo.setVisibility(View.VISIBLE);
            } else {
                holder.curLo.setVisibility(View.GONE);
            }
            holder.trip_type.setText("ขาออก");
        }
        if (board.done) {
            holder.done.setVisibility(View.VISIBLE);
        } else {
            holder.done.setVisibility(View.GONE);
        }

        // Location taps on done boards are ignored.
        holder.curLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!board.done){
                    listener.onItemClick(v, board);
                }
            }
        });
        holder.subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerSubscribe.onItemClick(v, board);
            }
        });
        // Membership uses Board.equals, so the match depends on how Board defines equality.
        if (subscribe.contains(board)) {
            holder.subscribe.setText("เลิกติดตาม");
            holder.subscribe.setBackgroundResource(R.color.colorPrimaryDark);
            holder.subscribe.setTextColor(Color.WHITE);
        } else {
            holder.subscribe.setText("ติดตาม");
            holder.subscribe.setBackgroundResource(R.color.lightPurple);
            holder.subscribe.setTextColor(Color.parseColor("#492664"));
        }

        if (board == null && board.unit_id.equals("")) {
            holder.subscribe.setVisibility(View.GONE);
        } else {
            holder.subscribe.setVisibility(View.VISIBLE);
        }

        holder.eta.setText(board.time);
        // This replaces the depart_layout visibility set by trip type above, so only time_out
        // decides it: null or "-" hides the departure time.
        if(board.time_out!=null&&!board.time_out.equals("-")){
            holder.depart.setText(board.time_out);
            holder.depart_layout.setVisibility(View.VISIBLE);
        }else {
            holder.depart_layout.setVisibility(View.GONE);
        }

        // "-" marks a missing bus number; otherwise the bus number follows the province and plate
        // after a wide gap.
        if (!board.bus_no.equals("-")) {
            holder.license_plate_no.setText(board.province_name_short + " " + board.license_plate_no + "     " + board.bus_no);
        } else {
            holder.license_plate_no.setText(board.province_name_short + " " + board.license_plate_no);
        }

        holder.platform.setText("ชานชาลา " + board.platform);
        // The text is set first, and then the whole label is hidden when platform is "-".
        if (board.platform.equals("-")) {
            holder.platform.setVisibility(View.GONE);
        }else{
            holder.platform.setVisibility(View.VISIBLE);
        }

        holder.province.setText(board.point_name);
        String route_name = "";
        // An optional line number goes in brackets before the route: line_number "12" and
        // route_name "X" give "[12] X".
        if(board.line_number!=null && !board.line_number.equals("")){
            route_name = route_name + "["+board.line_number+"] ";
        }
        route_name  = route_name + board.route_name;
        holder.route_name.setText(route_name);
        holder.comm_name.setText(board.carrier_name);
        holder.station_name.setText(board.station_name);

        // Headers depend only on the row above, not on the whole list: station_ids 5, 5, 7 show
        // headers on rows 0 and 2 only.
        if (show_header) {
            if (position == 0) {
                holder.head_layout.setVisibility(View.VISIBLE);
            } else if (boards.get(position - 1).station_id == board.station_id) {
                holder.head_layout.setVisibility(View.GONE);
            } else {
                holder.head_layout.setVisibility(View.VISIBLE);

            }
        } else {
            holder.head_layout.setVisibility(View.GONE);
        }
        // Done state overrides the follow button visibility set above; INVISIBLE keeps its space
        // so the row layout does not shift.
        if(board.done){
            holder.overlay.setVisibility(View.VISIBLE);
            holder.subscribe.setVisibility(View.INVISIBLE);
        }else{
            holder.overlay.setVisibility(View.GONE);
            holder.subscribe.setVisibility(View.VISIBLE);
        }
        // Unfollow reports to the same listener as follow; the clicked View is passed along, so
        // the listener can tell the two apart.
        holder.unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listenerSubscribe.onItemClick(v, board);
            }
        });
    }

    @Override
    public int getItemCount() {
        return boards.size();
    }

    /**
     * Holds the views of one bus_item row; they are looked up once here and reused on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout unsubscribe;
        RelativeLayout overlay;
        TextView license_plate_no;
        TextView eta;
        TextView province;
        TextView route_name;
        TextView platform;
        LinearLayout depart_layout;
        TextView depart;
        TextView location;
        TextView comm_name;
        LinearLayout curLo;
        TextView subscribe;
        TextView done;
        TextView station_name;
        LinearLayout head_layout;
        TextView trip_type;

        public ViewHolder(View v) {
            super(v);
            unsubscribe = (LinearLayout) v.findViewById(R.id.unsubscribe);
            overlay = (RelativeLayout) v.findViewById(R.id.overlay);
            license_plate_no = (TextView) v.findViewById(R.id.license_plate_no);
            eta = (TextView) v.findViewById(R.id.eta);
            province = (TextView) v.findViewById(R.id.province);
            route_name = (TextView) v.findViewById(R.id.route_name);
            platform = (TextView) v.findViewById(R.id.platform);
            depart_layout = (LinearLayout) v.findViewById(R.id.depart_layout);
            depart = (TextView) v.findViewById(R.id.depart);
            location = (TextView) v.findViewById(R.id.location);
            comm_name = (TextView) v.findViewById(R.id.comm_name);
            curLo = (LinearLayout) v.findViewById(R.id.curLo);
            subscribe = (TextView) v.findViewById(R.id.subscribe);
            done = (TextView) v.findViewById(R.id.done);
            station_name = (TextView) v.findViewById(R.id.station_name_head);
            head_layout = (LinearLayout) v.findViewById(R.id.header_layout);
            trip_type = (TextView) v.findViewById(R.id.trip_type);
        }
    }

    /**
     * Must be set before a location area can be tapped, because the handler in onBindViewHolder
     * calls it without a null check.
     */
    public void setCustomItemClickListener(CustomItemClickListener mCustomItemClickListener) {
        this.listener = mCustomItemClickListener;
    }

    /**
     * Receives both follow and unfollow taps, so it too must be set before rows are tapped.
     */
    public void setCustomItemClickListenerSubscribe(CustomItemClickListener mCustomItemClickListener) {
        this.listenerSubscribe = mCustomItemClickListener;
    }

    /**
     * Callback for a row tap, given the tapped view and the bound Board.
     */
    public interface CustomItemClickListener {
        public void onItemClick(View v, Board b);
    }
}
