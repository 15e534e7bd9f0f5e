/*
 * Renders bus boards as rows with ETA, departure time, plate, platform, destination point, route
 * and carrier, plus a subscribe toggle. updateData sorts the given list in place, stores it with a
 * display type and a header flag, and reloads the subscription list so each bind can tell whether
 * a board is followed. Clicks go to the two listeners the owner sets: one for the current-location
 * area and one for the subscribe toggle, which first stamps the board with the adapter's type.
 */
package th.go.evnotor.sbt.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import th.go.evnotor.sbt.android.R;
import th.go.evnotor.sbt.android.models.Board;
import th.go.evnotor.sbt.android.models.User;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.ViewHolder> {

    /**
     * Source of the subscription list, read again on every updateData.
     */
    User user;
    List<Board> boards;
    boolean show_header;
    /**
     * 0 shows the location area on every row; any other value shows it only for boards with a unit
     * id.
     */
    int type = 0;

    /**
     * Null until the first updateData; binds only happen after it, since boards starts empty. A
     * subscription change shows only after the next updateData.
     */
    List<Board> subscribe;

    Context mContext;

    CustomItemClickListener listener;

    CustomItemClickListener listenerSubscribe;


    public RouteAdapter(Context context) {
        mContext = context;
        user = new User(context);
        boards = new ArrayList<>();
    }

    public void updateData(List<Board> boards, final int type, boolean show_header) {
        // Sorts by Board's natural order and reorders the caller's list itself, not a copy.
        Collections.sort(boards);
        this.boards = boards;
        this.type = type;
        this.show_header = show_header;
        // Read here so binds compare against the subscriptions current at this update.
        this.subscribe = user.getSubscribe().data;
        notifyDataSetChanged();
    }

    public interface CustomItemClickListener {
        public void onItemClick(View v, Board board);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bus_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(final RouteAdapter.ViewHolder holder, int position) {
        final Board board = boards.get(position);
        // trip_type is hidden on every bind.
        holder.trip_type.setVisibility(View.GONE);


        if (type == 0) {
            holder.depart_layout.setVisibility(View.VISIBLE);
            holder.curLo.setVisibility(View.VISIBLE);
        } else {
            holder.depart_layout.setVisibility(View.GONE);
            if (board.unit_id != null && !(board.unit_id.equals(""))) {
                holder.curLo.setVisibility(View.VISIBLE);
            } else {
                holder.curLo.setVisibility(View.GONE);
            }
        }

        holder.curLo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before a row is tapped; it is not checked for null.
                listener.onItemClick(v, board);
            }
        });

        holder.subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The board carries the adapter's type to the subscriber; SubscribeFragment later
                // reads type 0 as the inbound service and any other value as the outbound one.
                board.type = type;
                listenerSubscribe.onItemClick(v, board);
            }
        });

        // contains relies on Board.equals. A followed board gets the first label with a dark
        // background and white text, any other board the second label with a light one.
        if (subscribe.contains(board)) {
            holder.subscribe.setText("เลิกติดตาม");
            holder.subscribe.setBackgroundResource(R.color.colorPrimaryDark);
            holder.subscribe.setTextColor(Color.WHITE);
        } else {
            holder.subscribe.setText("ติดตาม");
            holder.subscribe.setBackgroundResource(R.color.lightPurple);
            holder.subscribe.setTextColor(Color.parseColor("#492664"));
        }

        // A board with no unit id cannot be followed, so its toggle is hidden.
        if (board.unit_id != null && !(board.unit_id.equals("")))
            holder.subscribe.setVisibility(View.VISIBLE);
        else
            holder.subscribe.setVisibility(View.GONE);


        holder.eta.setText(board.time);


        // This runs after the type check and sets depart_layout's final visibility: shown only
        // when time_out is present and not "-".
        if (board.time_out != null && !board.time_out.equals("-")) {
            holder.depart.setText(board.time_out);
            holder.depart_layout.setVisibility(View.VISIBLE);
        } else {
            holder.depart_layout.setVisibility(View.GONE);
        }


        // "-" marks no bus number, and then the plate is shown alone; otherwise the bus number
        // follows after five spaces.
        if (!board.bus_no.equals("-")) {
            holder.license_plate_no.setText(board.province_name_short + " " + board.license_plate_no + "     " + board.bus_no);
        } else {
            holder.license_plate_no.setText(board.province_name_short + " " + board.license_plate_no);
        }

        // The text is set even when the platform is "-" and the view is hidden.
        holder.platform.setText("ชานชาลา " + board.platform);

        if (board.platform.equals("-"))
            holder.platform.setVisibility(View.GONE);
        else
            holder.platform.setVisibility(View.VISIBLE);

        holder.province.setText(board.point_name);

        String route_name = "";
        // For example line_number "12" and route_name "A-B" give "[12] A-B"; a null or empty line
        // number gives the route name alone.
        if (board.line_number != null && !(board.line_number.equals(""))) {
            route_name += "[" + board.line_number + "] ";
        }
        route_name += board.route_name;
        holder.route_name.setText(route_name);
        holder.comm_name.setText(board.carrier_name);

        // With show_header each row names its own station above the row details.
        if (show_header) {
            holder.station_name.setText(board.station_name);
            holder.head_layout.setVisibility(View.VISIBLE);

        } else {
            holder.head_layout.setVisibility(View.GONE);
        }


    }


    @Override
    public int getItemCount() {
        return boards.size();
    }


    public void setCustomItemClickListener(CustomItemClickListener mCustomItemClickListener) {
        this.listener = mCustomItemClickListener;
    }

    public void setCustomItemClickListenerSubscribe(CustomItemClickListener mCustomItemClickListener) {
        this.listenerSubscribe = mCustomItemClickListener;
    }

    /**
     * Finds each row view once per inflated row; station_name and head_layout come from the ids
     * station_name_head and header_layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView comm_name;
        TextView eta;
        TextView depart;
        TextView route_name;
        TextView license_plate_no;
        TextView province;
        TextView location;
        TextView platform;
        LinearLayout depart_layout;
        LinearLayout head_layout;
        LinearLayout curLo;
        TextView subscribe;
        TextView station_name;
        TextView trip_type;


        public ViewHolder(View v) {
            super(v);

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
            station_name = (TextView) v.findViewById(R.id.station_name_head);
            head_layout = (LinearLayout) v.findViewById(R.id.header_layout);
            trip_type = (TextView) v.findViewById(R.id.trip_type);


        }
    }


}
