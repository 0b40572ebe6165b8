package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Klasa obsługująca ewidencję wizyt u klientów.
 *
 */
public class CustomerVisit {

    private static final String TAG = CustomerVisit.class.getSimpleName();

    /**
     * stala oznaczajaca blad ogolny
     */
    public static final int RESULT_ERROR = -1;

    /**
     * stála oznaczająca brak możliwości dodania danych bo został osiagniety limit
     */
    public static final int RESULT_LIMIT_ERROR = RESULT_ERROR - 1;

    /**
     * stala oznaczająca, że nie został zapisany do pliku
     */
    public static final int RESULT_NOT_SAVE = RESULT_ERROR - 2;

    /**
     * stala oznaczajaca poprawne wykonanie operacji
     */
    public static final int RESULT_OK = 0;

    /**
     * Nazwa tabeli z wizytami
     */
    public static final String WIZYTA_TABLE_NAME = "WIZYTA";

    /**
     * Id rangi ze slownika.
     */
    public static final String WIZYTA_TABLE_RANGE_ID = "3";

    /**
     * Id wizyty
     */
    private int visitId = 0;

    /**
     * czy uzytkownik zaczął wizyte
     */
    private boolean isStartByUser = false;

    /**
     * ID klienta
     */
    private int customerId;

    /**
     * ID handlowca
     */
    private int merchantId = 0;

    /*
     * Czas ogladania formularza w sekundach
     */
    private int formActivityTime = 0;

    /*
     * Czas ktory ostatnio wywolano formActivityStart
     */
    private long formActivityStart = 0;

    /**
     * Konstruktor
     *
     * @param customer id customera którego dotyczy wizyta
     * @param merchant id handlowca którego dotyczy wizyta
     * @param today data dzisiejsza
     */
    public CustomerVisit( int customer, int merchant, Date today ) {
        customerId = customer;
        merchantId = merchant;
        // Field initializers run before the constructor body, so this assignment replaces the new
        // Date() default of visitDay.
        visitDay = today;
        refreshVisitId();
    }

    /*
     * Data dnia w którym wykonywana jest wizyta (ustawiana w konstruktorach).
     */
    private Date visitDay = new Date();

    /**
     * * Konstruktor ustawia automatycznie używając bieżącego czasu
     *
     * @param customer ID klienta
     */
    public CustomerVisit( int customer ) {
        this( customer, new Date() );
    }

    /**
     * * Konstruktor
     *
     * @param customer ID klienta
     * @param today Data dzisiejsza
     */
    public CustomerVisit( int customer, Date today ) {
        this( customer, 0, today );
    }

    /**
     * * Konstruktor
     *
     ** @param customer ID klienta
     ** @param merchant ID przedstawiciela
     */
    public CustomerVisit( int customer, int merchant ) {
        this( customer, merchant, new Date() );
    }

