/*
 * Activity that captures a handwritten signature and returns the saved image path to its caller.
 * onCreate starts a performance trace, sizes the drawing view and reads whether a signature is
 * obligatory. Accept opens a yes/no dialog whose positive answer, once external storage permission
 * is held, leads to proceedSignatureSave, which saves through confirmSignature and either shows a
 * toast and stays or sets RESULT_OK with SIGNATURE_PATH and finishes. onDestroy closes the trace.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import pl.sellero.sfa.R;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

public class SimpleSignatureScreen extends AppCompatActivity implements View.OnClickListener, DialogFactoryListener {

    private PerformanceTrace signatureTrace = null;

    private static final int DIALOG_CONFIRM_ID = 150;
    /**
     * Pixels left free beside the signature view; on a 720-wide display the view gets 680.
     */
    private static final int SCROL_STRIP_WIDTH = 40;

    public static final String SIGNABLE_FORM_ID_EXTRA = "FORM_ID";
    /**
     * Result extra key holding the saved file path, or an empty string when an optional signature
     * was left blank.
     */
    public static final String SIGNATURE_PATH = "simple_signature_screen_signature_path";
    public static final String IS_SIGNATURE_OBLIGATORY = "simple_signature_screen_is_signature_obligatory";
    public static final int GET_FORM_SIGNATURE_REQUST = 200;

    Button acceptButton;
    Button clearButton;
    SignatureScreen signature;
    private int formId;
    private boolean isSignatureObligatory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the trace also covers the framework's creation work; a
        // missing extra gives -1, which is also the value on intents from newInstance, since it
        // sets no form id.
        formId = getIntent().getIntExtra(SIGNABLE_FORM_ID_EXTRA, -1);
        startMeasurement(formId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_doc_summary);

        findViewById(R.id.storeDocSummaryText).setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name));

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();

        int dispWidth = display.getWidth();
        int dispHeight = display.getHeight();

        Bpower2Logs.Companion.i("SignatureScreen", "dispWidth " + dispWidth + " dispHeight " + dispHeight);

        acceptButton = (Button) findViewById(R.id.storeDocSummaryConfirm);
        clearButton = (Button) findViewById(R.id.storeDocSummaryClear);

        acceptButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        signature = (SignatureScreen) findViewById(R.id.storeDocSummarySignature);

        // The view takes the full display height and the width minus SCROL_STRIP_WIDTH, so a
        // 1080x1920 display gives 1040x1920.
        LinearLayout.LayoutParams signatureParams = new LinearLayout.LayoutParams(dispWidth - SCROL_STRIP_WIDTH, dispHeight);

        signature.setLayoutParams(signatureParams);

        // Retrieve data from intent.
        Intent intent = getIntent();

        // Defaults to true, so callers that omit the extra get the obligatory rule.
        isSignatureObligatory = intent.getBooleanExtra(IS_SIGNATURE_OBLIGATORY, true);
    }

    private void startMeasurement(int formId) {
        Timber.tag("DEBUG_TAG").d("%s: Starting trace: %s Form id %s", getLocalClassName(), Traces.SIGNATURE_SCREEN, formId);
        Map<String, Integer> params = new HashMap<String, Integer>();
        // The form id goes with the trace under PMT_NUM1, and the trace is kept in signatureTrace
        // so onDestroy can finish it.
        params.put("PMT_NUM1", formId);

        signatureTrace = SfaPerformanceMonitor.getInstance().getTrace(Traces.SIGNATURE_SCREEN, params, false);
        signatureTrace.start();
    }

    /**
     * Builds a launch intent carrying only the obligatory flag; the screen then records form id
     * -1.
     */
    public static Intent newInstance(Context context, boolean isObligatory) {
        Intent intent = new Intent(context, SimpleSignatureScreen.class);
        intent.putExtra(IS_SIGNATURE_OBLIGATORY, isObligatory);

        return intent;
    }

    @Override
    public void onClick(View v) {
        System.err.println("SignatureScreen onClick");
        // Accept never saves directly; it asks for confirmation, which is answered in
        // dialogButtonPressed.
        if (v == acceptButton) {

            DialogFactory.getYesNoAlertDialog(SimpleSignatureScreen.this, getString(R.string.message_store_document_in_accept_confirmation), DIALOG_CONFIRM_ID, this).show();
        } else if (v == clearButton) {
            signature.clear();
        }
    }

    @Override
    public void dialogButtonPressed(int dialogId, int buttonId) {

        // Only the positive button of this screen's own confirmation dialog proceeds; any other
        // answer leaves the screen unchanged.
        if (dialogId == DIALOG_CONFIRM_ID && buttonId == DialogInterface.BUTTON_POSITIVE) {

            if (!PermissionManager.checkExternalStoragePermission(this, PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION)) { // Permission denied so its requested and after it flow continues after onRequestPermission callback.
                return;
            }
            proceedSignatureSave();
        }
    }

    private void proceedSignatureSave() {
        String confirmSignatureResult = confirmSignature();

        // null from confirmSignature means the save failed; an empty string means nothing was
        // drawn, which blocks leaving only when the signature is obligatory.
        if (confirmSignatureResult == null) {
            Toast.makeText(
                    this,
                    R.string.signature_save_failure,
                    Toast.LENGTH_LONG).show();

            return;
        } else if (confirmSignatureResult.length() == 0 && isSignatureObligatory) {
            Toast.makeText(
                    this,
                    R.string.form_signature_necessary,
                    Toast.LENGTH_LONG).show();

            return;
        }
        // Reached with a real path, or with an empty string for an optional blank signature; both
        // finish with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra(SIGNATURE_PATH, String.valueOf(confirmSignatureResult));
        this.setResult(Activity.RESULT_OK, intent);

        finish();
    }

    public String confirmSignature() {
        // Files go to a temp folder on external storage, each named by the current time in
        // milliseconds, as in sign_<millis>.jpg.
        String path = Environment.getExternalStorageDirectory() + "/SFA/pdata/temp/";
        String filename = "sign_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

        int result = signature.saveSignature(path, filename);

        // Maps the view's save status onto three results: the full path, an empty string, or null
        // for any other status.
        if (result == SignatureScreen.SAVE_SIGNATURE_OK) {
            return path + filename;
        } else if (result == SignatureScreen.EMPTY_SIGNATURE) {
            return "";
        } else {
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION) {
            // A denied or cancelled request, where grantResults is empty, ends the flow without a
            // message, and the user must press Accept again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedSignatureSave();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A missing trace is logged as an error instead of being finished.
        if (signatureTrace != null) {
            Bpower2Logs.Companion.i(SimpleSignatureScreen.class.getSimpleName(), "Finishing trace: " + Traces.SIGNATURE_SCREEN);
            signatureTrace.finish(false);
        } else {
            Bpower2Logs.Companion.e(SimpleSignatureScreen.class.getSimpleName(), "Trace " + Traces.SIGNATURE_SCREEN + " not found!");
        }
    }
}
