/*
 * Shows a list of notes under the app name and client notes title. A NoteDataAdapter is bound to
 * the ListView first and then handed to a GetListTask, which is executed at the end of onCreate.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.functions.note.GetListTask;
import pl.sellero.sfa.functions.note.NoteDataAdapter;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class ClientNotesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_notes);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - " + 
        		getString(R.string.client_notes_title));
        
        ListView lv = (ListView) findViewById(R.id.listView);
        NoteDataAdapter noteDataAdapter = new NoteDataAdapter(this);
        lv.setAdapter(noteDataAdapter);

        // Runs after setAdapter, so the adapter the task receives is the one the list is already
        // showing.
        GetListTask gdlt = new GetListTask(this, noteDataAdapter);
        gdlt.execute();
    }
}
