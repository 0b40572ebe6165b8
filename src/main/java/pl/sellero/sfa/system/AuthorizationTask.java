/*
 * Checks a login against the local database on a background thread and maps the outcome to a
 * result code, delivered to the listener on the main thread. For a matching user it loads the
 * remote and publication names and the last download time, and saves them to persistence. Once a
 * download has happened, it also resolves and saves the rep id and may compact the database. A
 * cloud login request is started as well; it saves the token on success but does not change the
 * returned code.
 */
package pl.sellero.sfa.system;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.api.ResponseResultType;
import pl.sellero.sfa.api.login.function.ApiLogin;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.DatabaseCompactChecker;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class AuthorizationTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = AuthorizationTask.class.getSimpleName();

    /**
     * OK means the user matched and data has been downloaded. FAIL is a wrong login while users
     * exist, and NO_DB means there is no database. DB_ERROR covers an empty user table or a
     * missing remote name, and NO_SYNCH means nothing has been downloaded yet.
     */
    public static final int AT_RESULT_OK = 1;
    public static final int AT_RESULT_FAIL = 2;
    public static final int AT_RESULT_NO_DB = 3;
    public static final int AT_RESULT_DB_ERROR = 4;
    public static final int AT_RESULT_NO_SYNCH = 5;

    private String login = "";
    private String pass = "";

    private AutorizationTaskListener listener;

    private Context context;

    public AuthorizationTask(AutorizationTaskListener listener, Context context, String login, String pass) {
        this.listener = listener;
        this.context = context;
        this.login = login;
        this.pass = pass;
    }

    /**
     * Escapes single quotes for use inside an SQL string literal
     */
    private static String escapeSql(String value) {
        // Doubling a quote keeps it inside the literal, so O'Neil becomes O''Neil. Null stays null
        // and is concatenated as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        if (SFARuntime.getInstance().getSfaDb().isDatabaseExists()) {
            Bpower2Logs.Companion.i(AuthorizationTask.class.getSimpleName(), "check user: " + login);
            String query = "select user_id from scn_user where name='" + escapeSql(login) + "' and password='" + escapeSql(pass) + "'";
            Vector<Class> columnDefinitions = new Vector<>();
            columnDefinitions.add(Integer.class);
            final Hashtable rs = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, columnDefinitions);
            if (rs.size() > 0) {
                columnDefinitions = new Vector<>();
                columnDefinitions.add(String.class);
                columnDefinitions.add(Long.class);
                columnDefinitions.add(String.class);
                // strftime('%s') turns the last download time into epoch seconds as text, which is
                // parsed to a long below.
                query = "select r.name as name, strftime('%s', s.last_download_time) as last_download, p.name as pub_name from scn_remote r " +
                        "left join scn_subscription s on r.remote_id = s.remote_id " +
                        "left join scn_publication p on s.publication_id = p.publication_id " +
                        "where s.user_id = " + Integer.parseInt(String.valueOf(rs.get("user_id")));
                final Hashtable rs2 = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, columnDefinitions);
                String remoteName = rs2.get("name") == null ? null : String.valueOf(rs2.get("name"));
                // String.valueOf turns a missing publication name into the text null, and that
                // text is stored as is.
                String publicationName = String.valueOf(rs2.get("pub_name"));

                // The returned code does not depend on this callback, which only stores the cloud
                // token on RESULT_OK.
                ApiLogin.postLogin(context, ((resultType, authResponse) -> {
                    if (resultType.equals(ResponseResultType.RESULT_OK)) {
                        SFARuntime.getInstance().getSfaPersistence().setString("token", authResponse.getCloudToken());
                    }
                }));

                if (remoteName == null || remoteName.equals("")) {
                    return AT_RESULT_DB_ERROR;
                } else {
                    long lastDownload = Long.parseLong(String.valueOf(rs2.get("last_download")));
                    Bpower2Logs.Companion.i(TAG, "remote name from db:" + remoteName + " last download:" + lastDownload + " publication name:" + publicationName);
                    SFARuntime.getInstance().getSfaPersistence().setString("remote_name", remoteName);
                    SFARuntime.getInstance().getSfaPersistence().setString("publication_name", publicationName);
                    // A last download of zero or less means the device never synchronised, so
                    // NO_SYNCH is returned and no rep id is saved.
                    if (lastDownload > 0) {
                        // The rep is looked up with the login and password saved in persistence,
                        // not the ones passed to this task.
                        query = "select REP_ID as user_id from REP where REP_LOGIN='" + escapeSql(SFARuntime.getInstance().getSfaPersistence().getString("login", "")) + "' and REP_HASLO='" + escapeSql(SFARuntime.getInstance().getSfaPersistence().getString("password", "")) + "'";
                        final Hashtable rs3 = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
                        Bpower2Logs.Companion.i(AuthorizationTask.class.getSimpleName(), "rep id:" + (String) rs3.get("user_id"));
                        SFARuntime.getInstance().getSfaPersistence().setString("rep_id", (String) rs3.get("user_id"));
                        // Compaction needs both the checker's approval and a
                        // database_compact_on_startup registry value of 1.
                        if (DatabaseCompactChecker.isCompactNeeded()) {
                            if (SysRegistryUtils.getInstance().getRegistryValue("database_compact_on_startup", 0) == 1) {
                                SFARuntime.getInstance().getSfaDb().compactDb();
                            }
                        }
                        return AT_RESULT_OK;
                    } else {
                        return AT_RESULT_NO_SYNCH;
                    }
                }
            } else {
                // When no user matches, an empty user table is reported as DB_ERROR rather than as
                // a wrong login.
                if (SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_user", "1") == 0) {
                    return AT_RESULT_DB_ERROR;
                } else {
                    return AT_RESULT_FAIL;
                }
            }
        } else {
            return AT_RESULT_NO_DB;
        }
    }

    @Override
    protected void onPostExecute(Integer i) {
        listener.autorizationResult(i);
    }
}
