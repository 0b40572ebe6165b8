/*
 * Builds the ordered list of form items for one customer card on a background thread and hands it
 * to the listener on the UI thread. doInBackground passes a customer id, a card type and a
 * selected dictionary id to buildCustomerCardForm. That method loads the customer's KLIENT row,
 * picks the card and turns each card item into a CustomerFormItem through buildCustomerFormItem.
 * It then appends, hidden, the main-card fields that the chosen card lacks. _memoryMap is shared
 * across those calls, and buildCustomerFormItem skips any key already in it. Values come from the
 * KLIENT/REP row, from per-type value tables or from defaults, and choice lists are cached in
 * CustomerCardManager.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerCard;
import pl.sellero.sfa.data.CustomerCardItem;
import pl.sellero.sfa.data.CustomerCardManager;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class CustomerFormBuilderTask extends AsyncTask<String, Void, Void>
{   
	/**
	 * Log tag for the distribution-channel override in buildCustomerFormItem.
	 */
	private static final String TAG = CustomerFormBuilderTask.class.getSimpleName();
    /**
     * Compared case-insensitively with each item's UIP_BD_TABELA; also the table whose row
     * supplies field values.
     */
    private String _tableName = "KLIENT";
    private String _repTableName = "REP";
    private Vector<CustomerFormItem> _formItemsNewCustomer;
    private CustomerFormBuilderTaskListener _listener;
    /**
     * Keys of fields already built during the current buildCustomerCardForm call: either the
     * UIP_BD_NR or table name plus field name. Replaced at the start of every build.
     */
    private Hashtable<String, String> _memoryMap;
    /**
     * Set only in the advanced new-customer branch. Once set, it stays on this instance, so every
     * later item with the matching key gets this value.
     */
    private String _selectedKliSloId = null;
	/**
	 * Memory key of the item that receives _selectedKliSloId.
	 */
	private static final String destinationDistributionChannelBdNr = "100615";
    
    public CustomerFormBuilderTask()
    {    	
		// Overwritten by buildCustomerFormItem's caller anyway, because buildCustomerCardForm
		// always creates a fresh map.
		_memoryMap = new Hashtable<String, String>();	
    }

    public CustomerFormBuilderTask(CustomerFormBuilderTaskListener listener)
    {
        _listener = listener;
    }
    
	@Override
	protected Void doInBackground(String... params) 
	{		
		// Expects exactly the customer id, card type and selected dictionary id in that order.
		// Fewer than three params throws before any work is done.
		_formItemsNewCustomer = buildCustomerCardForm(params[0], params[1], params[2]);
		return null;
	}

	@Override
	protected void onPostExecute(Void v)
	{
		// Runs on the UI thread after doInBackground, so the listener may touch views.
		_listener.formComplete(_formItemsNewCustomer);
	}
    
    public Vector<CustomerFormItem> buildCustomerCardForm(String kliId, String cardType, String selectedKliSloId)
    {
		Vector<CustomerFormItem> formItems = new Vector<CustomerFormItem>();
		// A fresh map per call keeps a second build on the same task from skipping every field
		// built by the first.
		_memoryMap = new Hashtable<String, String>();		
		
	    String sql = "select * from " + _tableName + " where KLI_ID = ?";
	    
		// Column names in the returned map are looked up in lower case by buildCustomerFormItem.
		Hashtable<String, String> data = SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null, new String[] {kliId});
		CustomerCard customerCard;
		
		// A customer id of "0" means a new customer. It gets a hidden KLI_SLO_TYP item first, and
		// its id becomes the "?" marker.
		if (kliId.equals("0"))
		{
			// If new customer, set hidden field KLI_SLO_TYP with value by Advanced new customer settings
			if(SysRegistryUtils.getInstance().getRegistryValue("nowy_klient_obsluga_zaawansowana", 0) == 1)
			{
				// Both registry reads default to an empty string when the key is absent.
				String newCustomerCardTypeId = SysRegistryUtils.getInstance().getStringRegistryValue("dodawanie_nowego_klienta_karta_nowego_klienta_form_id", "");
				String newCustomerSloKliIdDefaultId = SysRegistryUtils.getInstance().getStringRegistryValue("dodawanie_nowego_klienta_kanal_dystrybucji_slo_id", "");
				_selectedKliSloId = selectedKliSloId;
				
				customerCard = CustomerCardManager.getInstance().getCustomersCardByType(newCustomerCardTypeId, true);
				
				CustomerFormItem cfi = new CustomerFormItem();
				cfi.setEditable(false);
				cfi.setMandatory(false);
				cfi.setVisible(false);
				cfi.setName("");
				cfi.setTableName(_tableName);
				cfi.setFieldName("KLI_SLO_TYP");				
				cfi.setValue(newCustomerSloKliIdDefaultId);
				
				// Stored as lower-case "klient" + "kli_slo_typ".
				_memoryMap.put(cfi.getTableName().toLowerCase() + cfi.getFieldName().toLowerCase(), "1");
				
				formItems.add(cfi);				
			}
			else
			{	
				customerCard = CustomerCardManager.getInstance().getCustomersCardByType(cardType, true);
								
				CustomerFormItem cfi = new CustomerFormItem();
				cfi.setEditable(false);
				cfi.setMandatory(false);
				cfi.setVisible(false);
				cfi.setName("");
				cfi.setTableName(_tableName);
				cfi.setFieldName("KLI_SLO_TYP");				
				cfi.setValue(selectedKliSloId);
				
				_memoryMap.put(cfi.getTableName().toLowerCase() + cfi.getFieldName().toLowerCase(), "1");
				
				formItems.add(cfi);
			}			
			
			// "?" is the marker buildCustomerFormItem tests to apply new-customer defaults, for
			// example the representative's region.
			kliId = "?";
		}
		else
		{
			customerCard = CustomerCardManager.getInstance().getCustomersCardByType(cardType, false);	
		}
		
		// Get main customer card
		CustomerCard customerCardMain = CustomerCardManager.getInstance().getCustomersCardByType("GLOWNA_KARTA_KLIENTA", false);
		
		// Always true in this class, so buildCustomerFormItem's REP branches are not reached from
		// here.
		boolean isCustomer = true;
		// UIP_BD_NR values of chosen-card items that also exist on the main card. The second loop
		// uses them to avoid adding those fields twice.
		Vector<String> _fieldsValidFromMainCustomerCard = new Vector<String>();
		
		// With no card found, the result holds only the hidden KLI_SLO_TYP item for a new
		// customer, or nothing for an existing one.
		if (customerCard != null)
		{
			if (customerCard.getCustomerCardItems() != null)
			{
				Vector<CustomerCardItem> items = customerCard.getCustomerCardItems();
				for(int i = 0; i < items.size(); i++)
				{
					// Returns null when the field's key is already in _memoryMap, and such items
					// are dropped.
					CustomerFormItem customerFormItem = buildCustomerFormItem(items.get(i), kliId, data, _memoryMap, isCustomer);
					if(customerFormItem != null)
					{					
						// Check if item exists in main CustomerCard and store item bdNr
						if(customerCardMain.isFieldExistsInCard(items.get(i).getFieldValue("UIP_BD_NR")))
						{
							_fieldsValidFromMainCustomerCard.add(items.get(i).getFieldValue("UIP_BD_NR"));
						}
						formItems.add(customerFormItem);
					}
				}
				
				// Second pass: main-card fields absent from the chosen card are built and hidden,
				// so their values are present in the form without being shown.
				items = customerCardMain.getCustomerCardItems();
				
				for(int i = 0; i < items.size(); i++)
				{
					if(!_fieldsValidFromMainCustomerCard.contains(items.get(i).getFieldValue("UIP_BD_NR")))
					{
						CustomerFormItem customerFormItem = buildCustomerFormItem(items.get(i), kliId, data, _memoryMap, isCustomer);
						if(customerFormItem != null)
						{
							customerFormItem.setVisible(false);
							formItems.add(customerFormItem);
						}
					}
				}
			}			
		}

		return formItems;
    }
    
    /**
     * Builds one form item and returns null if its key was already used. Otherwise it sets the
     * value from the card default, then the customer/REP row or a typed value table, then
     * dictionary defaults, and finally loads the choice list for select types.
     */
    public CustomerFormItem buildCustomerFormItem(CustomerCardItem item, String kliId, Hashtable<String, String> dataHashtable, Hashtable<String, String> memoryMap, boolean isCustomer)
    {
        String tableName = "";
        String fieldName = "";
        String field = "";
        String itemBdNr = "";
        String memoryKey = "";
        String valueSql = "";
        String labelSql = "";

        String[] _valueArgs = null;
        String[] _labelArgs = null;


        Vector<String[]> _sqlWhereClause = new Vector<String[]>();

        CustomerFormItem customerFormItem = null;
        // Without a customer id a placeholder is used
        if (kliId == null || kliId.equals("0"))
        {
            kliId = "?";
        }
        
		field = item.getFieldValue("UIP_NAZWA");
		tableName = item.getFieldValue("UIP_BD_TABELA");
		fieldName = item.getFieldValue("UIP_BD_POLE");
		itemBdNr = item.getFieldValue("UIP_BD_NR");
		
		// Items without a database number are keyed by table and field name. For example,
		// UIP_BD_NR "0" with table KLIENT and field KLI_NIP gives "KLIENTKLI_NIP", while UIP_BD_NR
		// "37" gives "37".
		if (itemBdNr.equals("0"))
		{
			memoryKey = tableName + fieldName;
		}
		else
		{
			memoryKey = itemBdNr;
		}

		// The first item with a key wins. Because the chosen card is processed before the main
		// card, its version of a shared field is kept.
		if (memoryMap.get(memoryKey) == null)
		{
			memoryMap.put(memoryKey, "1");
		}
        else
        {
        	return customerFormItem;
        }
				
		// A non-numeric UTB_ENUM_TYP throws NumberFormatException, which is not caught here.
		int componentType = Integer.parseInt(item.getFieldValue("UTB_ENUM_TYP"));
		customerFormItem = new CustomerFormItem();
		customerFormItem.setCustomerCardFieldId(item.getFieldValue("UIP_ID"));
		// Stores the memory key rather than the raw UIP_BD_NR, so for number "0" it holds table
		// plus field name. The distribution-channel check at the end compares against this.
		customerFormItem.setUipBdNr(memoryKey);
		customerFormItem.setName(field);				
		customerFormItem.setEditable(item.getFieldValue("UIP_EDYT").equals("1"));
		customerFormItem.setActive(item.getFieldValue("UIP_AKTYW").equals("1"));
		customerFormItem.setType(componentType);
		customerFormItem.setMandatory(item.getFieldValue("UIP_OBOW").equals("1"));
		// Shown only when UIF_GLOWNY is "0".
		customerFormItem.setVisible(item.getFieldValue("UIF_GLOWNY").equals("0"));
				
		// A missing or non-numeric length or precision is ignored, leaving the item's own default.
		try
		{
			customerFormItem.setLen1(Integer.parseInt(item.getFieldValue("UTB_DLUGOSC")));
		}
		catch(Exception e)
		{						
		}
				
		try
		{
			customerFormItem.setLen2(Integer.parseInt(item.getFieldValue("UTB_PRECYZJA")));
		}
		catch(Exception e)
		{						
		}
				 
		// Starting value only. Later steps replace it with a stored value when one exists.
		String uipDomysl = item.getFieldValue("UIP_DOMYSL");

		if(uipDomysl != null && !uipDomysl.equals(""))
		{
			customerFormItem.setValue(uipDomysl);
		}
		else
		{
			customerFormItem.setValue("");
		}
		
		// The text "null" is treated like a missing table or field name.
		if (tableName != null && fieldName != null && !tableName.equals("") && !fieldName.equals("") && !tableName.equals("null") && !fieldName.equals("null"))
		{
			// Only KLIENT and REP columns are filled from the row. Items naming another table get
			// no table name, field name or where-clause pair.
			if(tableName.toLowerCase().equals(_tableName.toLowerCase()) || tableName.toLowerCase().equals(_repTableName.toLowerCase()))
			{
				// When a row exists, the column value replaces the default, even with an empty
				// string if the column is missing or holds null.
				if(dataHashtable != null && dataHashtable.size() > 0)
				{
					String o = dataHashtable.get(fieldName.toLowerCase());
					if (o != null && !o.equalsIgnoreCase("null"))
					{
						customerFormItem.setValue(o);
					}
					else
					{
						customerFormItem.setValue("");
					}
				}
									
				// When adding a new customer, take the representative's REP_WOLNE6 value if it exists
				if (componentType == CustomerFormItem.TYPE_REJON)
				{
					if(kliId.equals("?"))
					{
						// Uses the representative id saved under "rep_id", or "0" when none is
						// saved.
						Hashtable<String, String> rep_rols = SFARuntime.getInstance().getSfaDb().selectRowQuery("select REP_WOLNE6 from REP where REP_ID = " + SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "0"), null);
								
						if (rep_rols.size() > 0)
						{	
							String rol_id = rep_rols.get("rep_wolne6");
							if( rol_id != null)
							{
								customerFormItem.setValue(rol_id);
							}
						}
					}
						
					// The region list query runs later only if no cached list exists for this
					// type.
					labelSql = "select REJ_ID, REJ_NAZWA from REJON order by REJ_NAZWA collate LOCALIZED";

				}
					
				if (componentType == CustomerFormItem.TYPE_PLATNIK)
				{
					labelSql = "select PLA_ID, PLA_NAZWA from PLATNIK order by PLA_NAZWA collate LOCALIZED";

				}
					
				if (componentType == CustomerFormItem.TYPE_CENTRALA)
				{
					labelSql = "select CEN_ID, CEN_NAZWA from CENTRALA order by CEN_NAZWA collate LOCALIZED";

				}
					
				if (componentType == CustomerFormItem.TYPE_SQL_QUERY)
				{
					// Query text comes from the card item and runs without arguments.
					labelSql = item.getFieldValue("UTB_SQL");
						
				}
				
				customerFormItem.setTableName(tableName);
				customerFormItem.setFieldName(fieldName);
					
				// Column and owner id that identify where this value lives, kept on the item
				// through setWhereClause.
				if (isCustomer)
				{
					_sqlWhereClause.add(new String[] {"KLI_ID", kliId});
				}
				else	// Is REP
				{
					_sqlWhereClause.add(new String[] {"REP_ID", kliId});
				}	
			}				
		}
		else   // Item with empty table or field name
		{
			// Fields without a table/field name are stored in per-type value tables, keyed by
			// owner id and the item's database number.
			if (componentType == CustomerFormItem.TYPE_DEC)		// decimal value
			{
				if (isCustomer)
				{
					valueSql = "select KLDE_DEC from KLI_DEC where KLDE_ID_KLIENT = ? AND KLDE_NR = ?";
					customerFormItem.setTableName("KLI_DEC");
					customerFormItem.setFieldName("KLDE_DEC");
					_sqlWhereClause.add(new String[] {"KLDE_ID_KLIENT", kliId});
					_sqlWhereClause.add(new String[] {"KLDE_NR", itemBdNr});
				}
				else	// Is REP
				{
					valueSql = "select XR_DEC from X_REP where XR_ID_REP = ? AND XR_NR_UIO = ?";
					customerFormItem.setTableName("X_REP");
					customerFormItem.setFieldName("XR_DEC");
					_sqlWhereClause.add(new String[] {"XR_ID_REP", kliId});
					_sqlWhereClause.add(new String[] {"XR_NR_UIO", itemBdNr});
				}

				// Bound in the same order as the two placeholders: owner id, then item number.
				_valueArgs = new String[] {kliId, itemBdNr};

			}
			else if(componentType == CustomerFormItem.TYPE_LONG_TEXT || componentType == CustomerFormItem.TYPE_TEXT) // text value
			{
				if (isCustomer)
				{
					valueSql = "select KLT_TXT from KLI_TXT where KLT_ID_KLIENT = ? AND KLT_NR = ?";
					customerFormItem.setTableName("KLI_TXT");
					customerFormItem.setFieldName("KLT_TXT");
					_sqlWhereClause.add(new String[] {"KLT_ID_KLIENT", kliId});
					_sqlWhereClause.add(new String[] {"KLT_NR", itemBdNr});
				}
				else	// Is REP
				{
					valueSql = "select XR_TXT from X_REP where XR_ID_REP = ? AND XR_NR_UIO = ?";
					customerFormItem.setTableName("X_REP");
					customerFormItem.setFieldName("XR_TXT");
					_sqlWhereClause.add(new String[] {"XR_ID_REP", kliId});
					_sqlWhereClause.add(new String[] {"XR_NR_UIO", itemBdNr});
				}

				_valueArgs = new String[] {kliId, itemBdNr};

			}
			else if (componentType == CustomerFormItem.TYPE_INTEGER || componentType == CustomerFormItem.TYPE_BOOL) // numeric value
			{
				if (isCustomer)
				{
					valueSql = "select KLN_NUM from KLI_NUM where KLN_ID_KLIENT = ? AND KLN_NR = ?";
					customerFormItem.setTableName("KLI_NUM");
					customerFormItem.setFieldName("KLN_NUM");
					_sqlWhereClause.add(new String[] {"KLN_ID_KLIENT", kliId});
					_sqlWhereClause.add(new String[] {"KLN_NR", itemBdNr});
				}
				else	// Is REP
				{
					valueSql = "select XR_INT from X_REP where XR_ID_REP = ? AND XR_NR_UIO = ?";
					customerFormItem.setTableName("X_REP");
					customerFormItem.setFieldName("XR_INT");
					_sqlWhereClause.add(new String[] {"XR_ID_REP", kliId});
					_sqlWhereClause.add(new String[] {"XR_NR_UIO", itemBdNr});
				}

				_valueArgs = new String[] {kliId, itemBdNr};

			}
			else if (componentType == CustomerFormItem.TYPE_DATE) // Data
			{
				if (isCustomer)
				{
					valueSql = "select KLD_DATA from KLI_DATA where KLD_ID_KLIENT = ? AND KLD_NR = ?";
					customerFormItem.setTableName("KLI_DATA");
					customerFormItem.setFieldName("KLD_DATA");
					_sqlWhereClause.add(new String[] {"KLD_ID_KLIENT", kliId});
					_sqlWhereClause.add(new String[] {"KLD_NR", itemBdNr});
				}
				else	// Is REP
				{
					valueSql = "select XR_DATE from X_REP where XR_ID_REP = ? AND XR_NR_UIO = ?";
					customerFormItem.setTableName("X_REP");
					customerFormItem.setFieldName("XR_DATE");
					_sqlWhereClause.add(new String[] {"XR_ID_REP", kliId});
					_sqlWhereClause.add(new String[] {"XR_NR_UIO", itemBdNr});
				}

				// Replaces any UIP_DOMYSL default for dates. It stays unless a stored row is found
				// below.
				customerFormItem.setValue("1900-01-01");
				_valueArgs = new String[] {kliId, itemBdNr};

			}
			else if (componentType == CustomerFormItem.TYPE_SLOWNIK)	// SLO
			{
				if (isCustomer)
				{
					valueSql = "select KLS_SLO from KLI_SLO where KLS_ID_KLIENT = ? AND KLS_NR = ?";
					customerFormItem.setTableName("KLI_SLO");
					customerFormItem.setFieldName("KLS_SLO");
					_sqlWhereClause.add(new String[] {"KLS_ID_KLIENT", kliId});
					_sqlWhereClause.add(new String[] {"KLS_NR", itemBdNr});
				}
				else	// Is REP
				{
					valueSql = "select XR_SLO from X_REP where XR_ID_REP = ? AND XR_NR_UIO = ?";
					customerFormItem.setTableName("X_REP");
					customerFormItem.setFieldName("XR_SLO");
					_sqlWhereClause.add(new String[] {"XR_ID_REP", kliId});
					_sqlWhereClause.add(new String[] {"XR_NR_UIO", itemBdNr});
				}

				_valueArgs = new String[] {kliId, itemBdNr};

			}
		}
		
		customerFormItem.setWhereClause(_sqlWhereClause);
			
		if (!valueSql.equals(""))
		{
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			Cursor cr = db.rawQuery(valueSql, _valueArgs);
			// With no stored row, the value set above remains. A stored NULL becomes an empty
			// string.
			if (cr.moveToFirst())
			{
				String storedValue = cr.getString(0);
				customerFormItem.setValue(storedValue != null ? storedValue : "");
			}
			cr.close();
		}
		
		// For selects, WOLNE6 id or if customer is new customer
		
		if (componentType == CustomerFormItem.TYPE_SLOWNIK || componentType == CustomerFormItem.TYPE_CENTRALA || componentType == CustomerFormItem.TYPE_PLATNIK || componentType == CustomerFormItem.TYPE_REJON || componentType == CustomerFormItem.TYPE_SQL_QUERY)
		{
			// For a new customer, every select type except region takes the card default. Any
			// select with an empty value does too, and "0" is used when there is no default. For
			// example, a new customer's dictionary field with empty UIP_DOMYSL gets "0".
			if ((kliId.equals("?") && componentType != CustomerFormItem.TYPE_REJON) || customerFormItem.getValue().equals(""))
			{
				// Check and get default value
				uipDomysl = item.getFieldValue("UIP_DOMYSL");
								
				if(uipDomysl != null && !uipDomysl.equals(""))
				{
					customerFormItem.setValue(uipDomysl);
				}
				else
				{
					customerFormItem.setValue("0");
				}
			}
						
			// Get data for SLO lists...
			String sloCardName = "slo_" + componentType;
									
			// The cache key includes the category and the current value, because the query below
			// also returns that specific entry even if it is inactive.
			if (componentType == CustomerFormItem.TYPE_SLOWNIK) // SLO dictionary
			{
				String sloKat = item.getFieldValue("UTB_SLO_KATEG");
				sloCardName += sloKat + "_" + customerFormItem.getValue();
							
				// Check if default value exist or not and select proper sql query
				if (customerFormItem.getValue().equals("0"))
				{
					// With value "0", the list holds active entries of the category plus entry 0
					// from any category. Otherwise it holds the category's active entries plus the
					// current one, if it belongs to the category.
					labelSql = "select SLO_ID, SLO_NAZWA from SLOWNIK where (SLO_ID_KATEG = ? and SLO_AKTYW = 1) OR SLO_ID = ? ORDER BY SLO_SORT, SLO_NAZWA collate LOCALIZED";
				}
				else
				{
					labelSql = "select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = ? and (SLO_AKTYW = 1 OR SLO_ID = ?) ORDER BY SLO_SORT, SLO_NAZWA collate LOCALIZED";
				}
				_labelArgs = new String[] {sloKat, customerFormItem.getValue()};
			}

			// A cached list skips the database query entirely.
			Vector<String[]> sloValues = CustomerCardManager.getInstance().getSloData(sloCardName);
							
			if (sloValues != null)
			{
				customerFormItem.setSloValues(sloValues);
			}
			else
			{
				if (labelSql != null && !labelSql.isEmpty())
				{
					SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
					Cursor cr = db.rawQuery(labelSql, _labelArgs);
					// An empty result caches nothing, so the query runs again for the next item
					// with the same key.
					if (cr.moveToFirst())
					{
						sloValues = new Vector<String[]>();
								
						while (!cr.isAfterLast())
						{
							sloValues.add(new String[]{cr.getString(0), cr.getString(1)});
							cr.moveToNext();
						}

						customerFormItem.setSloValues(sloValues);
								
						// Add sloValues to manager							
						CustomerCardManager.getInstance().addSloData(sloCardName, sloValues);
					}
					cr.close();
				}
			}
		}

		//get destination distribution channel (when adding new client)
		if(_selectedKliSloId != null && customerFormItem.getUipBdNr().equals(destinationDistributionChannelBdNr))
		{
			// Applies only after the advanced new-customer branch has set _selectedKliSloId. It
			// overrides any value set above.
			Bpower2Logs.Companion.i(TAG, "Set destination distribution channel:" + _selectedKliSloId);
			customerFormItem.setValue(_selectedKliSloId);
		}

        // Null only when the key was already in memoryMap.
        return customerFormItem;
    }
 }
