/*
 * Holds a note's label, its added date kept as a String, and a visit id. The values are set only
 * by the constructor.
 */
package pl.sellero.sfa.data.note;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class NoteData {
    private String label;
    private String addedDate;
    private int visitId;

    public NoteData(String label, String addedDate, int visitId) {
        this.label = label;
        this.addedDate = addedDate;
        this.visitId = visitId;
    }
}
