/*
 * Saves the values of a filled-in person form. The constructor chosen sets the mode: a person id
 * means updating that person, and a customer id means inserting a new person for it. performSave
 * splits the form items into KLIENT_OSOBA columns and per-field KLIENT_OSOBA_DANE rows. It
 * registers them with a PersonCardWrite, main table first, and then runs the insert or the update.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class PersonSaveDataFromCard {

	
	private  ArrayList<CustomerFormItem> personFormItems ;
	private   int kosId;
	private String klientId;
	/**
	 * Set only by the customer-id constructor, and it decides between InsertData and UpdateData.
	 */
	boolean ifInsert = false;
	public PersonSaveDataFromCard(ArrayList<CustomerFormItem> personFormItems,int kosId){
		this.personFormItems =personFormItems;
		this.kosId = kosId;

	}
	public PersonSaveDataFromCard(ArrayList<CustomerFormItem> personFormItems,String klientId){
		this.personFormItems =personFormItems;
		this.klientId = klientId;
		
		this.ifInsert = true;
	}
	   private static final String kos_exid = "KOS_EXID";
	    private static final String kos_id_klient = "KOS_ID_KLIENT";
	    private static final String kos_slo_funkcja = "KOS_SLO_FUNKCJA";
	    private static final String kos_imie = "KOS_IMIE";
	    private static final String kos_nazwisko = "KOS_NAZWISKO";
	    private static final String kos_tel1 = "KOS_TEL1";
	    private static final String kos_tel2 = "KOS_TEL2";
	    private static final String kos_email = "KOS_EMAIL";
	    private static final String kos_zgoda = "KOS_ZGODA";
	    private static final String kos_edyt = "KOS_EDYT";
	    private static final String kos_aktyw = "KOS_AKTYW";
	    private static final String kos_timestamp = "KOS_TIMESTAMP";
	    public boolean performSave(){
	       
	    	PersonCardWrite pdf = new PersonCardWrite();
	        ContentValues contentValues = new ContentValues();
	        List<PersonItem> itemsKOD = new ArrayList<PersonItem>();
        boolean isKlientOsoba = false;
        int i = 0;
        // Items for "klient_osoba" each add one uppercased column to the main row. Items for
        // "klient_osoba_dane", or with no table name, each become a detail row. Items naming any
        // other table are skipped.
        for(i=0; i< personFormItems.size();i++){
        	if("klient_osoba".equals(personFormItems.get(i).getTableName())){
        		contentValues.put(personFormItems.get(i).getFieldName().toUpperCase(), personFormItems.get(i).getValue());
        		isKlientOsoba = true;
        	}else if("klient_osoba_dane".equals(personFormItems.get(i).getTableName()) || personFormItems.get(i).getTableName() == null || personFormItems.get(i).getTableName().length()==0 ){
        		String tableName = personFormItems.get(i).getTableName();
        		String nameFromType = readNameOfField(personFormItems.get(i).getType());
        		String value = personFormItems.get(i).getValue();
        		String uipBdNr = personFormItems.get(i).getUipBdNr();
        		ContentValues contentValueFromUI = new ContentValues();
        		// The value goes into the typed column picked from the field type, and KSD_NR_UIO
        		// together with KSD_ID_KOS keys the row. For example, an integer field numbered 3
        		// becomes KSD_INT = value, KSD_NR_UIO = 3.
        		contentValueFromUI.put(nameFromType, value);
        		contentValueFromUI.put("KSD_NR_UIO", uipBdNr);
        		List<String> otherKeyPrimaryField = new ArrayList<String>();
        		otherKeyPrimaryField.add("KSD_NR_UIO");
        		PersonItem itemPerson = new PersonItem();
				itemPerson.nameTable = tableName;
				itemPerson.nameFieldFromKod = "KSD_ID_KOS";
				itemPerson.otherPrimaryKeyField = otherKeyPrimaryField;
				itemPerson.rowValues = contentValueFromUI;
				itemsKOD.add(itemPerson);
     
        	}
        	
  

        }
        if(isKlientOsoba){
        	// On update, the customer link and the edit and active flags are copied from the
        	// stored row, replacing any form values for those columns; this needs a stored row for
        	// kosId.
        	if(!ifInsert){
        		ContentValues cv = PersonCardUtils.readFieldsFromCustomerCard(kosId);
        		contentValues.put(kos_id_klient, cv.getAsString(kos_id_klient));
        		contentValues.put(kos_edyt, cv.getAsString(kos_edyt));
        		contentValues.put(kos_aktyw, cv.getAsString(kos_aktyw));


        	}else {
        		// A new person is tied to the given customer and starts out editable and active.
        		contentValues.put(kos_id_klient, klientId);
    			contentValues.put(kos_edyt, "1");
    			contentValues.put(kos_aktyw, "1"); 
    		}

    		pdf.addDataForTables("klient_osoba", "KOS_ID", null, contentValues,true);
    	}
    	i = 0;
    	while(i<itemsKOD.size()){
    		PersonItem itemKOD = itemsKOD.get(i);

				// Each detail row goes to "klient_osoba_dane" keyed by KSD_ID_KOS plus KSD_NR_UIO,
				// whatever table name the item carried.
				pdf.addDataForTables("klient_osoba_dane", itemKOD.nameFieldFromKod, itemKOD.otherPrimaryKeyField, itemKOD.rowValues,false);
			
    		i++;
    	}

    	if(ifInsert){
    		pdf.InsertData();
    	}else{
    		pdf.UpdateData(kosId);
    	}
    	

    	
    	// The DatabaseUtils result is only logged, so true comes back whenever no exception
    	// occurs.
    	return true;
		
	}
    public boolean saveDataToDatabase(){
    	return performSave();
    }
    // maps a form field type to the KLIENT_OSOBA_DANE value column
    private String readNameOfField(int nameFieldInt){
    	// For example, TYPE_BOOL and TYPE_REJON map to KSD_INT and TYPE_DATE_TIME maps to
    	// KSD_DATE; any unlisted type falls back to KSD_TXT.
    	switch (nameFieldInt) {
		case CustomerFormItem.TYPE_LONG_TEXT:
		case CustomerFormItem.TYPE_SQL_QUERY:
			return "KSD_TXT";
		case CustomerFormItem.TYPE_INTEGER:
		case CustomerFormItem.TYPE_BOOL:
		case CustomerFormItem.TYPE_REJON:
		case CustomerFormItem.TYPE_CENTRALA:
		case CustomerFormItem.TYPE_PLATNIK:
			return "KSD_INT";
		case CustomerFormItem.TYPE_TIME:
		case CustomerFormItem.TYPE_DATE_TIME:
		case CustomerFormItem.TYPE_DATE:
			return "KSD_DATE";
		case CustomerFormItem.TYPE_DEC:
			return "KSD_DEC";
		case CustomerFormItem.TYPE_SLOWNIK:
			return "KSD_SLO";
		default:
			return "KSD_TXT";
		}
    }
}
