/*
 * Shows the current rep's stock rows with a positive quantity, narrowed by a type filter, by
 * optional search text and by a chosen sort order. onCreate builds the list, the search button and
 * a progress dialog. onStart loads the default filter from the registry. Each onResume, search
 * click or dialog choice calls RefreshList, which runs GetListTask. That task builds and runs the
 * SQL query in the background, turns each cursor row into a six-string array and hands the arrays
 * to the adapter on the UI thread. The task reads currentFilterIndex and currentOrderIndex, the
 * state the dialogs and onStart write.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.system.SynchronizationSchedule;

public class StoreProductsListScreen extends AppCompatActivity implements View.OnClickListener
{
    private Button searchButton;
    private EditText searchText;
    private ListView storeProductsListView;
    private StoreProductsAdapter storeProductsAdapter;
    private ProgressDialog progressDialog;
    /**
     * Stock type code sent as M.MAG_ENUM_TYP; 0 means no type condition, and 1 to 5 each have
     * their own title label.
     */
    private int currentFilterIndex;
    private boolean firstStart = true;
    /**
     * Position in the sort dialog; 3 is its last entry, which GetListTask orders by name and then
     * batch.
     */
    private int currentOrderIndex = 3;
    /**
     * Read once in onCreate so the background task can fill rows that have no valid date.
     */
    private String noDateLabel;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_products);
        noDateLabel = getString(R.string.store_product_row_no_date);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        // onStart has not run yet, so the filter is still 0 here and the title shows the show-all
        // label; RefreshList later replaces the title with the chosen filter.
        actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.store_products_title_bar) + " (" + getCurrentStoreShortName() + ")");

        storeProductsListView = (ListView)findViewById(R.id.storeProductsListView);
        storeProductsAdapter = new StoreProductsAdapter(this);
        storeProductsListView.setAdapter(storeProductsAdapter);

        searchButton = (Button)findViewById(R.id.storeProductsSearchButton);
        searchButton.setOnClickListener(this);
        searchText = (EditText)findViewById(R.id.storeProductsSearchField);

        // The dialog opens before the first query; GetListTask.onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);

    }

    protected void onStart()
    {
        super.onStart();
        // Read on every start, so returning to the screen resets any filter picked in the dialog
        // to the registry default.
        currentFilterIndex = SysRegistryUtils.getInstance().getRegistryValue("stock_review_default_type", 0);
        SynchronizationSchedule.checkScheduledSync(this);
    }

    private String getCurrentStoreShortName()
    {
        String name =  getString(R.string.store_products_list_title_show_all_item);

        // Value 0 and any unlisted value keep the show-all name.
        switch (currentFilterIndex)
        {
            case 1:
            {
                name =  getString(R.string.store_products_list_title_sampling_item);
                break;
            }
            case 2:
            {
                name =  getString(R.string.store_products_list_title_pos_item);
                break;
            }
            case 3:
            {
                name =  getString(R.string.store_products_list_title_standard_item);
                break;
            }
            case 4:
            {
                name =  getString(R.string.store_products_list_title_van_item);
                break;
            }
            case 5:
            {
                name =  getString(R.string.vouchers_label);
                break;
            }

        }

        System.err.println("getCurrentStoreShortName -> " + name);

        return name;
    }

    protected void onResume()
    {
        super.onResume();
        // The list is reloaded each time the activity comes to the front, which also loads it the
        // first time.
        RefreshList();
    }

    public void onClick(View view) 
    {
    	if (view == searchButton) 
    	{
    		RefreshList();
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{ 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.store_products_list_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.store_products_list_menu_filter_option :
			{
				showFilterDialog();
				break;
			}
			case R.id.store_products_list_menu_documents_option :
			{
				Intent intent = new Intent(this, StoreDocumentsMain.class);
				startActivity(intent);
				break;
			}
			case R.id.store_products_list_sort:
			{
				showOrderDialog();
			}
			default : super.onOptionsItemSelected(item);
	     }
		
		// Returns true for every item, handled or not.
		return true;
	}
	
	private void showFilterDialog()
	{
		CharSequence[] filterEntries = new CharSequence[] {
				getString(R.string.store_products_list_menu_sampling_item),
				getString(R.string.store_products_list_menu_pos_item),
				getString(R.string.vouchers_label),
				getString(R.string.store_products_list_menu_standard_item),
				getString(R.string.store_products_list_menu_van_item),
				getString(R.string.store_products_list_menu_show_all_item)};
		
		// Maps a dialog position to a filter code, since the dialog order differs from the code
		// order; for example, position 2 (vouchers) gives code 5.
		final int[] indexMap = new int[] {1, 2, 5, 3, 4, 0};
        
		int currDescriptionIndex = 0;
		// Reverse lookup to preselect the current filter, e.g. code 3 is found at position 3; a
		// code absent from the map leaves the first entry preselected.
		for(int i = 0; i < indexMap.length; i++)
		{
			if(indexMap[i] == currentFilterIndex)
			{
				currDescriptionIndex = i;
				break;
			}
		}
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(R.string.store_products_list_menu_title);
		  builder.setSingleChoiceItems(filterEntries,  currDescriptionIndex, new DialogInterface.OnClickListener() 
		  {
		      public void onClick(DialogInterface dialog, int item) 
		      {
		    	  currentFilterIndex = indexMap[item];
		    	  dialog.dismiss();
		    	  RefreshList();
		      }
		  });
		  
		  AlertDialog dialog = builder.create();
		  dialog.show();	
	}
	
	private void showOrderDialog()
	{
		CharSequence[] filterEntries = new CharSequence[] {
				getString(R.string.store_products_order_by_name),
				getString(R.string.store_products_order_by_batch),
				getString(R.string.store_products_order_by_count),
				getString(R.string.store_products_order_by_default)};

		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder.setTitle(R.string.store_products_list_menu_title);
		  // The dialog position is stored as the order index as is, so the entry order here must
		  // match the cases in GetListTask.
		  builder.setSingleChoiceItems(filterEntries,  currentOrderIndex, new DialogInterface.OnClickListener() 
		  {
		      public void onClick(DialogInterface dialog, int item) 
		      {
		    	  currentOrderIndex  = item;
		    	  dialog.dismiss();
		    	  RefreshList();
		      }
		  });
		  
		  AlertDialog dialog = builder.create();
		  dialog.show();
	}
	
	private void RefreshList()
	{
		// Rebuilds the title so it names the filter now in use.
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.store_products_title_bar) + " (" + getCurrentStoreShortName() + ")");
		// The search text is read on the UI thread and passed to the task as its only parameter.
		new GetListTask().execute(new String[] {searchText.getText().toString()});
	}

    public void showInfoToast() 
    {
        Toast.makeText(this, R.string.empty_store_info, Toast.LENGTH_SHORT).show();
    }
	
    private class StoreProductsAdapter extends BaseAdapter
    {
        /**
         * Each entry holds name, batch, unit and quantity text, product id, date text and issue
         * objective, at indexes 0 to 5.
         */
        private Vector<String[]> storeProductsVector = new Vector<String[]>();

        private StoreProductsListScreen act;
        
        public StoreProductsAdapter(StoreProductsListScreen act )
        {
            this.act = act;
        }

        public void setData(Vector<String[]> products)
        {
            // The task's vector replaces the old one; notifyDataSetChanged must follow for the
            // list to redraw.
            this.storeProductsVector = products;
        }

        public int getCount()
        {
            return storeProductsVector.size();
        }

        public long getItemId(int position)
        {
            // Every row reports id 0; the product id is kept in the view tag instead.
            return 0;
        }

        public String[] getItem(int position)
        {
            return storeProductsVector.get(position);
        }

        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent)
        {
            if(convertView == null)
            {
            	// Rows are inflated only when no recycled view is passed in; a recycled view keeps
            	// its old tags until they are overwritten below.
            	convertView = act.getLayoutInflater().inflate(R.layout.store_products_row, null);
            }
            
        	if(storeProductsVector.size() > 0)	
        	{	
        		((TextView)convertView.findViewById(R.id.storeProductRowNameTextView)).setText(storeProductsVector.get(position)[0]);
        		
        		((TextView)convertView.findViewById(R.id.storeProductRowBatchTextView)).setText(getString(R.string.store_product_list_row_batch_label) + " : " + storeProductsVector.get(position)[1]);
        		((TextView)convertView.findViewById(R.id.storeProductRowDate)).setText(getString(R.string.store_product_row_date_label) + " : " + storeProductsVector.get(position)[4]);
        		String objVal = storeProductsVector.get(position)[5];

        		// A missing objective, either SQL null or the text "null", shows the no-value
        		// label.
        		if(objVal == null ||  objVal.equalsIgnoreCase("null"))
        			objVal = getString(R.string.no_value_clear_label);

        		((TextView)convertView.findViewById(R.id.storeProductIssueObjective)).setText(getString(R.string.store_product_issue_objective) + " " + objVal);
        		
        		((TextView)convertView.findViewById(R.id.storeProductRowCountTextView)).setText(getString(R.string.store_product_list_row_amount_label) + " " + storeProductsVector.get(position)[2]);

        		// Stores the product id on the row view under a string resource key.
        		convertView.setTag(R.string.tag_store_product_id, storeProductsVector.get(position)[3]);

        		((LinearLayout)convertView.findViewById(R.id.storeProductRowDeleteLinearLayout)).setVisibility(View.GONE);
        	}
            return convertView;
        }
    }
    
    public class GetListTask extends AsyncTask<String, Void, Void> 
    {
    	/**
    	 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs after the
    	 * background work ends.
    	 */
    	private Vector<String[]> storeProducts;
    	
    	protected void onPreExecute() 
    	{
    		// Shows the same dialog again for refreshes after the first one.
    		progressDialog.show(); 	
    	}
    	
		protected Void doInBackground(String... params) 
		{
    		storeProducts = new Vector<String[]>();

    		String sql = "select T.TO3_NAZWA, P.PRT_NUMER, M.MAG_ILOSC, M.MAG_ID_TOW3, J.JED_OPIS, P.PRT_OPIS, P.PRT_NUM1, S.SLO_NAZWA " +
                    "from MAGAZYN M  " +
                    "left join PARTIA P on M.MAG_ID_PARTIA=P.PRT_ID " +
                    "left join TOWAR3 T on M.MAG_ID_TOW3=T.TO3_ID " +
                    "left join jednostka j on j.jed_id=t.to3_id_jedn_podst " +
                    "left join SLOWNIK S on P.PRT_NUM2 = S.SLO_ID " +
                    "where M.MAG_ILOSC>0 and M.MAG_ID_REP=" + SFARuntime.getInstance().getSfaPersistence().getRepId(true);

    		String[] selectionArgs = null;

    		// Null or empty search text adds no name or batch condition.
    		if(!(params[0] == null || params[0].equals("")))
    		{
    			// search text is bound as a parameter, not concatenated into the query
    			sql += " and ( T.TO3_NAZWA like ? or P.PRT_NUMER like ? ) ";
    			// Wraps the text in wildcards on both sides, so "ab" becomes "%ab%" and matches
    			// anywhere in the name or batch number.
    			selectionArgs = new String[] {"%" + params[0] + "%", "%" + params[0] + "%"};
    		}
    		
    		if(currentFilterIndex != 0)
    		{
    			System.err.println("currentFilterIndex -> " +currentFilterIndex);
    			// The filter code is an int, so it is appended to the SQL directly.
    			sql += " and M.MAG_ENUM_TYP=" + currentFilterIndex + " ";
    		}

    		String orderString = "";
    		switch (currentOrderIndex)
    			{
	    			case 0: //name
	    			{
	    				orderString = " T.TO3_NAZWA ";
	    				break;
	    			}
	    			case 1: //batch
	    			{
	    				orderString = " P.PRT_NUMER ";
	    				break;
	    			}
	    			case 2: //count
	    			{
	    				orderString = " M.MAG_ILOSC ";
	    				break;
	    			}
	    			// Covers index 3 and any other value not listed above.
	    			default:
	    				{
                            orderString = " T.TO3_NAZWA, P.PRT_NUMER ";
                		    break;
	    				}
    			}

    		sql += " order by " + orderString;
    		
    		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
    		Cursor cursor = db.rawQuery(sql, selectionArgs);

            System.err.println(" prod Query" + sql);
            while(cursor.moveToNext())
    		{
    			String[] product = new String[6];
    			product[0] = cursor.getString(0);

                // The registry is read again for every row; a value of 1 shows the batch
                // description instead of the batch number.
                if(SysRegistryUtils.getInstance().getRegistryValue("stock_use_batch_desc", 0) == 1)
                    product[1] = cursor.getString(5);
                else
                    product[1] = cursor.getString(1);

    			// Joins unit and quantity, e.g. unit "pcs" and quantity 12 give "(pcs) : 12".
    			product[2] = "(" + cursor.getString(4) + ") : " + cursor.getString(2);
    			product[3] = cursor.getString(3);

    			product[4] = noDateLabel;

    			if(cursor.getString(6) != null)
    			{
    				StringBuffer dateString = new StringBuffer(cursor.getString(6));

    				// An eight-character value in the form YYYYMMDD gets a dash at 4 and then at
    				// 7, since the first dash shifts the rest by one, which gives YYYY-MM-DD.
    				if(dateString.length() == 8)
    				{
    					dateString.insert(4, '-');
    					dateString.insert(7, '-');

    					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    					try
    					{
    						// Serves only as a check; if parse throws, the row keeps the no-date
    						// label.
    						sdf.parse(dateString.toString());
                            product[4] = dateString.toString();
    					}
    					catch(Exception e){}
    				}
    			}

    			product[5] = cursor.getString(7);
    			
    			storeProducts.add(product);
    		}
    		
            cursor.close();
            	
			return null;
		}
		
		protected void onPostExecute(Void result) 
		{
			storeProductsAdapter.setData(storeProducts);
			storeProductsAdapter.notifyDataSetChanged();

			progressDialog.dismiss();

            // An empty result still clears the list and then shows a short notice.
            if(storeProducts.size() == 0)
            {
                showInfoToast();              
            }

		}
    }
}
