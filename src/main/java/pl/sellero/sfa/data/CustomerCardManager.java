/*
 * Lazily created singleton that builds customer and person form cards from the form-definition
 * tables and caches them by a type key. The constructor loads every active main customer form and
 * collects their fields into a shared filter list. It also builds the new-customer form named in a
 * registry value, if one is set. Later lookups through getCustomersCardByType build and cache
 * missing cards on demand. A separate map holds row vectors that callers store under a filter key.
 * clean drops the instance, so the next getInstance rebuilds everything from the database.
 */
package pl.sellero.sfa.data;

import android.database.Cursor;

import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Manager bazodanowy do kart formularzy klienta i osoby
 */
public class CustomerCardManager
{
	
	private static final String TAG = "CustomerCardManager";
	
	public static final String SLO_PREFIX_NAME = "slo_";
	
	public final static String GLOWNA_KARTA_KLIENTA = "GLOWNA_KARTA_KLIENTA";
	public final static int TYPE_CUSTOMER_CARD = 11;
	public final static int TYPE_PERSON_CARD = 12;
	
	/**
	 * Shared instance. It is null until the first getInstance call and again after clean.
	 */
	private static CustomerCardManager instance;
	
	/**
	 * Rows stored by addSloData under a filter key. This is a Hashtable, so passing a null key or
	 * value throws.
	 */
	private Hashtable<String, Vector<String[]>> sloData;
	/**
	 * Cards keyed by type: the form id, "new_" plus the form id for new-customer cards, or
	 * GLOWNA_KARTA_KLIENTA for main cards.
	 */
	private Hashtable<String, CustomerCard> customersCards;
	
	private Vector<CustomerCardItem> customersCardsFilterFields;
	
	/**
	 * Shared SELECT that joins ui_pole and ui_typ_biz up through the chain of layout tables to
	 * ui_formularz. It ends with "where " so that buildCustomerCardType can append the conditions.
	 */
	private String formBuildQuery = "select ui_pole.*, ui_typ_biz.*, ui_formularz.uif_id, ui_formularz.uif_glowny from ui_pole join ui_typ_biz on utb_id = uip_id_typ_biz"
			+ " join ui_tabela_uklad on utu_id_pole = uip_id"
			+ " join ui_tabela on utl_id = utu_id_tabela"
			+ " join ui_grupa on uig_id = utl_id_grupa"
			+ " join ui_zakladka on uiz_id = uig_id_zakladka"
			+ " join ui_formularz on uif_id = uiz_id_form"
			+ " where ";
	
	/**
	 * Konstruktor prywatny
	 */
	private CustomerCardManager()
	{
		Bpower2Logs.Companion.i(TAG, "CustomerCardManager - start");
		this.sloData = new Hashtable<String, Vector<String[]>>();
		this.customersCards = new Hashtable<String, CustomerCard>();
		
		// pola do wykorzystania przy filtrach (wspolne dla wszystkich Glownych Kart Formularzy)
		this.customersCardsFilterFields = new Vector<CustomerCardItem>();
		
		// pobranie listy Glownych Kart Formularzy
		String query = "select ui_formularz.uif_id from ui_formularz where uif_rodzaj = " + TYPE_CUSTOMER_CARD + " and uif_glowny = 1 and uif_aktyw = 1";
		
		SFARuntime afeRuntime = SFARuntime.getInstance();
		Cursor cursor = afeRuntime.getSfaDb().getReadableDatabase().rawQuery(query, null);
		
		// Every main form is stored under the same GLOWNA_KARTA_KLIENTA key, so with several main
		// forms the map keeps the last one read. The filter list, by contrast, keeps the fields of
		// all of them, ordered by uip_nazwa within each form.
		while (cursor.moveToNext()) {
			CustomerCard card = this.buildCustomerCardType(cursor.getString(0), false, true);
			
			Vector<CustomerCardItem> filterItems = card.getCustomerCardItems();
			
			for (int i = 0; i < filterItems.size(); i++)
			{
				this.customersCardsFilterFields.add(filterItems.get(i));
			}
			
			this.addCustomersCardType(GLOWNA_KARTA_KLIENTA, card);
		}
		
		cursor.close();
		
		// Procedura sprawdzenia czy jest ustawiona formatka dla nowego Klienta
		String newCustomerCCardId = SysRegistryUtils.getInstance().getStringRegistryValue(
				"dodawanie_nowego_klienta_karta_nowego_klienta_form_id", "");
		
		// An empty registry value, which is the default, means no new-customer form is configured.
		// Otherwise that form is built on its own and cached under its form id.
		if (!newCustomerCCardId.equals("")) {
			
			CustomerCard card = this.buildCustomerCardType(newCustomerCCardId, false, false);
			this.addCustomersCardType(card.getType(), card);
		}
	}

	/**
	 * Metoda udostepniajaca obiekt
	 */
	public static CustomerCardManager getInstance()
	{
		// The first call, or the first call after clean, runs all of the constructor's database
		// queries.
		if (instance == null)
			instance = new CustomerCardManager();

		return instance;
	}
	
	/**
	 * Metoda usuwajaca obiekt
	 */
	public static void clean()
	{
		instance = null;
	}

	/**
	 * Metoda dodajaca dane do sloData
	 */
	public void addSloData(String filter, Vector<String[]> values)
	{
		this.sloData.put(filter, values);
	}

	public Vector<String[]> getSloData(String filter)
	{
		return this.sloData.get(filter);
	}
	
