/*
 * Robolectric tests open a visit's customer card, filter its form list to the section "Pola
 * formularza", open a form and drive its field helpers: a camera photo, a file from the explorer,
 * a scanned code and a drawn signature. Each test then saves the form and checks what was stored.
 * The form's value in PRODINFO_FORM names a row of DANE_TRANS_BLOB, and that row names a Base64
 * file under SFA/pdata on external storage. The package-visible openSection and open are also used
 * by the grid tests to reach the third form of the section. The touch helpers build raw
 * MotionEvents for pinches, drags and pen strokes.
 */
package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.screens.SfaFileExplorer;
import pl.sellero.sfa.screens.SignaturePreviewScreen;
import pl.sellero.sfa.screens.SimpleFormImageScreen;
import pl.sellero.sfa.screens.VisitTodayScreen;
import pl.sellero.sfa.screens.SimpleSignatureScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.system.SynchronizationTask;

/**
 * The form's field helpers: a photo from the camera, a picked file, a scanned code and a
 * signature, on the forms of the seed's section "Pola formularza" (fields.json).
 */
@RunWith(RobolectricTestRunner.class)
public class FormFieldsTest {

    @Before
    public void setUp() throws Exception {
        // The support is started before the first synchronization, and the work day is registered
        // only after it; the tests keep this order.
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
        VisitTodayTest.registerWorkDay();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The card of the visit, with its list of forms filtered to the section of the field helpers. */
    static CustomerCardScreen openSection() {
        // The location is set before the card opens, so the visit is started with the device at
        // these coordinates.
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
        CustomerCardScreen card = VisitRunTest.openCard();
        // The visit is started before its forms are filtered; openSection then waits for its list
        // to fill.
        card.findViewById(R.id.customerVisitStartButton).performClick();
        return openSection(card);
    }

    /** The visit's list of forms, filtered to the section of the field helpers. */
    static CustomerCardScreen openSection(CustomerCardScreen card) {
        ListView forms = card.findViewById(R.id.customerVisitListView);
        // Waits for at least one form, so the filter acts on a loaded list.
        SfaTestSupport.waitFor(() -> forms.getAdapter().getCount() > 0);
        card.findViewById(R.id.customerVisitFilterButton).performClick();
        AlertDialog sections = SfaTestSupport.waitForAlert();
        ListView names = sections.getListView();
        // Every section name is checked and each one equal to "Pola formularza" is clicked; with
        // no match nothing is clicked and the count awaited below is not reached.
        for (int i = 0; i < names.getCount(); i++) {
            if (names.getItemAtPosition(i).toString().equals("Pola formularza")) {
                names.performItemClick(null, i, i);
            }
        }
        // The section holds three forms, at positions 0, 1 and 2 for open.
        SfaTestSupport.waitFor(() -> forms.getAdapter().getCount() == 3);
        // Measuring and laying out the list creates its row views, so getChildAt(position) in open
        // returns a row; the 2000 px height leaves room for all three.
        forms.measure(0, 0);
        forms.layout(0, 0, 480, 2000);
        return card;
    }

    /** The intent that the card's form list starts for the form at the position of the section. */
    static Intent open(CustomerCardScreen card, int position, Class<? extends Activity> screen) {
        ListView forms = card.findViewById(R.id.customerVisitListView);
        // The empty loop drains every activity started earlier, so the one taken after the click
        // is the form's own.
        while (shadowOf(card).getNextStartedActivity() != null) {
            // the screens that the previous form started
        }
        forms.performItemClick(forms.getChildAt(position), position, position);
        // peek only waits for the start without taking it; the next line takes it.
        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent intent = shadowOf(card).getNextStartedActivity();
        // Fails when the position opens a screen of another class than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static NewFormActivity openForm(int position) {
        return openForm(openSection(), position);
    }

    private static NewFormActivity openForm(CustomerCardScreen card, int position) {
        Intent intent = open(card, position, NewFormActivity.class);
        NewFormActivity form = Robolectric.buildActivity(NewFormActivity.class, intent).setup().get();
        // The form's fields are built after setup, so the test waits for them before using them.
        SfaTestSupport.waitFor(() -> !NewFormTest.fields(form).isEmpty());
        return form;
    }

    /**
     * Depth first in child order; a matching view is added and not searched further, so the list
     * follows the layout's order.
     */
    private static void views(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The clickable pictures of the form's open tab: the photo field, then the file field. */
    private static List<View> pictures(Activity form) {
        List<View> found = new ArrayList<>();
        // Only the view of the tab shown now is searched.
        views(((TabHost) form.findViewById(android.R.id.tabhost)).getCurrentView(), ImageView.class, found);
        // ImageButton is an ImageView, so buttons are dropped with pictures that have no click
        // listener; index 0 is the photo field, 1 the file field.
        found.removeIf(v -> !v.hasOnClickListeners() || v instanceof ImageButton);
        return found;
    }

    private static float scaleOf(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The horizontal scale of the image matrix is taken as the zoom of the picture.
        return values[Matrix.MSCALE_X];
    }

    private static MotionEvent touch(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[xs.length];
        // One pointer per x value, with ids 0, 1 and so on, all at y = 120.
        for (int i = 0; i < xs.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = xs[i];
            places[i].y = 120;
        }
        // Arguments after the coords: meta state 0, button state 0, x and y precision 1, then
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, time, action, xs.length, fingers, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on the middle of the view, from the one distance apart to the other. */
    private static void pinch(View view, float from, float to) {
        // Selects pointer index 1: 1 shifted by ACTION_POINTER_INDEX_SHIFT (8) is 0x100, inside
        // the mask, so POINTER_DOWN becomes 0x105.
        int second = MotionEvent.ACTION_POINTER_INDEX_MASK & (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fingers sit symmetric about x = 160; for from = 40 they are at 140 and 180.
        view.onTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 160 - from / 2));
        view.onTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | second, 160 - from / 2, 160 + from / 2));
        for (int step = 1; step <= 10; step++) {
            // Linear steps from the start to the end distance; for 40 to 280, step 5 gives 160
            // apart, fingers at 80 and 240.
            float apart = from + (to - from) * step / 10;
            view.onTouchEvent(touch(10 + step * 20, MotionEvent.ACTION_MOVE, 160 - apart / 2, 160 + apart / 2));
        }
        // The second finger lifts first, then the first with ACTION_UP, so the view sees the whole
        // gesture end.
        view.onTouchEvent(touch(300, MotionEvent.ACTION_POINTER_UP | second, 160 - to / 2, 160 + to / 2));
        view.onTouchEvent(touch(310, MotionEvent.ACTION_UP, 160 - to / 2));
    }