    /**
     * Pobiera id wizyty z bazy danych na podstawie podanych w obiekcie parametrów
     * vizyty (dzien, klient, przedstawiciel), id zapisywane jest do zmiennej obiektu.
     */
    public void refreshVisitId() {
        if ( SFARuntime.getInstance().getSfaPersistence().isKosMode() ) {
            refreshKosVisitId();
            return;
        }

        // This format matches what SQLite date() returns (YYYY-MM-DD), so the text comparison
        // against d works whatever time WIZ_DZIEN holds.
        String dayFormatted = new SimpleDateFormat( "yyyy-MM-dd" ).format( visitDay );
        String repId = SFARuntime.getInstance().getSfaPersistence().getString( "rep_id", "" );
        String[] params;
        String sql;
        // A merchantId of 0 means any merchant. Otherwise the visit must also match WIZ_NUM1,
        // which holds the merchant id when visit_mode is 1.
        if ( merchantId == 0 ) {
            params = new String[] { repId, String.valueOf( customerId ), dayFormatted };
            sql = "select *, date(WIZ_DZIEN) as d from " + WIZYTA_TABLE_NAME
                  + " where WIZ_ID_REP = ? and WIZ_ID_KLIENT = ? and d = ?";
        } else {
            params = new String[] { repId, String.valueOf( customerId ), dayFormatted, String.valueOf( merchantId ) };
            sql = "select *, date(WIZ_DZIEN) as d from " + WIZYTA_TABLE_NAME
                  + " where WIZ_ID_REP = ? and WIZ_ID_KLIENT = ? and d = ?" + " and WIZ_NUM1 = ?";
        }
        Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery( sql, params );

        // When no row matches, visitId keeps its previous value; it is not reset to 0. Callers
        // that test visitId == 0 rely on it starting at 0.
        if ( cur.moveToFirst() ) {
            visitId = cur.getInt( cur.getColumnIndex( "WIZ_ID" ) );
            Bpower2Logs.Companion.i(TAG, "visit exists for current day with ID:" + visitId );
        } else {
            Bpower2Logs.Companion.i(TAG, "visit NOT exists for current day" );
        }

        cur.close();
    }

    private void refreshKosVisitId() {
        String repId = SFARuntime.getInstance().getSfaPersistence().getRepId( true );
        String[] params = new String[] { repId, String.valueOf( customerId ) };

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        // KOS lookup ignores the visit day and takes the customer's most recent visit. It returns
        // the linked XW_ID_WIZYTA, not WIZ_ID.
        String sql = "select XW_ID_WIZYTA from " + WIZYTA_TABLE_NAME + " join X_WIZYTA on XW_NUM16 = WIZ_ID"
                     + " where WIZ_ID_REP = ? and WIZ_ID_KLIENT = ?" + " order by WIZ_DZIEN desc limit 1";

        Cursor cur = db.rawQuery( sql, params );

        // Szukamy wizyty w tabeli X_WIZYTA (gdy ta wizyta została dodana z KOSA)
        if ( cur.moveToFirst() ) {
            visitId = cur.getInt( 0 );
        }

        Bpower2Logs.Companion.i(TAG, "refreshKosVisitId visitId from rep " + visitId);
        cur.close();

        // Jeżeli nie znaleźliśmy wizyty w X_WIZYTA, szukamy wizyt w tabeli WIZYTA
        if ( visitId == 0 ) {

            // Szukamy wizyt na tym samym rep_id, jeżeli tam nie ma, szukamy na orygianlnym rep_id (bez KOSA)
            boolean foundAnyClient = checkIfFoundCustomerOnSpecifiedRepId( repId, params, db );

            if ( !foundAnyClient ) {

                String repIdWithoutKos = SFARuntime.getInstance().getSfaPersistence().getRepId( false );
                params = new String[] { repIdWithoutKos, String.valueOf( customerId ) };

                String sqlWithoutKos =
                    "select WIZ_ID from " + WIZYTA_TABLE_NAME + " where WIZ_ID_REP = ? and WIZ_ID_KLIENT = ?" + " order by WIZ_DZIEN desc limit 1";

                cur = db.rawQuery( sqlWithoutKos, params );

                if ( cur.moveToFirst() ) {
                    visitId = cur.getInt( 0 );
                }

                cur.close();
                Bpower2Logs.Companion.i(TAG, "refreshKosVisitId visitId from KOS " + visitId);
            }
        }
    }

    /**
     * Reports only whether a row exists. The WIZ_ID it finds is not used.
     */
    private boolean checkIfFoundCustomerOnSpecifiedRepId( String repId, String[] params, SQLiteDatabase db ) {

        boolean foundAnyClient = false;

        String sql =
            "select WIZ_ID from " + WIZYTA_TABLE_NAME + " where WIZ_ID_REP = ? and WIZ_ID_KLIENT = ?" + " order by WIZ_DZIEN desc limit 1";

        final Cursor cursor = db.rawQuery( sql, params );
        foundAnyClient = cursor.moveToFirst();
        cursor.close();

        return foundAnyClient;
    }