	public CustomerCard getCustomersCardByType(String type, boolean prepareForNewCustomer)
	{
		return this.getCustomersCardByType(type, prepareForNewCustomer, TYPE_CUSTOMER_CARD);
	}
	
	/**
	 * Looks up the cache under "new_" + type when prepareForNewCustomer is set, and under type
	 * otherwise. On a miss it builds the card and caches it under the card's own type, which
	 * equals that same key.
	 */
	public CustomerCard getCustomersCardByType(String type, boolean prepareForNewCustomer, int typeOfCard)
	{
		String typeKey = type;
		if(prepareForNewCustomer) typeKey = "new_" + typeKey;
		
		CustomerCard customerCard = this.customersCards.get(typeKey);
		
		if (customerCard == null) {
			customerCard = this.buildCustomerCardType(type, prepareForNewCustomer, false, typeOfCard);
			this.addCustomersCardType(customerCard.getType(), customerCard);
		}
		
		return customerCard;
	}
	
	/**
	 * Returns the live vector, so any changes a caller makes affect the shared list.
	 */
	public Vector<CustomerCardItem> getCustomerCardsFilterFields()
	{
		return this.customersCardsFilterFields;
	}
	
	private void addCustomersCardType(String type, CustomerCard customerCard)
	{
		this.customersCards.put(type, customerCard);
	}
	
	private CustomerCard buildCustomerCardType(String formId, boolean prepareForNewCustomer, boolean sortByFieldName) {
		return buildCustomerCardType(formId, prepareForNewCustomer, sortByFieldName, TYPE_CUSTOMER_CARD);
	}
	
	/**
	 * Example: formId "7", prepareForNewCustomer true and typeOfCard 11 give the conditions
	 * uif_rodzaj = 11 and ( uif_glowny = 1 or uif_id = 7) order by uif_glowny, uip_sort, with type
	 * "new_7". The card then holds form 7's fields plus the fields of all main forms. Without
	 * prepareForNewCustomer, only uif_id = 7 is selected, ordered by uip_nazwa or uip_sort.
	 */
	private CustomerCard buildCustomerCardType(String formId, boolean prepareForNewCustomer, boolean sortByFieldName, int typeOfCard)
	{
		String query = this.formBuildQuery + " uif_rodzaj = " + typeOfCard + " and ";
		String type;
		
		if (prepareForNewCustomer) {
			
			query += "( uif_glowny = 1 or uif_id = " + formId + ")";
			query += " order by uif_glowny, uip_sort";
			
			type = "new_" + formId;
			
		} else {
			
			query += "uif_id = " + formId;
			if(sortByFieldName) query += " order by uip_nazwa";
			else query += " order by uip_sort";
			
			type = formId;
		}
		
		Vector<CustomerCardItem> customerCardItems = new Vector<CustomerCardItem>();
		
		// cursor z polami formularza
		SFARuntime afeRuntime = SFARuntime.getInstance();
		Cursor mainClcr = afeRuntime.getSfaDb().getReadableDatabase().rawQuery(query, null);
		
		// An empty result leaves the vector empty, and a card with that type is still returned.
		if (mainClcr.moveToFirst()) {
			while (!mainClcr.isAfterLast()) {
				// budujemy opis pola z ui_pole i ui_typ_biz
				CustomerCardItem customerCardItem = new CustomerCardItem();
				
				// Each value is read by column name from the joined row and stored as a string,
				// whatever the column's type.
				customerCardItem.setFieldValue(CustomerCardItem.ID, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.ID)));
				customerCardItem.setFieldValue(CustomerCardItem.NAME, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.NAME)));
				customerCardItem.setFieldValue(CustomerCardItem.TABLE, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.TABLE)));
				customerCardItem.setFieldValue(CustomerCardItem.FIELD, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.FIELD)));
				customerCardItem.setFieldValue(CustomerCardItem.BD_NR, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.BD_NR)));
				customerCardItem.setFieldValue(CustomerCardItem.ENUM_TYPE, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.ENUM_TYPE)));
				customerCardItem.setFieldValue(CustomerCardItem.EDYT, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.EDYT)));
				customerCardItem.setFieldValue(CustomerCardItem.AKTYW, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.AKTYW)));
				customerCardItem.setFieldValue(CustomerCardItem.OBOW, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.OBOW)));
				customerCardItem.setFieldValue(CustomerCardItem.GLOWNY, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.GLOWNY)));
				customerCardItem.setFieldValue(CustomerCardItem.SQL, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.SQL)));
				customerCardItem.setFieldValue(CustomerCardItem.SLO_KATEG, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.SLO_KATEG)));
				customerCardItem.setFieldValue(CustomerCardItem.DLUGOSC, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.DLUGOSC)));
				customerCardItem.setFieldValue(CustomerCardItem.PRECYZJA, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.PRECYZJA)));
				customerCardItem.setFieldValue(CustomerCardItem.DEFAULT, mainClcr.getString(mainClcr.getColumnIndex(CustomerCardItem.DEFAULT)));
				
				customerCardItems.add(customerCardItem);
				
				// przejscie do kolejnego wiersza
				mainClcr.moveToNext();
			}
		}

		mainClcr.close();
		
		Bpower2Logs.Companion.i(TAG, "new CC with ID:" + formId + ", size:" + customerCardItems.size());
		
		return new CustomerCard(type, customerCardItems);
	}
}