    private static void drag(View view, float dx, float dy) {
        // One move from (100, 100) by dx and dy, then a lift at the same point.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    static Hashtable<String, String> row(String sql) {
        return VisitRunTest.row(sql);
    }

    @Test
    public void aPhotoFromTheCameraIsStoredWithTheForm() throws Exception {
        // a camera app on the device
        ResolveInfo camera = new ResolveInfo();
        // A resolvable camera activity is registered for ACTION_IMAGE_CAPTURE, so the package
        // manager finds a handler for the screen's capture intent.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        NewFormActivity form = openForm(0);
        // The first clickable picture is the photo field; it opens the image screen.
        pictures(form).get(0).performClick();
        SimpleFormImageScreen photo = SfaTestSupport.next(form, SimpleFormImageScreen.class);
        photo.findViewById(R.id.imageItemButtonPhoto).performClick();
        Intent capture = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes its shot where the screen asked it to
        Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff3366cc);
        // The shot is written to SFA/photo_temp.jpg under external storage before the result is
        // delivered, since the screen reads it from there.
        File target = new File(Environment.getExternalStorageDirectory(), "SFA/photo_temp.jpg");
        try (FileOutputStream out = new FileOutputStream(target)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageView shown = photo.findViewById(R.id.imageItemImageView);
        // Pending main-looper work of the screen runs before the camera's result arrives.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
        // the shot is shown, fitted to the zoomable view
        assertEquals(320, shown.getDrawable().getIntrinsicWidth());
        assertEquals(true, photo.findViewById(R.id.imageItemButtonDelete).isEnabled());
        // two fingers spread zoom it in, at most five times; a drag then moves it up to its edges
        float fitted = scaleOf(shown);
        pinch(shown, 40, 280);
        assertEquals(true, scaleOf(shown) > fitted);
        // Six further pinches of 10 to 310 px would pass five times the fitted scale, so the scale
        // ends clamped at 5 × fitted.
        for (int i = 0; i < 6; i++) {
            pinch(shown, 10, 310);
        }
        assertEquals(5 * fitted, scaleOf(shown), 0.01);
        // A 1000 px drag to the right stops with the picture's left edge at the view's left edge:
        // translation 0.
        drag(shown, 1000, 0);
        float[] values = new float[9];
        shown.getImageMatrix().getValues(values);
        assertEquals(0f, values[Matrix.MTRANS_X], 0.01);

        photo.findViewById(R.id.imageItemAcceptPhoto).performClick();
        AlertDialog save = SfaTestSupport.waitForAlert();
        assertEquals(photo.getString(R.string.photo_item_save_label), SfaTestSupport.alertMessage(save));
        // Yes to saving closes the photo screen; the form is saved only afterwards.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(photo::isFinishing);

        SfaTestSupport.saveOnLeaving(form);
        Hashtable<String, String> blob = savedBlob(32001);
        // The blob belongs to the visit's client, 101 in the seed.
        assertEquals("101", blob.get("dtb_id_klient"));
        // The blob's display name is its id plus the extension of the content, .jpg for a photo.
        assertEquals(blob.get("dtb_id") + ".jpg", blob.get("dtb_nazwa"));
        // the file is the shot as Base64 text of a JPEG, under the blob's name
        File stored = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + blob.get("dtb_plik_nazwa"));
        // The MIME decoder accepts the line breaks that the stored Base64 text may contain.
        byte[] jpeg = Base64.getMimeDecoder().decode(Files.readAllBytes(stored.toPath()));
        assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    /** The stored blob of the field, named by the field's value in the saved form. */
    private static Hashtable<String, String> savedBlob(int field) {
        // The saved form 32001 of the visit referenced as 5000001.
        String saved = "select PIF_WARTOSC from PRODINFO_FORM where PIF_ID_FORM = 32001 and PIF_ID_REF = 5000001";
        SfaTestSupport.waitFor(() -> !row(saved).isEmpty());
        String value = row(saved).get("pif_wartosc");
        String tag = "<UIPole id=\"" + field + "\">";
        // The text between the field's tag and the next closing tag: from <UIPole
        // id="32001">77</UIPole> it takes 77, the blob's id; the field must be in the value.
        String id = value.substring(value.indexOf(tag) + tag.length(), value.indexOf("</UIPole>", value.indexOf(tag)));
        return row("select * from DANE_TRANS_BLOB where DTB_ID = " + id);
    }

