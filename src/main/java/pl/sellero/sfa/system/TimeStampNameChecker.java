/*
 * Supplies a lookup from seven table names to the names of their timestamp columns. The two
 * private nested classes only hold the string constants. getTimeStampNameByTableNameHashMap builds
 * a new mutable HashMap on every call, so a caller can change its own map without affecting any
 * other caller.
 */
package pl.sellero.sfa.system;

import java.util.HashMap;

public class TimeStampNameChecker 
{
    /**
     * Column names follow each table's own column prefix rather than the table name; for example,
     * KLI_DEC maps to KLDE_TIMESTAMP and KLI_SLO maps to KLS_TIMESTAMP.
     */
    private class TimeStampName
    {
    	public static final String KLIENT_TIMESTAMP = "KLI_TIMESTAMP"; 
    	public static final String KLI_SLO_TIMESTAMP = "KLS_TIMESTAMP"; 
    	public static final String KLI_DEC_TIMESTAMP = "KLDE_TIMESTAMP"; 
    	public static final String KLI_TXT_TIMESTAMP = "KLT_TIMESTAMP"; 
    	public static final String KLI_DATA_TIMESTAMP = "KLD_TIMESTAMP"; 
    	public static final String KLI_NUM_TIMESTAMP = "KLN_TIMESTAMP"; 
    	public static final String X_REP_TIMESTAMP = "XR_TIMESTAMP"; 
    }
    
    /**
     * These are the keys of the returned map; get returns null for a table not listed here.
     */
    private class TableNameKey
    {
    	public static final String KLIENT_TABLE_NAME = "KLIENT"; 
    	public static final String KLI_SLO_TABLE_NAME = "KLI_SLO"; 
    	public static final String KLI_DEC_TABLE_NAME = "KLI_DEC"; 
    	public static final String KLI_TXT_TABLE_NAME = "KLI_TXT"; 
    	public static final String KLI_DATA_TABLE_NAME = "KLI_DATA"; 
    	public static final String KLI_NUM_TABLE_NAME = "KLI_NUM"; 
    	public static final String X_REP_TABLE_NAME = "X_REP"; 	
    }
    
    /**
     * Static, so no instance is needed, but all seven entries are rebuilt on every call.
     */
    public static HashMap<String, String> getTimeStampNameByTableNameHashMap()
    {
    	HashMap<String, String> timeStampNameByTableNameHashMap = new HashMap<String, String>();

    	timeStampNameByTableNameHashMap.put(TableNameKey.KLIENT_TABLE_NAME, TimeStampName.KLIENT_TIMESTAMP);
    	timeStampNameByTableNameHashMap.put(TableNameKey.KLI_SLO_TABLE_NAME, TimeStampName.KLI_SLO_TIMESTAMP);
    	timeStampNameByTableNameHashMap.put(TableNameKey.KLI_DEC_TABLE_NAME, TimeStampName.KLI_DEC_TIMESTAMP);
    	timeStampNameByTableNameHashMap.put(TableNameKey.KLI_TXT_TABLE_NAME, TimeStampName.KLI_TXT_TIMESTAMP);
    	timeStampNameByTableNameHashMap.put(TableNameKey.KLI_DATA_TABLE_NAME, TimeStampName.KLI_DATA_TIMESTAMP);
    	timeStampNameByTableNameHashMap.put(TableNameKey.KLI_NUM_TABLE_NAME, TimeStampName.KLI_NUM_TIMESTAMP);
    	timeStampNameByTableNameHashMap.put(TableNameKey.X_REP_TABLE_NAME, TimeStampName.X_REP_TIMESTAMP);
    	
    	return timeStampNameByTableNameHashMap;
    }
}
