/*
 * Keeps the stored cloud token usable. It asks the server how long the session lasts and, if the
 * check fails or too little time remains, logs in again and saves the new token. The listener gets
 * one final result type either way.
 */
package pl.sellero.sfa.api;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.api.checkSession.function.ApiCheckSession;
import pl.sellero.sfa.api.checkSession.responseModel.CheckSessionResponse;
import pl.sellero.sfa.api.login.function.ApiLogin;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class TokenTools {
    private static final String TAG = TokenTools.class.getSimpleName();
    private static final String MINUTES_FORMAT = "mm:ss";
    private Context context;

    public TokenTools(Context context) {
        this.context = context;
    }

    public void checkValidityToken(TokenToolsFinishListener listener) {
        String token = SFARuntime.getInstance().getSfaPersistence().getString("token", "");
        // Any non-OK check, whether failed or failure, falls back to a fresh login instead of
        // reporting the error.
        ApiCheckSession.getCheckToken(context, token, (type, response) -> {
            if (type.equals(ResponseResultType.RESULT_OK)) {
                if (isTokenValid(response)) {
                    listener.finishResponse(ResponseResultType.RESULT_OK);
                } else {
                    startApiLogin(listener);
                }
            } else {
                startApiLogin(listener);
            }
        });
    }

    private void startApiLogin(TokenToolsFinishListener listener) {
        ApiLogin.postLogin(context, (type, response) -> {
            if (type.equals(ResponseResultType.RESULT_OK)) {
                // Only a successful login overwrites the token. The listener still receives the
                // login's own type, so a failed login shows up as RESULT_FAILED or RESULT_FAILURE.
                SFARuntime.getInstance().getSfaPersistence().setString("token", response.getCloudToken());
            }
            listener.finishResponse(type);
        });
    }

    /**
     * Both strings are parsed as mm:ss onto the same base date, so the difference of their millis
     * is a duration. For example, forMinutes "05:30" against "01:00" gives 330000 - 60000 = 270000
     * > 0, so the token is valid; equal values count as invalid.
     */
    private Boolean isTokenValid(CheckSessionResponse response) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(MINUTES_FORMAT);
        long time = 0, minimally = 0;
        Date date = null, minimallyDate = null;
        try {
            date = dateFormat.parse(response.getForMinutes());
            minimallyDate = dateFormat.parse(ApiKeys.MIN_TOKEN_VALIDITY_TIME);
        } catch (ParseException e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
            return false;
        }
        time = date.getTime();
        minimally = minimallyDate.getTime();
        return time - minimally > 0;
    }
}
