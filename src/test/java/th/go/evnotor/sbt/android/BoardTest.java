/*
 * Tests Board's natural order, which sorts the boards, and its equals and hashCode, which find a
 * followed bus again after a reload. The board helper always uses station 1 and sets the two UTC
 * times and the clock time. units turns a sorted list into unit ids so that the order can be
 * compared.
 */
package th.go.evnotor.sbt.android;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import th.go.evnotor.sbt.android.models.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the boards and the followed buses rest on: Board's order and identity. */
public class BoardTest {

    static Board board(String unit, int type, String eta, String depart, String time) {
        Board b = new Board(unit, 1, type);
        b.eta_utc = eta;
        b.depart_time_utc = depart;
        b.time = time;
        return b;
    }

    static List<String> units(List<Board> boards) {
        List<String> units = new ArrayList<>();
        for (Board b : boards) {
            units.add(b.unit_id);
        }
        return units;
    }

    @Test
    public void inboundSortsByEtaOutboundByDepartureAndMissingTimesByTheClock() {
        // Type 0 is inbound. Its ETAs run 09:00 then 10:30 while its departures run the other way,
        // so the "early, late" result shows that departures are ignored here.
        List<Board> in = new ArrayList<>(Arrays.asList(
                board("late", 0, "2017-05-01T10:30:00Z", "2017-05-01T01:00:00Z", "17:30"),
                board("early", 0, "2017-05-01T09:00:00Z", "2017-05-01T11:00:00Z", "16:00")));
        Collections.sort(in);
        assertEquals(Arrays.asList("early", "late"), units(in));

        // Type 1 is the mirror image: departures decide the order and ETAs are ignored.
        List<Board> out = new ArrayList<>(Arrays.asList(
                board("late", 1, "2017-05-01T01:00:00Z", "2017-05-01T10:30:00Z", "17:30"),
                board("early", 1, "2017-05-01T11:00:00Z", "2017-05-01T09:00:00Z", "16:00")));
        Collections.sort(out);
        assertEquals(Arrays.asList("early", "late"), units(out));

        List<Board> mixed = new ArrayList<>(Arrays.asList(
                board("out", 1, null, "2017-05-01T10:30:00Z", "17:30"),
                board("in", 0, "2017-05-01T09:00:00Z", null, "16:00")));
        Collections.sort(mixed);
        // "in" (ETA 09:00) comes before "out" (departure 10:30). Each board's own time, picked by
        // its type, agrees with this order.
        assertEquals(Arrays.asList("in", "out"), units(mixed));

        // With both UTC times null, the clock string decides: "07:15" sorts before "18:00".
        List<Board> noTimes = new ArrayList<>(Arrays.asList(
                board("b", 0, null, null, "18:00"), board("a", 0, null, null, "07:15")));
        Collections.sort(noTimes);
        assertEquals(Arrays.asList("a", "b"), units(noTimes));
    }

    @Test
    public void aBusIsTheSameFollowedBusOnlyForTheSameStationAndDirection() {
        Board followed = new Board("U1", 4, 1);
        // The reloaded board has different times from the followed one but is still equal to it.
        // Equality rests on unit, station and type alone.
        Board reloaded = board("U1", 1, "x", "y", "z");
        reloaded.station_id = 4;
        assertTrue(reloaded.equals(followed));
        assertEquals(followed.hashCode(), reloaded.hashCode());
        assertFalse(new Board("U1", 4, 0).equals(followed));
        assertFalse(new Board("U1", 5, 1).equals(followed));
        assertFalse(new Board("U2", 4, 1).equals(followed));
        // Two null unit ids count as equal, so equals must handle a null unit without throwing.
        assertTrue(new Board(null, 4, 1).equals(new Board(null, 4, 1)));
        // indexOf uses equals, so a freshly loaded board finds its followed copy, here at index 1.
        assertEquals(1, Arrays.asList(new Board("U2", 4, 1), followed).indexOf(reloaded));
    }
}
