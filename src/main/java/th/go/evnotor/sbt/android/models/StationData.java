/*
 * Row wrapper for a station list. Type 0 is a section header holding only text and a region; type
 * 1 holds a station with its favourite flag.
 */
package th.go.evnotor.sbt.android.models;

public class StationData {
    public String head;
    public Station station;
    public int type = 0;
    public boolean is_fav = false;
    public int region_id;

    public StationData(String head,int region_id) {
        this.head = head;
        type = 0;
        is_fav = false;
        this.region_id = region_id;
    }

    public StationData(Station s, boolean isfav) {
        station = s;
        type = 1;
        is_fav = isfav;
        region_id = s.region_id;
    }
    /**
     * Unlike the two-argument form, this also writes region_id into the passed Station itself, so
     * every holder of that object sees the change.
     */
    public StationData(Station s, boolean isfav,int region_id) {
        station = s;
        type = 1;
        is_fav = isfav;
        this.region_id = region_id;
        station.region_id = region_id;
    }
}