    /**
     * ID wizyty u klienta
     *
     * @return pobiera id wizyty
     */
    public int getVisitId() {
        return visitId;
    }

    /**
     * ID czy użytkownik rozpoczął wizytę
     *
     * @return boolean true jeśli użytkownik rozpoczął wizytę, false wp.p.
     */
    public boolean isStartByUser() {
        return isStartByUser;
    }

    /**
     * Dodaje wizytę przedstawiciela. <br>
     * Odpowiedź jest typu int
     *
     ** @param when obiekt zawierający datę rozpoczęcia wizyty
     ** @return jeśli wizyta została dodana zwraca 0, dla błędu <br>
     * -1 - ogolny błąd, <br>
     * -2 - rekord nie został dodany, bo <br>
     * osiagniety został limit.
     */
    public int addVisit( Date when ) {
        // If a visit already exists for this customer, nothing is inserted and the method returns
        // 0.
        refreshVisitId();
        int status = 0;
        if ( visitId == 0 ) // jesli nie ma jeszcze wizyty, to dodajemy nowa
        {
            Cursor cur = null;
            boolean inRange;
            try {
                // Exactly one active category 55 dictionary entry named WIZYTA must exist, and its
                // slo_num1 must equal WIZYTA_TABLE_RANGE_ID. Otherwise no id range applies and the
                // method returns -2. Any exception, including a null slo_num1, gives -1.
                cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                      .rawQuery( "select slo_num1 from slownik where slo_id_kateg = 55 AND " + "slo_aktyw = 1 AND slo_nazwa LIKE ?",
                                 new String[] { WIZYTA_TABLE_NAME } );

                // sprawdzamy czy jestesmy w zakresie
                if ( cur.getCount() != 1 ) {
                    return -2;
                }
                cur.moveToFirst();
                inRange = cur.getString( 0 ).equals( WIZYTA_TABLE_RANGE_ID );
            }
            catch ( Exception e ) {
                return -1;
            }
            finally {
                if ( cur != null ) {
                    cur.close();
                }
            }

            if ( !inRange ) {
                return -2;
            }

            String repId = SFARuntime.getInstance().getSfaPersistence().getString( "rep_id", "" );

            // ZAK_MIN holds the last visit id handed out, so the new id is ZAK_MIN + 1 and must
            // not exceed ZAK_MAX. For example, min 100 and max 200 give visit id 101, and ZAKRES
            // is rewritten with ZAK_MIN 101. When min already equals max, the method returns -2.
            String query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + repId + " and ZAK_TABELA = "
                           + WIZYTA_TABLE_RANGE_ID;
            Hashtable rs = SFARuntime.getInstance().getSfaDb().selectRowQuery( query, null );

            int tem;
            int zakMax;
            try {
                tem = (Integer.parseInt( (String) rs.get( "zak_min" ) )) + 1;
                zakMax = Integer.parseInt( (String) rs.get( "zak_max" ) );
            }
            catch ( Exception e ) {
                return RESULT_ERROR;
            }

            if ( tem <= zakMax ) {

                SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
                // The visit, the ZAKRES counter, both scn_upload rows and the X_WIZYTA link share
                // one transaction. It is marked successful only when every step succeeded;
                // otherwise endTransaction rolls all of them back, so the id range never advances
                // without a visit row.
                db.beginTransaction();

                DatabaseUtils.InsertHelper zakresInserter = new DatabaseUtils.InsertHelper( db, "ZAKRES" );
                DatabaseUtils.InsertHelper visitInserter = new DatabaseUtils.InsertHelper( db, WIZYTA_TABLE_NAME );
                DatabaseUtils.InsertHelper scnUploadInserter = new DatabaseUtils.InsertHelper( db, "scn_upload" );
                DatabaseUtils.InsertHelper kliDataInserter = new DatabaseUtils.InsertHelper( db, "KLI_DATA" );

                ContentValues v1 = new ContentValues();
                v1.put( "ZAK_TABELA", (String) rs.get( "zak_tabela" ) );
                v1.put( "ZAK_ID_REP", repId );
                v1.put( "ZAK_MIN", String.valueOf( tem ) );
                v1.put( "ZAK_MAX", (String) rs.get( "zak_max" ) );

                try {
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
                    SimpleDateFormat stf = new SimpleDateFormat( "HH:mm:ss" );

                    int visitMode = SysRegistryUtils.getInstance().getRegistryValue( "visit_mode", 0 );
                    int num1Value;
                    // With visit_mode 1, WIZ_NUM1 stores the merchant id, which is the column
                    // refreshVisitId filters on when merchantId is not 0. Otherwise it stores the
                    // rep's KONFIGURACJA_REP row count, or 0 when the count is missing.
                    if ( visitMode == 1 ) {

                        // num1 = id handlowca
                        num1Value = merchantId;
                    } else {
                        // num1 = liczba wpisow KONFIGURACJA_REP przedstawiciela
                        String queryCnt = "SELECT COUNT(*) as c FROM KONFIGURACJA_REP WHERE KR_ID_REP = " + repId;
                        Hashtable rs2 = SFARuntime.getInstance().getSfaDb().selectRowQuery( queryCnt, null );

                        num1Value = 0;

                        if ( rs2.get( "c" ) != null ) {
                            num1Value = Integer.parseInt( (String) rs2.get( "c" ) );
                        }
                    }

                    ContentValues v = new ContentValues();
                    v.put( "WIZ_ID", tem );
                    v.put( "WIZ_ID_REP", repId );
                    v.put( "WIZ_ID_KLIENT", customerId );
                    v.put( "WIZ_NUM1", num1Value );
                    v.put( "WIZ_NUM2", 0 );
                    v.put( "WIZ_DZIEN", sdf.format( when ) );
                    v.put( "WIZ_GODZ", stf.format( when ) );
                    v.put( "WIZ_CZAS_SEK", formActivityTime );
                    v.put( "WIZ_ZAKONCZONA", 0 );
                    v.put( "WIZ_LICZNIK_KM", 0 );

                    // InsertHelper.replace returns -1 on failure. Each later step runs only after
                    // the earlier one wrote its row.
                    if ( visitInserter.replace( v ) > -1 ) {
                        if ( zakresInserter.replace( v1 ) > -1 ) {
                            // dodajemy rekord wizyty do scn_upload
                            String ddata = SFARuntime.getInstance().getSfaDb()
                                           .selectRowQueryAsString( "select * from " + WIZYTA_TABLE_NAME + " where WIZ_ID = "
                                                                    + (tem) );

                            ContentValues vt = new ContentValues();
                            vt.put( "table_name", WIZYTA_TABLE_NAME );
                            vt.put( "fields", ddata );
                            vt.put( "type", "upload_insert" );
                            vt.put( "is_main_table", "1" );

                            if ( scnUploadInserter.replace( vt ) > -1 ) {

                                // dodajemy rekord zakresu do scn_upload
                                ddata = SFARuntime.getInstance().getSfaDb()
                                        .selectRowQueryAsString( "select * from ZAKRES where ZAK_ID_REP = " + repId
                                                                 + " and ZAK_TABELA = " + WIZYTA_TABLE_RANGE_ID );

                                vt = new ContentValues();
                                vt.put( "table_name", "ZAKRES" );
                                vt.put( "fields", ddata );
                                vt.put( "type", "upload_update" );
                                vt.put( "is_main_table", "0" );

                                if ( scnUploadInserter.replace( vt ) > -1 ) {
                                    Bpower2Logs.Companion.i(TAG, "new visit added with ID:" + (tem));
                                    visitId = tem;

                                    ContentValues xw = new ContentValues();
                                    xw.put( "XW_ID_WIZYTA", visitId );

                                    // In KOS mode, X_WIZYTA also records the latest WIZ_ID under
                                    // getRepId(true) as XW_NUM16. refreshKosVisitId later joins on
                                    // that column to find this visit.
                                    if ( SFARuntime.getInstance().getSfaPersistence().isKosMode() ) {

                                        // Ostatnia wizyta klienta zapisywana jest jako XW_NUM16
                                        String repIdWithoutKos = SFARuntime.getInstance().getSfaPersistence()
                                                                 .getRepId( true );
                                        String[] params = new String[] { repIdWithoutKos, String.valueOf( customerId ) };

                                        SQLiteDatabase db2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

                                        String sql = "select * from " + WIZYTA_TABLE_NAME
                                                     + " where WIZ_ID_REP = ? and WIZ_ID_KLIENT = ?" + " order by WIZ_DZIEN desc limit 1";

                                        Cursor cur2 = db2.rawQuery( sql, params );

                                        if ( cur2.moveToFirst() ) {

                                            int visitIdWithoutKosAppVersion = cur2.getInt(
                                                cur2.getColumnIndex( "WIZ_ID" ) );
                                            xw.put( "XW_NUM16", visitIdWithoutKosAppVersion );
                                        }

                                        cur2.close();
                                    }

                                    // zapisanie powiązania wizyty w tabeli X_WIZYTA
                                    pl.sellero.sfa.data.DatabaseUtils.getInstance().saveToTableWithoutRange( "X_WIZYTA", xw,
                                                                                                              new String[] { "XW_ID_WIZYTA" } );

                                    VisitSynchronization.updateSyncVisitCounter();

                                    db.setTransactionSuccessful();
                                } else {
                                    status = -1;
                                }
                            } else {
                                status = -1;
                            }
                        } else {
                            status = -1;
                        }
                    } else {
                        status = -1;
                    }
                }
                catch ( Exception ex ) {
                    Bpower2Logs.Companion.e(TAG, "insert visit error:" + ex.getMessage());
                    visitId = 0;
                    status = -1;
                }
                finally {
                    visitInserter.close();
                    zakresInserter.close();
                    scnUploadInserter.close();
                    kliDataInserter.close();
                    db.endTransaction();
                }
            } else // jestesmy poza zakresem id
            {
                status = -2;
            }
        }

        return status;
    }

