/*
 * String map describing one form field. CustomerCardManager fills it with values keyed by the
 * constants below, which are the column names it reads from its query.
 */
package pl.sellero.sfa.data;

import java.util.Hashtable;

public class CustomerCardItem
{
	
	public static final String ID = "UIP_ID";
	public static final String NAME = "UIP_NAZWA";
	public static final String TABLE = "UIP_BD_TABELA";
	public static final String FIELD = "UIP_BD_POLE";
	public static final String BD_NR = "UIP_BD_NR";
	public static final String EDYT = "UIP_EDYT";
	public static final String AKTYW = "UIP_AKTYW";
	public static final String OBOW = "UIP_OBOW";
	public static final String GLOWNY = "UIF_GLOWNY";
	public static final String SQL = "UTB_SQL";
	public static final String SLO_KATEG = "UTB_SLO_KATEG";
	public static final String ENUM_TYPE = "UTB_ENUM_TYP";
	public static final String DLUGOSC = "UTB_DLUGOSC";
	public static final String PRECYZJA = "UTB_PRECYZJA";
	public static final String DEFAULT = "UIP_DOMYSL";
	
	/**
	 * Hashtable rejects null keys and values, so setFieldValue with a null throws
	 * NullPointerException. getFieldValue returns null for a field that was never set.
	 */
	private Hashtable<String, String> values;
	
	public CustomerCardItem()
	{
		values = new Hashtable<String, String>();
	}
	
	public void setFieldValue(String field, String value)
	{
		values.put(field, value);
	}

	public String getFieldValue(String field)
	{
		return values.get(field);
	}
	
	
}
