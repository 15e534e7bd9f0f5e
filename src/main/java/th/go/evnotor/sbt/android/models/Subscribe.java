/*
 * Holds a list of board rows that User stores as JSON. The no-argument form starts with an empty,
 * non-null list.
 */
package th.go.evnotor.sbt.android.models;

import java.util.ArrayList;
import java.util.List;

public class Subscribe {
    public List<Board> data;
    public Subscribe(List<Board> data) {
        this.data = data;

    }
    public Subscribe() {
        this.data = new ArrayList<>();
    }
}
