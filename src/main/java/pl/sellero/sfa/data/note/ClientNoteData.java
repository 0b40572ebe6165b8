/*
 * Holds a client's id, name and address together with one NoteData. The values are set only
 * through the constructor, and Lombok generates the getters and toString.
 */
package pl.sellero.sfa.data.note;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class ClientNoteData {
    private String clientId;
    private String clientName;
    private String address;
    private NoteData noteData;

    public ClientNoteData(String clientId, String clientName, String address, NoteData noteData) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.address = address;
        this.noteData = noteData;
    }
}
