/*
 * Reads configuration entries by name for the current rep, preferring a rep-specific row in
 * USER_REGISTRY, then SYS_REGISTRY, then the caller's default. Each resolved value is cached in
 * memory with a note of which table supplied it, so later lookups for the same name skip the
 * database until refreshRegValueFromDb or a new instance reloads it. Integer and boolean getters
 * parse the cached string. A lazily created singleton holds the cache, and clean() discards it so
 * the next getInstance() starts empty. The class also expands order number patterns from
 * $-separated tokens using rep data, the current date and the ZAKRES table.
 */
package pl.sellero.sfa.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SysRegistry;
import pl.sellero.sfa.common.utils.RxUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SysRegistryUtils implements SysRegistry
{
   public static final String TAG = SysRegistryUtils.class.getSimpleName();

   /**
    * Values returned by getEntrySource; the last two also record which table supplied a cached
    * entry.
    */
   public static final int    NOT_IN_REGISTRY        = 0;
   public static final int    USER_REGISTRY          = 1;
   public static final int    SYS_REGISTRY           = 2;
   private static      SysRegistryUtils instance = null;

   /**
    * Read once when the instance is built and used by decodeOrderNumber; getMaxDayCursor reads
    * rep_id afresh on every query instead.
    */
   private final String                  userId                      = SFARuntime.getInstance().getSfaPersistence().getString( "rep_id", "" );
   /**
    * Entry name to resolved value. An entry present here, even with a null value, is returned by
    * getStringRegistryValue without touching the database.
    */
   private       HashMap<String, String> stringRegistry              = new HashMap<>();
   /**
    * Entry name to USER_REGISTRY or SYS_REGISTRY; a lookup that falls back to the default adds no
    * record here.
    */
   private       HashMap<String, Integer> stringRegistrySource           = new HashMap<>();
   /**
    * Plain in-memory flags with setters and getters; they reset only when clean() drops the
    * instance.
    */
   private boolean activateQuickDPCFDialog = false;
   private boolean activateMessagesScreen = false;
   /**
    * Empty means not loaded yet; decodeOrderNumber fills this and userLogin from REP on first use.
    */
   private String    userExid                    = "";
   private String    userLogin                   = "";

   private SysRegistryUtils()
   {
   }

   /**
    * Synchronized so concurrent first calls build only one instance.
    */
   public static synchronized SysRegistryUtils getInstance()
   {
      if( instance == null )
      {
         instance = new SysRegistryUtils();
      }
      return instance;
   }

   /**
    * The next getInstance() builds a new instance, emptying both caches and re-reading rep_id.
    */
   public static synchronized void clean()
   {
      instance = null;
   }

   /**
    * True only when the value parses to exactly 1; defValue is passed through as the integer
    * default.
    */
   public boolean getBooleanRegistryValue( String entryName, int defValue )
   {
      return getRegistryValue( entryName, defValue ) == 1;
   }

   /**
    * A cached non-null value is parsed directly; otherwise the entry is loaded with defValue as
    * fallback. Any exception, including a value that is not an integer, is logged and defValue
    * returned, so a cached non-numeric value makes every call return the default.
    */
   @Override
   public int getRegistryValue( @NonNull String entryName, int defValue )
   {
      try
      {
         final String val = stringRegistry.get( entryName );
         if( stringRegistry.containsKey( entryName ) && val != null )
         {
            return Integer.parseInt( val );
         }
         final String refVal = updateStringRegistryValue( entryName, String.valueOf( defValue ) );
         return Integer.parseInt( refVal );
      }
      catch( Exception e )
      {
         Bpower2Logs.Companion.e( TAG, e.getMessage() );
         return defValue;
      }
   }

   /**
    * Same lookup against the given database, but with no catch: a non-integer value or a failed
    * USER_REGISTRY query throws to the caller.
    */
   @Override
   public int getRegistryValue( @NotNull SQLiteDatabase database, @NotNull String entryName, int defValue )
   {
      final String val = stringRegistry.get( entryName );
      if( stringRegistry.containsKey( entryName ) && val != null )
      {
         return Integer.parseInt( val );
      }
      if( Integer.valueOf( defValue ) != null )
      {
         final String refVal = updateStringRegistryValue( database, entryName, String.valueOf( defValue ) );
         return Integer.parseInt( refVal );
      }
      else
      {
         final String refVal = updateStringRegistryValue( database, entryName, String.valueOf( 0 ) );
         return Integer.parseInt( refVal );
      }
   }

   /**
    * Wraps the integer lookup in a Single with the schedulers from RxUtils.applySingleSchedulers;
    * fromCallable defers the database read until the Single is subscribed.
    */
   @NotNull
   @Override
   public Single<Integer> getRegistryValueSingle( @NotNull String entryName, int defValue )
   {
      return Single.fromCallable( () -> getRegistryValue( entryName, defValue ) )
              .compose( RxUtils.applySingleSchedulers() );
   }

   /**
    * Returns the cached entry even when it is null; only a missing key triggers a database load
    * with defValue as fallback.
    */
   @NonNull
   @Override
   public String getStringRegistryValue( @NonNull String entryName, @NonNull String defValue )
   {
      if( stringRegistry.containsKey( entryName ) )
      {
         return stringRegistry.get( entryName );
      }
      return updateStringRegistryValue( entryName, defValue );
   }

   /**
    * Same as above, but a missing key is loaded from the given database.
    */
   @NotNull
   @Override
   public String getStringRegistryValue( @NotNull SQLiteDatabase database, @NotNull String entryName, @NotNull String defValue )
   {
      if( stringRegistry.containsKey( entryName ) )
      {
         return stringRegistry.get( entryName );
      }
      return updateStringRegistryValue( database, entryName, defValue );
   }

   public void setQuickDPCFDialogActivation( boolean activation )
   {
      activateQuickDPCFDialog = activation;
   }

   public void setActivateMessagesScreen( boolean activation )
   {
      activateMessagesScreen = activation;
   }

   public boolean getQuickDPCFDialogActivation()
   {
      return activateQuickDPCFDialog;
   }

   public boolean getActivateMessagesScreen()
   {
      return activateMessagesScreen;
   }

   /**
    * Bypasses the cache check and re-reads the entry, replacing the cached value and its source.
    */
   public void refreshRegValueFromDb( String entryName, String defValue )
   {
      updateStringRegistryValue( entryName, defValue );
   }

   /**
    * Order is USER_REGISTRY for the current rep, then SYS_REGISTRY, then defValue, and the result
    * is cached. If the first query throws, SYS_REGISTRY is not consulted, nothing is cached and
    * defValue is returned.
    */
   public String updateStringRegistryValue( String entryName, String defValue )
   {
      String value = null;
      boolean updateFromRegistr = false;
      // The same database handle serves both the USER_REGISTRY and SYS_REGISTRY queries.
      SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
      try( Cursor maxDaySysRegRepCursor = getMaxDayCursor( entryName, db ) )
      {
         if( maxDaySysRegRepCursor.moveToFirst() )
         {
            try
            {
               value = maxDaySysRegRepCursor.getString( 0 );
               stringRegistrySource.put( entryName, USER_REGISTRY );
               Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), entryName + " from db " + value );
            }
            catch( Exception e )
            {
               // A failure reading the column is treated like a missing row and sends the lookup
               // on to SYS_REGISTRY.
               updateFromRegistr = true;
               Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), "No value in USER_REGISTRY for " + entryName + " checking SYS_REGISTRY" );
            }

         }
         else
         {
            updateFromRegistr = true;
            Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), "No value in USER_REGISTRY for " + entryName + " checking SYS_REGISTRY" );
         }
      }
      catch( Exception e )
      {
         Bpower2Logs.Companion.e( SysRegistryUtils.class.getSimpleName(), e.getMessage() );
         return defValue;
      }

      if( updateFromRegistr )
      {
         // check global registry
         try( Cursor maxDaySysRegGlobalCursor = getMaxDayGlobalCursor( entryName, db ) )
         {
            if( maxDaySysRegGlobalCursor.moveToFirst() )
            {
               try
               {
                  value = maxDaySysRegGlobalCursor.getString( 0 );
                  stringRegistrySource.put( entryName, SYS_REGISTRY );
                  Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), entryName + " from db " + value );
               }
               catch( Exception e )
               {
                  Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), "No " + entryName + " in registry Setting default value = " + defValue );
                  value = defValue;
               }
            }
            else
            {
               Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), "No " + entryName + " in registry Setting default value = " + defValue );
               value = defValue;
            }
         }
      }
      // Caches whatever was resolved, defValue included, so later calls for this name return it
      // without querying even if a row is added to either table afterwards.
      stringRegistry.put( entryName, value );
      return value;
   }

   /**
    * Same resolution order against the given database, but without the outer catch: a failed
    * USER_REGISTRY query throws instead of returning defValue.
    */
   public String updateStringRegistryValue( SQLiteDatabase database, String entryName, String defValue )
   {
      String value = null;
      boolean updateFromRegistr = false;
      try( Cursor maxDaySysRegRepCursor = getMaxDayCursor( entryName, database ) )
      {
         if( maxDaySysRegRepCursor.moveToFirst() )
         {
            try
            {
               value = maxDaySysRegRepCursor.getString( 0 );
               stringRegistrySource.put( entryName, USER_REGISTRY );
               Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), entryName + " from db " + value );
            }
            catch( Exception e )
            {
               updateFromRegistr = true;
               Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), "No value in USER_REGISTRY for " + entryName + " checking SYS_REGISTRY" );
            }

         }
         else
         {
            updateFromRegistr = true;
            Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), "No value in USER_REGISTRY for " + entryName + " checking SYS_REGISTRY" );
         }
      }

      if( updateFromRegistr )
      {
         // check global registry
         try( Cursor maxDaySysRegGlobalCursor = getMaxDayGlobalCursor( entryName, database ) )
         {
            if( maxDaySysRegGlobalCursor.moveToFirst() )
            {
               try
               {
                  value = maxDaySysRegGlobalCursor.getString( 0 );
                  stringRegistrySource.put( entryName, SYS_REGISTRY );
                  Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), entryName + " from db " + value );
               }
               catch( Exception e )
               {
                  Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), "No " + entryName + " in registry Setting default value = " + defValue );
                  value = defValue;
               }
            }
            else
            {
               Bpower2Logs.Companion.i( SysRegistryUtils.class.getSimpleName(), "No " + entryName + " in registry Setting default value = " + defValue );
               value = defValue;
            }
         }
      }
      stringRegistry.put( entryName, value );
      return value;
   }

   /**
    * Matches on entry name only; when several rows match, moveToFirst takes whichever row SQLite
    * returns first.
    */
   private Cursor getMaxDayGlobalCursor( String entryName, SQLiteDatabase db )
   {
      return db.rawQuery( "select RES_ENTRY_VALUE " +
                          "from SYS_REGISTRY " +
                          "where RES_ENTRY_NAME = ?", new String[] { entryName } );
   }

   /**
    * Uses rep_id from persistence at query time, so after the rep changes it can differ from the
    * userId captured at construction.
    */
   private Cursor getMaxDayCursor( String entryName, SQLiteDatabase db )
   {
      return db.rawQuery( "select REU_ENTRY_VALUE from USER_REGISTRY " +
                          "where REU_ENTRY_NAME = ? " +
                          "and REU_ID_REP = ?", new String[] { entryName, SFARuntime.getInstance().getSfaPersistence().getString( "rep_id", "" ) } );
   }

   /**
    * NOT_IN_REGISTRY covers names never loaded and names that resolved to the default.
    */
   public int getEntrySource( String entryKey )
   {
      if( stringRegistrySource == null || stringRegistrySource.get( entryKey ) == null )
      {
         return NOT_IN_REGISTRY;
      }

      return stringRegistrySource.get( entryKey );
   }

   /**
    * Splits the pattern on '$', replaces known tokens, keeps unknown ones as literal text, then
    * joins the parts without separators. result[0] is the number and result[1] the table from the
    * counter token. result[2] is "0" when ZAKRES has a row for that table and rep, or "1" when
    * not. Without a counter token, result[1] and result[2] stay null.
    */
   public String[] decodeOrderNumber( String orderPattern )
   {
      String[] result = new String[3];
      SimpleDateFormat currformat = new SimpleDateFormat();
      Date currentDate = Calendar.getInstance().getTime();
      String[] zakSplit = orderPattern.split( "\\$" );
      for( int f = 0; f < zakSplit.length; f++ )
      {
         if( zakSplit[f].equals( "RepID" ) )
         {
            zakSplit[f] = userId;
         }
         else if( zakSplit[f].equals( "RepEXID" ) )
         {
            String reExid = userExid;
            // An empty REP_EXID is stored as empty too, so it is queried again on each call.
            if( reExid.equals( "" ) )
            {
               String userExIdQuery = "select REP_EXID from REP where REP_ID = " + userId;
               Cursor userExidCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery( userExIdQuery, null );
               userExidCursor.moveToFirst();
               String exId = userExidCursor.isNull( 0 ) ? "" : userExidCursor.getString( 0 );
               this.userExid = reExid = exId;
               userExidCursor.close();
            }
            zakSplit[f] = reExid;
         }
         else if( zakSplit[f].equals( "RepLogin" ) )
         {
            String reExid = userLogin;
            if( reExid.equals( "" ) )
            {
               String userExIdQuery = "select REP_LOGIN from REP where REP_ID = " + userId;
               Cursor userExidCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery( userExIdQuery, null );
               userExidCursor.moveToFirst();
               String exId = userExidCursor.getString( 0 );
               this.userLogin = reExid = exId;
               userExidCursor.close();
            }
            zakSplit[f] = reExid;
         }
         else if( zakSplit[f].equals( "RR" ) )
         {
            // RR, RRRR, MM and DD give the two-digit year, four-digit year, month and day of the
            // current date, formatted in the default locale.
            SimpleDateFormat yyFormat = new SimpleDateFormat( "yy" );
            zakSplit[f] = yyFormat.format( currentDate );
         }
         else if( zakSplit[f].equals( "RRRR" ) )
         {
            SimpleDateFormat yyyyFormat = new SimpleDateFormat( "yyyy" );
            zakSplit[f] = yyyyFormat.format( currentDate );
         }
         else if( zakSplit[f].equals( "MM" ) )
         {
            SimpleDateFormat mmFormat = new SimpleDateFormat( "MM" );
            zakSplit[f] = mmFormat.format( currentDate );
         }
         else if( zakSplit[f].equals( "DD" ) )
         {
            SimpleDateFormat ddFormat = new SimpleDateFormat( "dd" );
            zakSplit[f] = ddFormat.format( currentDate );
         }
         else if( zakSplit[f].startsWith( "N" ) )
         {
            // A counter token such as "NNNN=12" takes the digit width from the text before '=' (4)
            // and the ZAKRES table from the number after it (12). A token starting with N but
            // without '=' makes nSplit[1] throw. With several counter tokens, the last one sets
            // result[1] and result[2].
            String[] nSplit = zakSplit[f].split( "\\=" );
            int decim = nSplit[0].length();
            int tabel = Integer.parseInt( nSplit[1] );
            result[1] = tabel + "";
            // odczytanie minimum z tabeli zakres
            String zakQuery = "select ZAK_MIN from ZAKRES where ZAK_TABELA = " + tabel + " and ZAK_ID_REP = " + userId;
            Cursor zakresCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery( zakQuery, null );
            if( zakresCursor.getCount() > 0 )
            {
               // sa rekordy w tabeli zakres ze wskazanym repId
               zakresCursor.moveToFirst();
               int zakMin = zakresCursor.getInt( 0 );
               result[2] = "0";
               // The next number is ZAK_MIN + 1, fitted to the width: with width 4, ZAK_MIN 41
               // gives "0042" and ZAK_MIN 123456 gives "3457".
               zakMin++;
               String minValue = zakMin + "";
               int minLength = minValue.length();
               if( minLength > decim )
               {
                  // wartosc jest dluzsza, wiec biore tylko ostatnie decim cyfr
                  zakSplit[f] = minValue.substring( minLength - decim, minLength );
               }
               else if( minLength < decim )
               {
                  int uzap = decim - minLength;
                  zakSplit[f] = "";
                  for( int z = 0; z < uzap; z++ )
                  {
                     zakSplit[f] += "0"; // dodaje tyle zer z przodu ile mi brakuje do ilosci dec
                  }
                  zakSplit[f] += minValue;
               }
               else
               {
                  zakSplit[f] = minValue;
               }
            }
            else
            {
               // brak rekordow w tabeli zakres dla repId
               result[2] = "1";
            }
            zakresCursor.close();
         }
      }
      // Joins all parts: pattern "A$NNN=7" with ZAK_MIN 9 becomes "A010".
      result[0] = "";
      for( String aZakSplit : zakSplit )
      {
         result[0] += aZakSplit;
      }
      return result;
   }
}
