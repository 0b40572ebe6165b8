/*
 * A cancelable dialog that shows a note's full text in a window stretched to full width. When a
 * date is present, the note's added date is appended to the title. A null note or an empty label
 * falls back to the default note label resource.
 */
package pl.sellero.sfa.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.note.NoteData;

public class NotePreviewDialog extends Dialog {

    private final NoteData noteData;

    public NotePreviewDialog(Context context, NoteData noteData) {
        super(context);
        this.noteData = noteData;
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_note_preview);

        // Widens the dialog window from its default width to the full width of the screen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        TextView tvNoteFull = findViewById(R.id.tvNoteFull);
        Button btnClose = findViewById(R.id.btnClose);

        // A null note and a null label both collapse to "", so the single isEmpty check below
        // covers every missing case.
        String label = noteData != null && noteData.getLabel() != null
                ? noteData.getLabel()
                : "";

        if (label.isEmpty()) {
            tvNoteFull.setText(getContext().getString(R.string.default_note_label));
        } else {
            tvNoteFull.setText(label);
        }

        // The date is appended after one space; with no date, or a null or empty one, the plain
        // label is used.
        if (noteData != null && noteData.getAddedDate() != null && !noteData.getAddedDate().isEmpty())
            setTitle(getContext().getString(R.string.visit_note_dialog_label) + " " + noteData.getAddedDate());
        else
            setTitle(getContext().getString(R.string.visit_note_dialog_label));

        btnClose.setOnClickListener(v -> dismiss());
    }
}
