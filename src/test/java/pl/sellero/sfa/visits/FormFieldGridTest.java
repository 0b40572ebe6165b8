package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.data.cardCodeRecognize.CardCode;
import pl.sellero.sfa.data.cardCodeRecognize.CardCodeResponse;
import pl.sellero.sfa.data.cardCodeRecognize.OnFinishCardCodeRecognize;
import pl.sellero.sfa.functions.CardCodeRecognizer;
import pl.sellero.sfa.sales.ShadowAbsSpinnerOnDevice;
import pl.sellero.sfa.screens.MonitoringScreen;
import pl.sellero.sfa.screens.PlanogramWebView;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.SimpleFormMapScreen;
import pl.sellero.sfa.screens.SimpleInputDialog;

/**
 * The field helpers of a visit's product grid: the planogram of the shelf (fields.json),
 * marked on its picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsSpinnerOnDevice.class)
public class FormFieldGridTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
        VisitTodayTest.registerWorkDay();
    }

    @After
    public void tearDown() throws Exception {
        ShadowAbsSpinnerOnDevice.quiet = false;
        SfaTestSupport.stop();
    }

    private static MonitoringScreen openGrid() {
        Intent intent = FormFieldsTest.open(FormFieldsTest.openSection(), 2, MonitoringScreen.class);
        ShadowAbsSpinnerOnDevice.quiet = true;
        MonitoringScreen screen = Robolectric.buildActivity(MonitoringScreen.class, intent).setup().get();
        SfaTestSupport.waitFor(() -> screen.findViewById(R.id.recycler) != null);
        RecyclerView grid = screen.findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);
        return screen;
    }

    /** A long press at the point of the planogram's view, and the text drawn after it (null: none). */
    private static String textAfterLongPress(PlanogramWebView view, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, x, y, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        int texts = shadowOf(canvas).getTextHistoryCount();
        return texts == 0 ? null : shadowOf(canvas).getDrawnTextEvent(texts - 1).text;
    }

    @Test
    public void aShelfPlaceTappedOnThePlanogramMarksItsProductInTheGrid() {
        MonitoringScreen screen = openGrid();
        shadowOf(screen).clickMenuItem(R.id.vm_planograms);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(true, request.getBooleanExtra(SimpleFormMapScreen.IS_EDITABLE, false));
        SimpleFormMapScreen map = Robolectric.buildActivity(SimpleFormMapScreen.class, request).setup().get();
        // the picture is downloaded from the server on the first showing
        AlertDialog download = SfaTestSupport.waitForAlert();
        assertEquals(map.getString(R.string.photo_download_question), SfaTestSupport.alertMessage(download));
        download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlanogramWebView view = map.findViewById(R.id.new_webview_x);
        SfaTestSupport.waitFor(() -> shadowOf(view).getWebViewClient() != null);
        assertEquals(true, shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<area shape=\"poly\""));

        // the picture (200 px wide) fills the screen's width; a long press shows the text of the
        // place it hits: inside the triangle, not in the corner of its box that it leaves out
        float scale = map.getResources().getDisplayMetrics().widthPixels / 200f;
        assertEquals("Woda na polce", textAfterLongPress(view, 30 * scale, 30 * scale));
        assertEquals(null, textAfterLongPress(view, 80 * scale, 70 * scale));
        assertEquals("Sok na polce", textAfterLongPress(view, 150 * scale, 70 * scale));

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldOverrideUrlLoading(view, "file:///1001");
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(true, shadowOf(map).getResultIntent().getBooleanExtra(SimpleFormMapScreen.CHANGED, false));
        shadowOf(screen).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // the product of the tapped place has its field on (1), the other one not
        String txt = savedGrid(screen);
        assertEquals(true, txt.startsWith("0010011"));
        assertEquals(false, txt.contains("0010021"));
    }

    @Test
    public void theOnlyPlanogramStaysShownWhenItsMenuIsBuilt() {
        MonitoringScreen screen = openGrid();
        shadowOf(screen).clickMenuItem(R.id.vm_planograms);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        SimpleFormMapScreen map = Robolectric.buildActivity(SimpleFormMapScreen.class, request).setup().get();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlanogramWebView view = map.findViewById(R.id.new_webview_x);
        SfaTestSupport.waitFor(() -> shadowOf(view).getWebViewClient() != null);

        // the menu of the screen of the one planogram is built: the screen stays open, no result yet
        map.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, map.isFinishing());
    }

    /** Left with yes to saving: the form's report (none configured) runs before the grid's row is saved; its PIM_TXT. */
    private static String savedGrid(MonitoringScreen screen) {
        screen.onBackPressed();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent report = shadowOf(screen).getNextStartedActivityForResult().intent;
        ReportScreen reports = Robolectric.buildActivity(ReportScreen.class, report).setup().get();
        SfaTestSupport.waitFor(reports::isFinishing);
        shadowOf(screen).receiveResult(report, shadowOf(reports).getResultCode(), shadowOf(reports).getResultIntent());
        String saved = "select * from PRODINFO_MERCH where PIM_ID_WIZYTA = 5000001 and PIM_ID_UIN = 32010";
        SfaTestSupport.waitFor(() -> !VisitRunTest.row(saved).isEmpty());
        return VisitRunTest.row(saved).get("pim_txt");
    }

    /** A serial typed into the voucher dialog of the grid's menu. */
    private static void typeVoucher(MonitoringScreen screen, String serial) {
        shadowOf(screen).clickMenuItem(R.id.input_voucher_serial_numbe);
        SimpleInputDialog input = (SimpleInputDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_dialog_text)).setText(serial);
        input.findViewById(R.id.input_dialog_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVoucherSerialTypedInAddsItsProductAndAWrongOrUsedOneIsRefused() {
        MonitoringScreen screen = openGrid();
        RecyclerView grid = screen.findViewById(R.id.recycler);
        int rows = grid.getAdapter().getItemCount();
        // the pattern of the registry: the product's code (6), the expiry as yyMM, a serial of 6
        typeVoucher(screen, "0001232912");
        assertEquals(screen.getString(R.string.voucher_serial_number_incorrect_msg),
                SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        typeVoucher(screen, "0001232912000417");
        SfaTestSupport.waitFor(() -> grid.getAdapter().getItemCount() == rows + 1);
        typeVoucher(screen, "0001232912000417");
        assertEquals(screen.getString(R.string.voucher_already_used_msg, "0001232912000417"),
                SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the voucher's row of its product: the product, the planogram's field off, the voucher
        assertEquals(true, savedGrid(screen).startsWith("001001" + "0" + "0001232912000417"));
    }

    @Test
    public void aPhotographedCardGoesToTheTextRecognizerAndACardWithoutANumberIsReported() throws Exception {
        MonitoringScreen screen = openGrid();
        shadowOf(screen).clickMenuItem(R.id.scan_card_code);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera's shot, as the app's file provider hands it on
        ByteArrayOutputStream shot = new ByteArrayOutputStream();
        Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
        shadowOf(screen.getContentResolver()).registerInputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream(shot.toByteArray()));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // ML Kit's stand-in reads no text from the photo
        assertEquals(screen.getString(R.string.failed_recognize_card_code_notification_message),
                SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
    }

    /** The outcome and the card of the recognizer's rule for the text read from a card. */
    private static Object[] cardOf(String text) throws ReflectiveOperationException {
        Method rule = CardCodeRecognizer.class.getDeclaredMethod("getCardCode", String.class, OnFinishCardCodeRecognize.class);
        rule.setAccessible(true);
        Object[] result = new Object[2];
        OnFinishCardCodeRecognize finish = (response, card) -> {
            result[0] = response;
            result[1] = card;
        };
        rule.invoke(new CardCodeRecognizer(RuntimeEnvironment.getApplication(), 0), text, finish);
        return result;
    }

    @Test
    public void aCardNumberReadFromTextIsLookedUpInTheActiveRangesOfItsDocumentType() throws Exception {
        // the registry's pattern $48&&6$: 48 and six digits, the spaces of the text left out
        Object[] found = cardOf("KARTA STALEGO KLIENTA 48 15 00 01");
        assertEquals(CardCodeResponse.RESULT_SUCCESS, found[0]);
        assertEquals("1002", ((CardCode) found[1]).getProductId());
        assertEquals("48150001", ((CardCode) found[1]).getCardCodeNumber());
        // a number in the ranges of two document types, in none, or no number at all
        assertEquals(CardCodeResponse.RESULT_MULTIPLE_DOC_TYPE, cardOf("48 55 12 34")[0]);
        assertEquals(CardCodeResponse.RESULT_INVALIDATE_NUMBER, cardOf("48 90 00 00")[0]);
        assertEquals(CardCodeResponse.RESULT_FAILURE, cardOf("nr 47 15 00 01")[0]);
    }
}
