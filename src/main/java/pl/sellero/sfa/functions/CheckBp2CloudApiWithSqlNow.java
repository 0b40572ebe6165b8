/*
 * Runs the deferred cloud SQL check, using the arguments saved earlier on the dependency. It acts
 * only when the registry flag is on and the current item's value appears in the bracketed id list.
 * In that case it posts the query that SqlzReader builds for the customer and blocks until the
 * response arrives. If the first "sql" entry of the response does not report result "0", it raises
 * FailedTerminationOfCooperationException. A missing connection or a failed call raises
 * InternetConnectionError. Every path that does not throw returns null.
 */
package pl.sellero.sfa.functions;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import pl.sellero.sfa.api.ApiPostSqlCallable;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.FailedTerminationOfCooperationException;
import pl.sellero.sfa.functions.exception.InternetConnectionError;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.internet.InternetUtils;

public class CheckBp2CloudApiWithSqlNow extends SfiFunction {

    /**
     * Used only for the connectivity check before the remote call.
     */
    private Context context;
    
    public CheckBp2CloudApiWithSqlNow(SimpleFormItem currentItem, SfiDependency dependency, Context context) {
        super(currentItem, dependency);
        this.context = context;
    }

    @Override
    public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException, DependancyException {

        // The flag is read with a default of 0, so a missing registry entry counts as off and the
        // check is skipped.
        boolean isOn = SysRegistryUtils
                .getInstance()
                .getRegistryValue("bp2_cloud_api_customer_status_handling_is_active", 0) == 1;

        if (!isOn) {
            return null;
        }

        // The arguments come from the dependency rather than the parameter. For "5, [101, 102]"
        // the SQL id is "5" and the ids are "101" and "102".
        String argsString = getDependency().argString;

        String sqlzId = getSqlzId(argsString);

        ArrayList sloIdFromFunctionParameter = getSloIdArray(argsString);
        String sloId = getCurrentItem().getValue();
        // If the item's value is not in the list, the remote call is skipped and null is returned.
        if (sloIdFromFunctionParameter.contains(sloId)) {
            if (InternetUtils.checkConnection(context)) {
                ExecutorService executor =
                        Executors.newSingleThreadExecutor();

                ApiPostSqlCallable postSqlCallable =
                        new ApiPostSqlCallable(SqlzReader.getSqlQuery(sqlzId, getDependency().customerId));

                try {
                    // get() blocks the calling thread until the post finishes. The single-thread
                    // executor is created per call and shut down in finally.
                    String responseString = executor.submit(postSqlCallable)
                            .get();
                    executor.shutdown();
                    checkTerminationOfCooperation(responseString);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag before the failure is reported as a connection
                    // error.
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    throw new InternetConnectionError();
                } finally {
                    executor.shutdown();
                }
            } else {
                throw new InternetConnectionError();
            }
        }

        return null;
    }

    /**
     * Returns the trimmed text before the first comma, so "5, [101]" gives "5". With no comma, the
     * whole trimmed string is returned.
     */
    private String getSqlzId(String argsString){
        return argsString
                .split(",")[0]
                .trim();
    }

    /**
     * Splits the text between the first "[" and the first "]" on commas and trims each part. Both
     * brackets must be present, otherwise substring throws.
     */
    private ArrayList getSloIdArray(String argsString){
        ArrayList<String> sloIdAsInput = new ArrayList<>();
        String[] split = (argsString.substring(argsString.indexOf("[")+1, argsString.indexOf("]")))
                .split(",");

        for (String str: split) {
            sloIdAsInput.add(str.trim());
        }

        return sloIdAsInput;
    }

    private void checkTerminationOfCooperation(String responseString) throws FailedTerminationOfCooperationException {
        if(!canClientSavedForm(responseString)){
            throw new FailedTerminationOfCooperationException();
        }
    }

    /**
     * Reads sql[0].result from the response. A parse failure or a missing key counts as false,
     * which raises the termination exception.
     */
    private Boolean canClientSavedForm(String responseString) {
        try {
            JSONObject jsonResult = new JSONObject(responseString);
            String resultAfterWritingToDb = jsonResult.getJSONArray("sql").getJSONObject(0).getString("result");

            // "0" means the data was written successfully
            return resultAfterWritingToDb.equals("0");

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
