/*
 * Feeds a RecyclerView from a list of StationData rows, where a row of type 0 is a region header
 * and any other type is a station. Tapping a header adds or removes its region_id in the show list
 * and rebinds everything, so stations of regions not in show are squeezed to zero height unless
 * search mode is on. Station rows report a row tap and a star tap to two separate listeners.
 * setData must run before the RecyclerView asks for the item count, since list starts null.
 */
package th.go.evnotor.sbt.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import th.go.evnotor.sbt.android.R;
import th.go.evnotor.sbt.android.models.Station;
import th.go.evnotor.sbt.android.models.StationData;

public class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * mListener gets taps on a station row and mListenerFav gets taps on its star; both are called
     * without a null check, so set them before rows can be tapped.
     */
    OnItemClickListener mListener,mListenerFav;
    Context mContext;
    /**
     * Null until setData is called; getItemCount and binding read it directly.
     */
    List<StationData> list;
    /**
     * When true, every station row is shown at full height whatever the collapse state.
     */
    boolean isSearch = false;
    /**
     * Region ids whose stations are expanded; the constructor seeds it with two ids, so those
     * regions start open.
     */
    List<Integer> show;
    public StationAdapter(Context context) {
        this.mContext = context;
        this.show = new ArrayList<>();
        this.show.add(99);
        this.show.add(999);
    }




    public interface OnItemClickListener {
        public void onItemClick(Station station);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        // The view type comes from StationData.type via getItemViewType: 0 inflates a header and
        // any other value inflates a station row.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item,parent,false);
            holder = new ViewHolderHead(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.station_item, parent, false);
            holder = new ViewHolderStation(v);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final StationData sd = list.get(position);
        if (sd.type == 0) {
            ViewHolderHead h = (ViewHolderHead) holder;
            h.head.setText(sd.head);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!show.contains(sd.region_id)) {
                        show.add(sd.region_id);
                    } else {
                        // indexOf gives a position, so this removes the entry at that index rather
                        // than searching by value.
                        show.remove(show.indexOf(sd.region_id));
                    }
                    // Rebinding all rows is what resizes the region's station rows and turns its
                    // arrow.
                    notifyDataSetChanged();
                }
            });

            // Arrow rotation 270 marks a collapsed region and 0 marks an expanded one.
            if (!show.contains(sd.region_id)) {
                h.drop.setRotation(270);
            } else {
                h.drop.setRotation(0);
            }
        } else {
            ViewHolderStation h = (ViewHolderStation) holder;
            if (isSearch) {
                h.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            } else {
                if (!show.contains(sd.station.region_id)) {
                    // Zero height hides the row while keeping it in the adapter, so positions
                    // still match list.
                    h.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0));
                } else{
                    h.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                }
            }

            h.name.setText(sd.station.name);
            if (sd.is_fav) {
                h.fav.setBackgroundResource(R.drawable.star_yellow);
            } else {
                h.fav.setBackgroundResource(R.drawable.star_transparent);
            }
            h.addr.setText(sd.station.address);
            if (sd.station.address != null && !sd.station.address.equals("")) {
                h.addr.setVisibility(View.VISIBLE);
            } else {
                h.addr.setVisibility(View.GONE);
            }
            // The label is set even for an empty number; the check below then hides the view.
            h.tel.setText("โทรศัพท์ " + sd.station.tel);
            if (sd.station.tel != null && !sd.station.tel.equals("")) {
                h.tel.setVisibility(View.VISIBLE);
            } else {
                h.tel.setVisibility(View.GONE);
            }
        }
    }


    public class ViewHolderHead extends RecyclerView.ViewHolder{
        TextView head;
        ImageView drop;
        public ViewHolderHead(View v) {
            super(v);
            head = (TextView) v.findViewById(R.id.name);
            drop = (ImageView) v.findViewById(R.id.drop);
        }
    }

    public class ViewHolderStation extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView name,fav;
        TextView tel,addr;

        public ViewHolderStation(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.layout);
            name = (TextView) v.findViewById(R.id.name);
            fav = (TextView) v.findViewById(R.id.fav);
            tel = (TextView) v.findViewById(R.id.telNo);
            addr = (TextView) v.findViewById(R.id.address);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is looked up by its current adapter position at click time, and only
                    // type 1 rows are reported.
                    if (list.get(getAdapterPosition()).type == 1) {
                        mListener.onItemClick(list.get(getAdapterPosition()).station);
                    }
                }
            });
            fav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list.get(getAdapterPosition()).type == 1) {
                        mListenerFav.onItemClick(list.get(getAdapterPosition()).station);
                    }
                }
            });
       }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setData(List<StationData> list){
        this.list = list;
        // This overload always leaves search mode, so a later plain update restores collapsing.
        isSearch = false;
        notifyDataSetChanged();
    }

    public void setData(List<StationData> list,boolean isSearch){
        this.list = list;
        this.isSearch=isSearch;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.mListener = onItemClickListener;
    }

    public void setOnItemClickListenerFav(OnItemClickListener onItemClickListener){
        this.mListenerFav = onItemClickListener;
    }

}
