/*
 * Model of a station with its location, contact details and region, plus a copying constructor and
 * the Retrofit call that fetches the station list. Equality and hashing rely on the name alone, so
 * collections treat same-named stations as one.
 */
package th.go.evnotor.sbt.android.models;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class Station {
    public String name;
    public double lat;
    public double lng;
    public String address;
    public String tel;
    public int bus_stop_id;
    String description;
    String image;
    public int ref_no;
    public int region_id;
    public String region_name;

    public Station() {
    }
    /**
     * Copies all eleven fields one by one, so any field added to the class must also be added here
     * or copy() will drop it.
     */
    public Station(Station s){
        bus_stop_id = s.bus_stop_id;
        name = s.name;
        lat = s.lat;
        lng = s.lng;
        address = s.address;
        description = s.description;
        image = s.image;
        tel = s.tel;
        ref_no = s.ref_no;
        region_id = s.region_id;
        region_name = s.region_name;
    }
    public Station copy(){
        return new Station(this);
    }

    public static class Station_list_request {
        String token = "YOUR_API_TOKEN";
        int is_mobile = 1;
    }

    public class Station_list_response {
        public List<Station> data;
        public int code;
    }

    public interface Service {
        @POST("/station/list")
        Call<Station_list_response> stationList(@Body Station_list_request sl);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Station station = (Station) o;

        // Two stations with the same name are equal even if bus_stop_id or ref_no differ. A null
        // name matches only another null name.
        return (name != null ? name.equals(station.name) : station.name == null);

    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, keeping equal stations in the same hash bucket.
        return name != null ? name.hashCode() : 0;
    }
}