    /**
     * Metoda rozpoczyna wizytę przedstawiciela u klienta
     *
     * @return jeśli uda się rozpocząć wizytę zwraca 0, dla błędu <br>
     * -2 - rekord nie został wstawiony <br>
     * -1 - inny błąd
     */
    public int startVisitByCustomer() {
        Date today = new Date();

        int retVal = 0;
        refreshVisitId();
        // jeśli jeszcze nie istnieje wizyta to ją dodajemy
        if ( visitId == 0 ) {
            // addVisit returns 0 also when a visit already exists. On -1 or -2 the update is
            // skipped and that code is returned.
            retVal = addVisit( today );
            // Reloads the id, because addVisit only sets it after every insert has succeeded.
            refreshVisitId();
        }

        if ( retVal == RESULT_OK ) {
            String repId = SFARuntime.getInstance().getSfaPersistence().getString( "rep_id", "" );

            Hashtable rs = SFARuntime.getInstance().getSfaDb().selectRowQuery( "select * from " + WIZYTA_TABLE_NAME + " where WIZ_ID = " + visitId,
                                                                               null );

            ContentValues v = new ContentValues();
            v.put( "WIZ_ID", visitId );
            v.put( "WIZ_ID_REP", repId );
            v.put( "WIZ_ID_KLIENT", customerId );
            // WIZ_NUM2 counts starts. Only the first start (0) stamps WIZ_CZAS_OD; later starts
            // keep the original time. For example, 0 becomes 1 with a new start time, then 1
            // becomes 2 with the time kept.
            if ( ((String) rs.get( "wiz_num2" )).equals( "0" ) ) {
                v.put( "WIZ_CZAS_OD", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( today ) );
            } else {
                v.put( "WIZ_CZAS_OD", ((String) rs.get( "wiz_czas_od" )) );
            }
            v.put( "WIZ_CZAS_SEK", (String) rs.get( "wiz_czas_sek" ) );
            v.put( "WIZ_ZAKONCZONA", 0 );
            v.put( "WIZ_DZIEN", (String) rs.get( "wiz_dzien" ) );
            v.put( "WIZ_GODZ", (String) rs.get( "wiz_godz" ) );
            v.put( "WIZ_LICZNIK_KM", (String) rs.get( "wiz_licznik_km" ) );
            v.put( "WIZ_NUM1", (String) rs.get( "wiz_num1" ) );
            v.put( "WIZ_NUM2", (Integer.parseInt( (String) rs.get( "wiz_num2" ) )) + 1 );

            int r = pl.sellero.sfa.data.DatabaseUtils.getInstance().updateInTable( visitId, WIZYTA_TABLE_NAME, v, "WIZ_ID" );
            // updateInTable: 1 means updated, -2 means not done, and anything else is treated as
            // an error.
            if ( r == 1 ) { // udana aktualizacja
                retVal = 0;
                isStartByUser = true;
            } else if ( r == -2 ) { // operacja nie
                // udana
                retVal = -2;
            } else { // inny bład
                retVal = -1;
            }
        }

        return retVal;
    }

