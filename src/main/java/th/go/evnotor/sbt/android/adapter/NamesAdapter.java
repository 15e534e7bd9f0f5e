/*
 * Backs a station autocomplete field: getView shows each station's name, and a custom Filter
 * matches typed text against a copy of all stations taken at construction. performFiltering runs
 * on the filter's worker thread and builds a new match list; publishResults runs on the UI thread
 * and, when there is at least one match, replaces the adapter's contents with it. Since the
 * matches overwrite the list given to the constructor, tempItems is the only full list.
 */
package th.go.evnotor.sbt.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import th.go.evnotor.sbt.android.R;
import th.go.evnotor.sbt.android.models.Station;

public class NamesAdapter extends ArrayAdapter<Station> {

    Context context;
    int resource;
    /**
     * items is the same list handed to super, so clear() and add() change it; tempItems is the
     * full copy used for matching; suggestions holds the latest matches.
     */
    List<Station> items, tempItems, suggestions;


    public NamesAdapter(Context context, int resource, List<Station> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        this.items = items;
        tempItems = new ArrayList<>(items); // separate copy, since clear() empties the adapter's own list
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.autocomplete_item, parent, false);
        }
        // items is the list on display, so position indexes the current suggestions.
        Station station = items.get(position);
        if (station != null) {
            TextView lblName = (TextView) view.findViewById(R.id.lbl_name);
            if (lblName != null)
                lblName.setText(station.name);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // A chosen suggestion is written into the text field as the station's name.
            return ((Station) resultValue).name;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {
                // Each run fills a new suggestions list, and results.values refers to it, so a run
                // on the filter thread never changes a list that publishResults is reading.
                suggestions = new ArrayList<>();
                for (Station station : tempItems) {
                    // Case-insensitive substring match in the default locale; for example "abc"
                    // matches a name "xABCy".
                    if (station.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(station);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            } else {
                // A null constraint gives empty results with count 0, which publishResults
                // ignores.
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Station> filterList = (ArrayList<Station>) results.values;
            // With no matches nothing is cleared, so the previous suggestions stay on the list.
            if (results != null && results.count > 0) {
                clear();
                for (Station station : filterList) {
                    add(station);
                    notifyDataSetChanged();
                }
            }
        }
    };
}
