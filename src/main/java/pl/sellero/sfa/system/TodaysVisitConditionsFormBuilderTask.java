/*
 * Reads the first row of ZLECENIE_SP on a background thread and turns six of its columns into
 * read-only, visible form items. onPostExecute then passes the filled formItems vector to
 * listener.formReady on the UI thread. loadForm runs only from doInBackground, so formItems is
 * complete before the listener sees it.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;

/*
 * Loads the first ZLECENIE_SP row into read-only form items
 */

public class TodaysVisitConditionsFormBuilderTask extends AsyncTask<Void, Void, Void>
{
	private int formId;
	private Vector<SimpleFormItem> formItems;
	private SimpleFormBuilderTaskListener listener;
	
	public TodaysVisitConditionsFormBuilderTask(int visitJoinTableId, SimpleFormBuilderTaskListener listener)
	{
		this.formId = visitJoinTableId;
		this.listener = listener;
		formItems = new Vector<SimpleFormItem>();
	}
	
	@Override
	protected Void doInBackground(Void... arg0) 
	{
		loadForm();
		return null;
	}	

	@Override
	protected void onPostExecute(Void result) 
	{
		listener.formReady(formItems);
	}

	private void loadForm()
	{
		SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb()
				.getReadableDatabase();
		
		// There is no WHERE clause, so the whole table is queried and only its first row is used.
		Cursor cursor = sfaDb.rawQuery("select ZSP_DOK_NAZWA, ZSP_SLO_PLATNOSC, " +
				"ZSP_DATA_REAL, ZSP_ID_KLIENT, ZSP_UWAGI, ZSP_DATA_WYSTAW from ZLECENIE_SP", null);
		
		// With no rows, the listener is still called, with an empty vector.
		if(cursor.getCount() > 0) 
		{
			cursor.moveToFirst();
			addFormItem("", "Nr", 4, false, false, true, cursor.getString(0));
			addFormItem("", "P\u0142atno\u015b\u0107", 6, false, false, true, cursor.getString(1));
			addFormItem("", "Pocz\u0105tek urlopu", 4, false, false, true, cursor.getString(2));
			addFormItem("", "Koniec urlopu", 4, false, false, true, cursor.getString(3));
			// Column indexes here differ from the label order: index 5 is ZSP_DATA_WYSTAW, and
			// index 4 (ZSP_UWAGI) goes to the next item.
			addFormItem("", "Status wniosku", 6, false, false, true, cursor.getString(5));
			addFormItem("", "Uwagi", 15, false, false, true, cursor.getString(4));
		}
		cursor.close();
	}
	
	private void addFormItem(String consumptionFieldName, String labelP, int typeP,
			boolean isEditable, boolean isMandatory, boolean isVisible, String value)
	{
		SimpleFormItem formItem = new SimpleFormItem();
		formItem.setLabel(labelP);
		formItem.setEditable(isEditable);
		formItem.setMandatory(isMandatory);
		formItem.setType(typeP);
		formItem.setVisible(isVisible);
		// Every item is tagged with table URLOP_WNIOSEK and the field name passed in, which is
		// empty for all six calls.
		formItem.setTableName("URLOP_WNIOSEK");
		formItem.setFieldName(consumptionFieldName);

		// Items of type 6 get no value, so the values read for the two type-6 items are dropped.
		if (formItem.getType() != 6)
		{
			formItem.setValue(value);
		}
		formItems.add(formItem);
	}
}
