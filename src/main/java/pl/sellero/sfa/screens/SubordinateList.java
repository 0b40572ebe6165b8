/*
 * Lets the user pick one subordinate rep from a list and save that choice as the current sub-rep.
 * onStart runs LoadSubordinateListTask for the stored rep id and draws the sub-rep bar; the task
 * calls back dataLoaded, which drops reps whose position is in a registry list. A row tap records
 * selectedPos and highlights the row; the OK button then saves the chosen rep, reloads the
 * customer list off the main thread and closes the screen. Cancel closes without saving.
 */
package pl.sellero.sfa.screens;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.SimpleSfaAdapter;
import pl.sellero.sfa.adapters.row.SimpleRowItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.LoadSubordinateListTask;

public class SubordinateList extends BaseActivity implements LoadSubordinateListTask.DataLoadedListener
{

	SimpleSfaAdapter listAdapter;
	ListView simpleList;
	List<SimpleRowItem> subRepList;
	/**
	 * Index into the filtered list, or -1 when nothing is selected; saveSubRep refuses to run at
	 * -1.
	 */
	private int selectedPos = -1;


    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.subordinate_list_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.sub_rep_list_label));

        subRepList = new ArrayList<>();

		listAdapter = new SimpleSfaAdapter(this, subRepList);
		
		simpleList = (ListView)findViewById(R.id.subordinate_list);
		simpleList.setAdapter(listAdapter);
		simpleList.setOnItemClickListener(new OnSubordinateClickListener());

        subRepBar = (ImageView)findViewById(R.id.sub_rep_bar);

        okBtn = (Button)findViewById(R.id.choose_subrep_btn);
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveSubRep();
            }
        });

        cancelBtn = (Button)findViewById(R.id.subrep_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                closeScreen();
            }
        });
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        LoadSubordinateListTask loadListTask = new LoadSubordinateListTask(this);
        loadListTask.execute(new String[] {SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "")});

        // Shows the sub-rep bar on each start, before any row is tapped.
        SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
    }

    private void drawSubtitleBar(String subRepName)
    {
        SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepName, subRepBar, this);
    }

    @Override
    public void dataLoaded(List<SimpleRowItem> data)
    {
        String employeesListHidePositiones = SysRegistryUtils.getInstance().getStringRegistryValue("employees_list_hide_positions", "");
        String[] positionIds;
        boolean show;


        // A value with no comma becomes a one-element array, so a single id and a comma-separated
        // list such as "3, 7" are both handled.
        if(employeesListHidePositiones.indexOf(",") > -1)
            positionIds = employeesListHidePositiones.split(",");
        else
            positionIds = new String[] {employeesListHidePositiones};

        subRepList.clear();
        // The list contents change, so any earlier index may now point at a different rep.
        selectedPos = -1;

        for(SimpleRowItem simpleItem: data)
        {
            show = true;

            for(String positionId: positionIds)
            {
                try
                {
                    // Each id is trimmed and compared with the row's extraInt1; an empty or
                    // non-numeric entry throws, is ignored and hides nothing.
                    if (Integer.parseInt(positionId.trim()) == simpleItem.extraInt1)
                    {
                        show = false;
                        break;
                    }
                }
                catch (Exception e)
                {
                }
            }

            if(show)
                subRepList.add(simpleItem);
        }

        listAdapter.notifyDataSetChanged();
    }

    private class OnSubordinateClickListener implements AdapterView.OnItemClickListener 
	{

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int selectedIndex, long arg3)
        {
			selectedPos = selectedIndex;
            SimpleRowItem lastItem = listAdapter.getItem(selectedIndex);
            drawSubtitleBar(lastItem.text);

            // Clears the old highlight before marking the tapped row, so only one row stays
            // selected.
            listAdapter.clearSelection();
            lastItem.isSelected = true;
			listAdapter.notifyDataSetChanged();
		}
		
	}

    private void saveSubRep()
    {
        if(selectedPos < 0)
        {
            Toast.makeText(this, R.string.no_selected_sub_rep, Toast.LENGTH_SHORT).show();
            return;
        }
        pDlg = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);

        SimpleRowItem selectedItem = listAdapter.getItem(selectedPos);

        // The id is passed as text, built from the row's itemId.
        SFARuntime.getInstance().getSfaPersistence().setSubRep(new PresenceHandler(), "" + selectedItem.itemId, selectedItem.text);

        new RealodCustomersList().execute();
    }

    private void closeScreen()
    {
        finish();
    }

    ProgressDialog pDlg;
    private Button okBtn, cancelBtn;
    private ImageView subRepBar;

    private class RealodCustomersList extends AsyncTask<String, Void, Void>
    {

        @Override
        protected Void doInBackground(String... params)
        {
            // Runs in the background: clears the customer list and calls getInstance again, after
            // the new sub-rep is stored.
            CustomersList.clean();
            CustomersList.getInstance();
            return null;
        }

        protected void onPostExecute(Void result)
        {
            // The screen closes only after the reload finishes, while the progress dialog blocks
            // input.
            pDlg.dismiss();
            closeScreen();
        }
    }

}