    /**
     * Metoda kończy wizytę przedstawiciela u klienta.
     *
     * @return jeśli uda się zakończyć wizytę zwraca 0, dla błędu <br>
     * -2 - rekord nie został wstawiony <br>
     * -1 - inny błąd
     */
    public int endVisitByCustomer() {
        // isStartByUser is cleared only when the update succeeded, so a failed end can be retried.
        int retVal = updateVisit( true );
        if ( retVal == RESULT_OK ) {
            isStartByUser = false;
        }

        return retVal;
    }

    /**
     * Metoda aktualizuje wizytę przedstawiciela na podstawie jej współrzędnych <br>
     * (dzień, id przedstawiciela, id klienta)
     *
     * @param setFinish true jeśli ustawiamy czas zakończenia wizyty
     * @return jeśli uda się ją zaktualizować zwraca 0, dla błędu <br>
     * -2 - rekord nie został wstawiony <br>
     * -1 - inny błąd
     */
    private int updateVisit( boolean setFinish ) {
        int retVal = RESULT_ERROR;
        refreshVisitId();
        // Without a known visit id nothing is updated and RESULT_ERROR is returned.
        if ( visitId > 0 ) {
            String repId = SFARuntime.getInstance().getSfaPersistence().getString( "rep_id", "" );

            Hashtable rs = SFARuntime.getInstance().getSfaDb().selectRowQuery( "select * from " + WIZYTA_TABLE_NAME + " where WIZ_ID = " + visitId,
                                                                               null );

            ContentValues v = new ContentValues();
            v.put( "WIZ_ID", visitId );
            v.put( "WIZ_ID_REP", repId );
            v.put( "WIZ_ID_KLIENT", customerId );
            // selectRowQuery yields "" or "NULL" for empty columns. Such values are left out so
            // they are not written back as text.
            if ( !((String) rs.get( "wiz_czas_od" )).equals( "" ) && !((String) rs.get( "wiz_czas_od" )).equals( "NULL" ) ) {
                v.put( "WIZ_CZAS_OD", ((String) rs.get( "wiz_czas_od" )) );
            }

            if ( !((String) rs.get( "wiz_czas_do" )).equals( "" ) && !((String) rs.get( "wiz_czas_do" )).equals( "NULL" ) ) {
                v.put( "WIZ_CZAS_DO", ((String) rs.get( "wiz_czas_do" )) );
            }
            // jesli uzytkownik ręcznie rozpoczął wizytę oraz aktualizacja jest dla
            // zakonczenia wizyty, to dodaj parametr czasu zakonczenia do bazy

            if ( setFinish && isStartByUser && isNullVisitTimeTo( rs ) && isNotNullVisitTimeFor( rs ) ) {

                v.put( "WIZ_CZAS_DO", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() )
                );
            }
            int wiz_czas_sek = formActivityTime;
            // Reset before merging so the same seconds are not added again on the next update. For
            // example, stored 120 plus 30 accumulated gives 150.
            formActivityTime = 0;
            if ( !((String) rs.get( "wiz_czas_sek" )).equals( "" ) ) {
                try {
                    wiz_czas_sek += Integer.parseInt( (String) rs.get( "wiz_czas_sek" ) );
                }
                catch ( Exception e ) {
                }
            }
            v.put( "WIZ_CZAS_SEK", wiz_czas_sek );
            // jesli uzytkownik ręcznie rozpoczął wizyte, to ustaw, ze juz ma ja
            // zakonczona
            if ( isStartByUser && setFinish ) {
                v.put( "WIZ_ZAKONCZONA", 1 );
            } else {
                v.put( "WIZ_ZAKONCZONA", (String) rs.get( "wiz_zakonczona" ) );
            }
            v.put( "WIZ_DZIEN", (String) rs.get( "wiz_dzien" ) );
            v.put( "WIZ_GODZ", (String) rs.get( "wiz_godz" ) );
            v.put( "WIZ_LICZNIK_KM", (String) rs.get( "wiz_licznik_km" ) );
            v.put( "WIZ_NUM1", (String) rs.get( "wiz_num1" ) );
            v.put( "WIZ_NUM2", (String) rs.get( "wiz_num2" ) );

            int r = pl.sellero.sfa.data.DatabaseUtils.getInstance().updateInTable( visitId, WIZYTA_TABLE_NAME, v, "WIZ_ID" );
            if ( r == 1 ) { // udana aktualizacja
                retVal = 0;

            } else if ( r == -2 ) { // operacja nie
                // udana
                retVal = -2;
            } else { // inny bład
                retVal = -1;
            }
        }

