/*
 * Lists previous visit forms by title. For forms that have a result id, it appends a " (prefix
 * value)" part built from two per-form registry keys and the form's stored field values, read from
 * UI_FORM_WYNIK_POZ on each bind of such a row.
 */
package pl.sellero.sfa.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.UiFormColumnsReader;

public class VisitPrevListAdapter extends BaseAdapter 
{
	private List<CustomerVisitItem> formListElements;
	private Activity screen;	
	
	public VisitPrevListAdapter(Activity screen, List<CustomerVisitItem> formListElements)
	{			
		this.screen = screen;				
		this.formListElements = formListElements;
	}
	
	
	@Override
	public int getCount() 
	{
		// A null list counts as empty.
		return formListElements == null ? 0 : formListElements.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return formListElements.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Uses the form id as the row id.
		return formListElements.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) 
		{
			convertView = screen.getLayoutInflater().inflate(R.layout.visit_previous_list_row, null);
		}
		
		if(formListElements!=null)
		{
			CustomerVisitItem item = formListElements.get(position);
			
			TextView titleTV = (TextView) convertView.findViewById(R.id.visitPrevDayTextView);
			titleTV.setText(item.getTitle() + getExtraTitle(item));
		}
				
		return convertView;
	}


	private String getExtraTitle(CustomerVisitItem item)
	{
		StringBuilder res = new StringBuilder();

		// Forms without a result id keep their plain title.
		if (item.getUfwId() != null)
		{
			String itemId = String.valueOf(item.getId());
			// Both keys end with the form id; a missing prefix or field id defaults to an empty
			// string.
			String namePrefix = SysRegistryUtils.getInstance().getStringRegistryValue("tasks_list_name_with_prefix_form_uifid"+itemId, "");
			String fieldId = SysRegistryUtils.getInstance().getStringRegistryValue("tasks_list_name_with_field_value_form_uifid"+itemId, "");

            HashMap<String,String> readingResult = getFieldValueByUfpIdPoleHashMap(item.getUfwId());
            
			// Example: prefix "Nr" and a stored value "15" for the configured field give " (Nr
			// 15)"; a field id absent from the map yields the text null.
			res.append(" (" + namePrefix + " " + readingResult.get(fieldId) +")");
		}

		// Any occurrence of "null" in the suffix, whether from a missing value or inside a real
		// value, drops the whole suffix.
		return res.toString().contains("null") ? "" : res.toString();
	}

    /*
     * Gets HashMap<UFP_ID_POLE, value>
     */
    private HashMap<String, String> getFieldValueByUfpIdPoleHashMap( String ufpKodSlo )
    {
        HashMap<String, String> result = new HashMap<String, String>();
        String query= 
        	"SELECT * FROM UI_FORM_WYNIK_POZ WHERE UFP_ID_WYNIK = ?";
        Cursor wyniki_poz_cursor =  SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery( query, new String[]{ufpKodSlo} );
        
        // Each result row maps its UFP_ID_POLE column to the value UiFormColumnsReader reads in
        // READ_SLO_VALUE mode; a repeated field id keeps the last row's value.
        while( wyniki_poz_cursor.moveToNext() )
            result.put(wyniki_poz_cursor.getString(wyniki_poz_cursor.getColumnIndex("UFP_ID_POLE")),
                    UiFormColumnsReader.getValueByCursor(wyniki_poz_cursor, UiFormColumnsReader.ValueSloType.READ_SLO_VALUE));
        wyniki_poz_cursor.close();
        
        return result;
    }

}
