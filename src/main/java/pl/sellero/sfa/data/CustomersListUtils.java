/*
 * Changes single values in a customer's form and stores per-customer numbers in the KLI_NUM table.
 * The two form methods load the form from CustomersList and change at most one matching item. They
 * flag that item as changed and pass the whole form to a CustomerFormSaveTask only when a value
 * was set. The numeric pair reads KLI_NUM by client id and number, and the writer checks for a row
 * before it updates or inserts.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.CustomerFormSaveTask;

public class CustomersListUtils {

	/**
	 * Finds the card item whose UIP_ID equals uipId in the GLOWNA_KARTA_KLIENTA card, then the
	 * form item it points to, and saves only if the new value differs. A non-numeric UIP_ID makes
	 * parseInt throw, and that exception is not caught here.
	 */
	public static void updateCustomerFieldById(String customerId, int uipId, String value) {
		
		Vector<CustomerCardItem> customerCardItems = CustomerCardManager.getInstance().getCustomersCardByType("GLOWNA_KARTA_KLIENTA", false).getCustomerCardItems();
		Vector<CustomerFormItem> customerForm = null;
		
		try {
			customerForm = CustomersList.getInstance().getCustomerForm(customerId);
		} catch (Exception e) {
			Log.d(CustomersListUtils.class.getSimpleName(), e.getMessage());
			customerForm = null;
		}
		
		CustomerCardItem item = null;
		for (CustomerCardItem customerCardItem : customerCardItems) {
			if (Integer.parseInt(customerCardItem.getFieldValue("UIP_ID")) == uipId) {
				item = customerCardItem;
				break;
			}
		}
		
		// Either no card item matched or the form could not be loaded, so nothing is changed or
		// saved.
		if( item==null || customerForm==null ){
			return;
		}
		
		boolean performSaving = false;
		String tableName = item.getFieldValue("UIP_BD_TABELA");
		
		// the first matching form item ends the search, saving only when its value changed
		for (CustomerFormItem formItem : customerForm) {
			
			// Items of table klient are matched by table and field name (UIP_BD_POLE, ignoring
			// case); all others are matched by type UTB_ENUM_TYP and UIP_BD_NR.
			if( tableName!=null && tableName.equalsIgnoreCase("klient")  ){
				if( formItem.getTableName()!=null && 
					formItem.getTableName().equalsIgnoreCase("klient") && 
					formItem.getFieldName().equalsIgnoreCase(item.getFieldValue("UIP_BD_POLE"))){
					if(formItem.getValue().equals(value)==false){
						formItem.setValue(value);
						formItem.setIsValueChanged(true);
						performSaving = true;
					}
					break;
				}
			} else {
				if (Integer.parseInt(item.getFieldValue("UTB_ENUM_TYP")) == formItem.getType() && formItem.getUipBdNr().equals(item.getFieldValue("UIP_BD_NR"))) {
					if (formItem.getValue().equals(value) == false) {
						formItem.setValue(value);
						formItem.setIsValueChanged(true);
						performSaving = true;
					}
					break;
				}	
			}
		}
		
		if (performSaving) {
			CustomerFormSaveTask task = new CustomerFormSaveTask(null, 0, customerId);
			task.execute(customerForm);
		}
		
	}
	
	/**
	 * Unlike updateCustomerFieldById, this sets the value and change flag on the first item whose
	 * UIP_BD_NR matches bdNr ignoring case, even when the value is already equal. Any exception,
	 * such as a form that fails to load, is logged and the save is skipped.
	 */
	public static void updateCustomerFieldByBdNr(String customerId, String bdNr, String value) {
		
		try {
			Vector<CustomerFormItem> customerForm = CustomersList.getInstance().getCustomerForm(customerId);
			
			boolean performSaving = false;
			
			for (int i = 0; i < customerForm.size(); i++) {
				if (customerForm.get(i).getUipBdNr().equalsIgnoreCase(bdNr)) {
					customerForm.get(i).setValue(value);
					customerForm.get(i).setIsValueChanged(true);
					performSaving = true;
					break;
				}
			}
			
			if (performSaving) {
				CustomerFormSaveTask task = new CustomerFormSaveTask(null, 0, customerId);
				task.execute(customerForm);
			}
		} catch (Exception e) {
			Log.d(CustomersListUtils.class.getSimpleName(), e.getMessage());
		}
	}
	
	public static void updateClientNumericField(String clientId, String tipId, String value){
		
		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
			.rawQuery("select KLN_NUM from KLI_NUM where KLN_ID_KLIENT=? and KLN_NR=?", new String[]{clientId, tipId}); 
		
		boolean dataExists = false;
		if(cursor.moveToFirst()){
			dataExists = true;
		}
		cursor.close();
		
		System.err.println("updateClientNumericField dataExists "+dataExists);
		
		ContentValues values = new ContentValues();
		values.put("KLN_ID_KLIENT", clientId);
		values.put("KLN_NR", tipId);
		values.put("KLN_NUM", value);
		
		// An existing row is updated by both key columns; otherwise a new row with the same key is
		// inserted.
		if(dataExists){
			DatabaseUtils.getInstance().updateInTableWithMultiplePids( "KLI_NUM", values, new String[]{"KLN_ID_KLIENT","KLN_NR"});
		}else{
			DatabaseUtils.getInstance().saveToTableWithoutRange( "KLI_NUM", values, new String[]{"KLN_ID_KLIENT","KLN_NR"});
		}
		
	}
	
	/**
	 * Returns KLN_NUM of the first row for the client and number, or 0 when no row exists, so a
	 * missing row and a stored 0 look the same.
	 */
	public static int getClientNumericFieldValue(String clientId, String nr){
		
		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
			.rawQuery("select KLN_NUM from KLI_NUM where KLN_ID_KLIENT=? and KLN_NR=?", new String[]{clientId, nr}); 
		
		int value = 0;
		if(cursor.moveToFirst()){
			value = cursor.getInt(0);
		}
		
		cursor.close();
		
		return value;
	}
	
	
}