    @Test
    public void aFilePickedInTheExplorerIsStoredWithTheFormAndATooBigOneIsRefused() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // A small PDF that is accepted, and a 2,000,000-byte one, about 1953 KB, over the 1500 KB
        // limit.
        byte[] contract = "%PDF-1.4 umowa najmu lodowki".getBytes();
        Files.write(new File(storage, "umowa.pdf").toPath(), contract);
        Files.write(new File(storage, "skan.pdf").toPath(), new byte[2_000_000]);
        NewFormActivity form = openForm(0);
        // The second clickable picture is the file field; the first entry of its action list opens
        // the file explorer.
        pictures(form).get(1).performClick();
        AlertDialog actions = SfaTestSupport.waitForAlert();
        actions.getListView().performItemClick(null, 0, 0);
        SfaFileExplorer explorer = SfaTestSupport.next(form, SfaFileExplorer.class);
        ListView files = explorer.findViewById(R.id.fileExplorerList);
        // the files of the storage's root that the field takes (pdf, doc, xls), after its folders
        choose(files, "skan.pdf");
        explorer.findViewById(R.id.fileExplorerOkButton).performClick();
        // The message's [SIZE] placeholder carries the limit, 1500 KB.
        assertEquals(explorer.getString(R.string.selected_file_too_big).replace("[SIZE]", "1500 KB"),
                ShadowToast.getTextOfLatestToast());
        // A refused file keeps the explorer open for another choice.
        assertEquals(false, explorer.isFinishing());
        choose(files, "umowa.pdf");
        explorer.findViewById(R.id.fileExplorerOkButton).performClick();
        assertEquals(true, explorer.isFinishing());

