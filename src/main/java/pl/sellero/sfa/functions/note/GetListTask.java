/*
 * Background task that builds the list of today's visits, each paired with the customer's note
 * from an earlier visit, and hands it to a NoteDataAdapter. onPreExecute shows a blocking progress
 * dialog, doInBackground loads today's visits and looks up one note per row through NoteHelper,
 * and onPostExecute either fills the adapter or closes the hosting Activity when nothing is to be
 * shown. The context and adapter are fixed at construction, and the progress dialog is the only
 * state shared between the callbacks.
 */
package pl.sellero.sfa.functions.note;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.note.ClientNoteData;
import pl.sellero.sfa.data.note.NoteData;
import pl.sellero.sfa.functions.VisitListRepository;

public class GetListTask extends AsyncTask<String, Void, List<ClientNoteData>> {
    // column indexes within a visit row
    private static final int IDX_TOWN = 1;

    private static final int IDX_STREET = 2;

    private static final int IDX_CUSTOMER_ID = 3;

    private static final int IDX_CLIENT_NAME = 9;

    /**
     * Used for the progress dialog, the preferences and the string resources, and finished when it
     * is an Activity and there is nothing to show.
     */
    private final Context context;

    private final NoteDataAdapter adapter;

    private ProgressDialog progressDialog;

    public GetListTask(final Context context, final NoteDataAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.message_please_wait), true);
    }

    @Override
    protected List<ClientNoteData> doInBackground(String... params) {
        // Both settings are read on the background thread: the visited flag goes straight to
        // loadVisits, and a registry value of 1 turns on dropping rows without note text.
        boolean visited = context.getSharedPreferences("default", 0).getBoolean("visits_group_visited", false);
        boolean onlyWithNote = 1 == SysRegistryUtils.getInstance().getRegistryValue("startup_show_visit_notes_hide_item_wo_note", 0);

        // Today's date, as a yyyy-MM-dd string, selects the visits.
        VisitListRepository.Result resultSuper = new VisitListRepository().loadVisits(new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())), visited);
        // A null result or a null visits list becomes an empty Vector, so the loop runs zero times
        // and an empty list is returned.
        Iterable<String[]> result = resultSuper == null || resultSuper.visits == null?new Vector<String[]>():resultSuper.visits;
        List<ClientNoteData> actualNoteList = new ArrayList<>();

        for(String[] row: result){
            String customerId = row[IDX_CUSTOMER_ID];
            NoteData noteData = NoteHelper.getNoteData(customerId);
            // With the filter on, a row is skipped when the customer has no earlier visit or the
            // note text is null or empty; whitespace-only text still passes here.
            if (onlyWithNote && (noteData == null || noteData.getLabel() == null || noteData.getLabel().isEmpty())){
                continue;
            }
            // The address joins town and street with a comma, so town "Lodz" and street "Main 1"
            // give "Lodz, Main 1".
            ClientNoteData data = new ClientNoteData(customerId, row[IDX_CLIENT_NAME], row[IDX_TOWN] + ", " + row[IDX_STREET], noteData);
            actualNoteList.add(data);
        }

        return actualNoteList;
    }

    @Override
    protected void onPostExecute(final List<ClientNoteData> list) {
        if (list != null && !list.isEmpty()) {
            // When the skip setting is 1, a list in which no row has a non-empty note closes the
            // Activity instead of being shown.
            if (1 == SysRegistryUtils.getInstance().getRegistryValue("startup_show_visit_notes_skip_when_no_notes", 0)) {
                boolean hasNotes = false;
                for (ClientNoteData data : list) {
                    if (data.getNoteData() != null) {
                        if (data.getNoteData().getLabel() != null && !data.getNoteData().getLabel().isEmpty()) {
                            hasNotes = true;
                            break;
                        }
                    }
                }
                if (!hasNotes){
                    if (context instanceof Activity) {
                        dismissProgress();
                        ((Activity) context).finish();
                    }
                    return;
                }
            }
            dismissProgress();
            adapter.setData(list);
        } else {
            if (context instanceof Activity) {
                dismissProgress();
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Checks for a null dialog or one no longer showing, so a second call does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
