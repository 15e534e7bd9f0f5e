/*
 * Model of one vehicle row on an arrival or departure board, with the request and response bodies
 * and the Retrofit interface that posts them to the in and out board endpoints. A row's identity
 * comes from its unit, station and board type, which equals and hashCode share. compareTo orders
 * rows by a time string that depends on the type. A request is keyed either by a station reference
 * number or by a unit id, and the overloaded Service methods pick the body shape from the argument
 * type.
 */
package th.go.evnotor.sbt.android.models;

import android.support.annotation.NonNull;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class Board implements Comparable<Board> {
    public double lat;
    public double lng;
    public String unit_id;
    public String license_plate_no;
    public String recv_utc_ts;
    public String eta_utc;
    public String depart_time_utc;
    public int station_id;
    public String station_name;
    public String point_name;
    public Integer course;
    public double station_lat;
    public double station_lng;
    /**
     * Selects which time field orders this row: 0 uses eta_utc, and any other value uses
     * depart_time_utc.
     */
    public int type;
    public String route_name;
    public String line_number;
    public String bus_no;
    public String platform;
    public String province_name_short;
    public boolean get_data;
    public boolean done;
    public boolean is_arrived;
    public boolean is_seen = false;
    public String time;
    public String route_name_eng;
    public String point_name_eng;
    public String carrier_name;
    public String carrier_path;
    public String time_out;

    public Board() {
    }

    public Board(String uid, int stationId, int typeBoard) {
        unit_id = uid;
        station_id = stationId;
        type = typeBoard;
    }

    @Override
    public int compareTo(@NonNull Board o) {
        int r;
        try {
            // When the types match, both rows use the same field. When they differ, each row uses
            // its own field: a type 0 row with eta "10:05" against a type 1 row departing "10:00"
            // compares "10:05" with "10:00" and sorts after it. The strings compare character by
            // character, not as parsed times.
            r = type == o.type ? (type == 0 ? (this.eta_utc.compareTo(o.eta_utc)) : (this.depart_time_utc.compareTo(o.depart_time_utc))) :
                    (type == 0 ? this.eta_utc.compareTo(o.depart_time_utc) : (this.depart_time_utc.compareTo(o.eta_utc)));
        } catch (Exception e) {
            // Reached when a compared time field is null and its compareTo throws; the order then
            // falls back to the time strings.
            r = this.time.compareTo(o.time);
        }
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Board board = (Board) o;

        // Times and positions are ignored, so refreshed data for the same unit, station and type
        // counts as the same row. hashCode uses exactly these three fields.
        return station_id == board.station_id && type == board.type && (unit_id != null ? unit_id.equals(board.unit_id) : board.unit_id == null);

    }

    @Override
    public int hashCode() {
        int result = unit_id != null ? unit_id.hashCode() : 0;
        result = 31 * result + station_id;
        result = 31 * result + type;
        return result;
    }

    /**
     * Body for requests keyed by a station reference number; is_mobile is always sent as 1.
     */
    public static class Board_request {
        int is_mobile = 1;
        String ref_no;
        int station_id;

        public Board_request(String refno, int stationId) {
            ref_no = refno;
            this.station_id = stationId;
        }
    }

    /**
     * Same shape as Board_request but keyed by unit_id. Passing this type to a Service method
     * selects the unit-keyed overload.
     */
    public static class Board_request_unit {
        int is_mobile = 1;
        String unit_id;
        int station_id;

        public Board_request_unit(String unitId, int stationId) {
            this.unit_id = unitId;
            this.station_id = stationId;
        }
    }

    /**
     * data and depart carry separate row lists, alongside the station's name, coordinates and news
     * strings.
     */
    public static class Board_response {
        public List<Board> data;
        public int code;
        public List<Board> depart;
        public String name;
        public double lat;
        public double lng;
        public List<String> news;
    }

    public interface Service {
        @POST("/boards/in")
        Call<Board_response> board_in(@Body Board_request board_request);
        @POST("/boards/out")
        Call<Board_response> board_out(@Body Board_request board_request);
        @POST("/boards/in")
        Call<Board_response> board_in(@Body Board_request_unit board_request);
        @POST("/boards/out")
        Call<Board_response> board_out(@Body Board_request_unit board_request);
    }
}