        // the field keeps an encoded copy until the form is saved
        File temp = new File(storage, "SFA/pdata/temp");
        // Before saving, the field's encoded copy is the only file in SFA/pdata/temp.
        SfaTestSupport.waitFor(() -> temp.list() != null && temp.list().length == 1);
        SfaTestSupport.saveOnLeaving(form);
        Hashtable<String, String> blob = savedBlob(32002);
        assertEquals(blob.get("dtb_id") + ".pdf", blob.get("dtb_nazwa"));
        File stored = new File(storage, "SFA/pdata/" + blob.get("dtb_plik_nazwa"));
        // Decoded from Base64, the stored file equals the original bytes.
        assertEquals(new String(contract), new String(Base64.getMimeDecoder().decode(Files.readAllBytes(stored.toPath()))));
        // sent with the form by a synchronization, it stays on the device: the database names it
        SynchExchangeScreen exchange = SfaTestSupport.synchronize(SynchronizationTask.SYNCH_SEND);
        assertEquals(SfaTestSupport.techInfo(exchange), true, SfaTestSupport.awaitSynchronization(exchange));
        assertEquals(true, stored.exists());
    }

    private static void choose(ListView files, String name) {
        for (int i = 0; i < files.getCount(); i++) {
            // Each row is built with no convertView so its text can be read; the first row with
            // the name is clicked.
            View row = files.getAdapter().getView(i, null, files);
            if (((TextView) row.findViewById(R.id.fileExplorerRowText)).getText().toString().equals(name)) {
                files.performItemClick(row, i, i);
                return;
            }
        }
        // Fails when no row has the name.
        throw new AssertionError(name + " not listed");
    }

    /** The scanner's answer to the scan that the field's button started. */
    private static void scan(NewFormActivity form, String code) {
        ((TabHost) form.findViewById(android.R.id.tabhost)).getCurrentView()
                .findViewWithTag("form_utils_scan_button_tag").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent scanner = shadowOf(form).getNextStartedActivityForResult().intent;
        // The scan starts the barcode library's CaptureActivity; its answer goes back under the
        // SCAN_RESULT extra.
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(form).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedCodeFillsItsFieldAndOneOfAnotherTypeIsRefused() {
        NewFormActivity form = openForm(0);
        EditText serial = NewFormTest.fields(form).get(0);
        // A code with letters is refused with a toast and the field stays empty; the all-digit
        // code below fills it.
        scan(form, "NR-77");
        assertEquals(form.getString(R.string.form_field_incorrect_scan_value), ShadowToast.getTextOfLatestToast());
        assertEquals("", serial.getText().toString());
        scan(form, "12345678");
        assertEquals("12345678", serial.getText().toString());

        SfaTestSupport.saveOnLeaving(form);
        String saved = "select PIF_WARTOSC from PRODINFO_FORM where PIF_ID_FORM = 32001 and PIF_ID_REF = 5000001";
        SfaTestSupport.waitFor(() -> !row(saved).isEmpty());
        // The scanned value is saved inside the form value as the element of field 32003.
        assertEquals(true, row(saved).get("pif_wartosc").contains("<UIPole id=\"32003\">12345678</UIPole>"));
    }

    /**
     * The xy values come in pairs: the first pair is the down point, the middle pairs are moves at
     * 10 ms times their index, and the last pair is the lift point.
     */
    private static void stroke(View pad, float... xy) {
        long down = SystemClock.uptimeMillis();
        // Events go through dispatchTouchEvent, as the system would deliver them to the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    private static void accept(SimpleSignatureScreen signing) {
        signing.findViewById(R.id.storeDocSummaryConfirm).performClick();
        // Confirming asks again; yes is pressed and the main looper is run so the screen acts on
        // it.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFormThatNeedsASignatureIsSavedWithTheDrawnOneAndNotWithoutIt() throws Exception {
        VisitTodayScreen visits = VisitTodayTest.openVisitsOf(SfaTestSupport.loginToMainScreen("ewa", "ewa123"), 2026, 2, 2);
        ListView list = visits.findViewById(R.id.visitsTodayListView);
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
        // The first visit of the day is opened; the card's controller is kept for the lifecycle
        // steps later.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityController<CustomerCardScreen> card = Robolectric.buildActivity(CustomerCardScreen.class,
                shadowOf(visits).getNextStartedActivity()).setup();
        SfaTestSupport.waitFor(() -> card.get().findViewById(R.id.customerVisitStartButton) != null);
        card.get().findViewById(R.id.customerVisitStartButton).performClick();
        // The form at position 1 of the section needs a signature.
        NewFormActivity form = openForm(openSection(card.get()), 1);
        NewFormTest.fields(form).get(0).setText("odebrano bez uwag");
        // Saving without a signature shows the obligatory-signature message; yes opens the signing
        // screen for a result.
        SfaTestSupport.saveOnLeaving(form);
        AlertDialog needed = SfaTestSupport.waitForAlert();
        assertEquals(form.getString(R.string.signature_obligatory_for_form_message), SfaTestSupport.alertMessage(needed));
        needed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        SimpleSignatureScreen signing = Robolectric.buildActivity(SimpleSignatureScreen.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // an empty pad is refused
        accept(signing);
        assertEquals(signing.getString(R.string.form_signature_necessary), ShadowToast.getTextOfLatestToast());
        assertEquals(false, signing.isFinishing());
        View pad = signing.findViewById(R.id.storeDocSummarySignature);
        // Down at (40, 60), moves to (80, 90), (140, 50) and (200, 100), lift at (200, 100).
        stroke(pad, 40, 60, 80, 90, 140, 50, 200, 100);
        accept(signing);
        assertEquals(true, signing.isFinishing());
        shadowOf(form).receiveResult(request, shadowOf(signing).getResultCode(), shadowOf(signing).getResultIntent());

        // The blob of the signature points to the saved form through DTB_ID_OBIEKT1, the form
        // row's PIF_ID.
        String saved = "select PIF_ID from PRODINFO_FORM where PIF_ID_FORM = 32002 and PIF_ID_REF = 5000001";
        SfaTestSupport.waitFor(() -> !row(saved).isEmpty());
        String pif = row(saved).get("pif_id");
        SfaTestSupport.waitFor(() -> !row("select * from DANE_TRANS_BLOB where DTB_ID_OBIEKT1 = " + pif).isEmpty());
        Hashtable<String, String> blob = row("select * from DANE_TRANS_BLOB where DTB_ID_OBIEKT1 = " + pif);
        assertEquals("101", blob.get("dtb_id_klient"));
        // the signature is a JPEG of the whole pad
        File stored = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + blob.get("dtb_plik_nazwa"));
        byte[] jpeg = Base64.getMimeDecoder().decode(Files.readAllBytes(stored.toPath()));
        Bitmap drawn = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The JPEG has the pad's width and height, so the whole pad is stored.
        assertEquals(pad.getWidth(), drawn.getWidth());
        assertEquals(pad.getHeight(), drawn.getHeight());

        // the saved form, opened again, shows its signature
        SfaTestSupport.waitFor(form::isFinishing);
        // back on the card, which the form's screen had covered
        card.pause().stop();
        shadowOf(card.get()).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        card.restart().resume();
        // Opening position 1 again shows the saved form, whose menu offers its signature.
        NewFormActivity again = openForm(openSection(card.get()), 1);
        shadowOf(again).clickMenuItem(R.id.show_form_signature);
        SignaturePreviewScreen preview = SfaTestSupport.next(again, SignaturePreviewScreen.class);
        ImageView shown = preview.findViewById(R.id.signatureTabImageView);
        SfaTestSupport.waitFor(() -> shown.getDrawable() != null);
        // The preview shows the stored image at the pad's width.
        assertEquals(pad.getWidth(), shown.getDrawable().getIntrinsicWidth());
    }
}