        return retVal;
    }

    /**
     * Sprawdza czy koniec wizyty jest nullem
     *
     * @param wizita wizyta {@link Hashtable<String,String>}
     * @return boolean
     */
    private boolean isNullVisitTimeTo( Hashtable<String, String> wizita ) {
        // Empty or "null" in any letter case counts as no end time.
        return wizita.get( "wiz_czas_do" ).equals( "" ) || wizita.get( "wiz_czas_do" ).toLowerCase().equals( "null" );
    }

    /**
     * Sprawdza czy czas początku wizyty nie jest nullem
     *
     * @param wizyta wizyta {@link Hashtable<String,String>}
     * @return boolean
     */
    private boolean isNotNullVisitTimeFor( Hashtable<String, String> wizyta ) {
        // Only a Java null or "null" in any letter case counts as missing; an empty string counts
        // as a start time.
        return wizyta.get( "wiz_czas_od" ) != null && !wizyta.get( "wiz_czas_od" ).toLowerCase().equals( "null" );
    }

    public void formActivityStart() {

        formActivityStart = System.currentTimeMillis();
    }

    public void formActivityEnd() {

        // Counts only when a start was recorded. The start is reset to 0, so a second end call
        // adds nothing.
        if ( formActivityStart > 0 ) {
            // Milliseconds are truncated to whole seconds: 2500 ms adds 2.
            int time = (int) ((System.currentTimeMillis() - formActivityStart) / 1000);

            formActivityTime += time;
            formActivityStart = 0;

            // Saves the accumulated seconds without finishing the visit.
            updateVisit( false );
        }
    }
}
