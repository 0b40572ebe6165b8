package pl.sellero.sfa.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.RepFormsListScreen;

/**
 * The PDF of a report, made by the after-save action of a form (generatePdfFromReport in
 * the seed's plans2.json) of the rep's own forms, and filed in the form's repository.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportPdfTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The field of the form's open tab, once the form is built. */
    private static EditText field(NewFormActivity form) {
        TabHost tabs = form.findViewById(android.R.id.tabhost);
        SfaTestSupport.waitFor(() -> field(SfaTestSupport.openTab(tabs)) != null);
        return field(SfaTestSupport.openTab(tabs));
    }

    private static List<String> row(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** jan's own form of that title, opened from the main screen on his registered work day. */
    private static NewFormActivity openForm(String title) {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        PresenceTest.registerWorkDay(main);
        main.findViewById(R.id.main_screen_rep_forms_btn).performClick();
        RepFormsListScreen forms = SfaTestSupport.next(main, RepFormsListScreen.class);
        ListView list = forms.findViewById(R.id.forms_list_view);
        List<String> titles = new ArrayList<>();
        SfaTestSupport.waitFor(() -> {
            titles.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                titles.add(((CustomerVisitItem) list.getAdapter().getItem(i)).getTitle());
            }
            return titles.contains(title);
        });
        int position = titles.indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(forms).getNextStartedActivity();
        return Robolectric.buildActivity(NewFormActivity.class, intent).setup().get();
    }

    /** The text of the PDF of that file name, made by saving jan's own form of that title with its field filled. */
    private static String pdfOfSavedForm(String title, String pdfName) throws Exception {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        NewFormActivity form = openForm(title);
        field(form).setText("Pilne");
        SfaTestSupport.saveOnLeaving(form);
        SfaTestSupport.waitFor(form::isFinishing);

        File pdf = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/temp/" + pdfName);
        try (PDDocument document = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void savingTheFormMakesAPdfOfTheReportAndFilesIt() throws Exception {
        String text = pdfOfSavedForm("Raport klientow", "raport_klientow.pdf");
        assertTrue(text, text.contains("Klienci przedstawiciela"));
        assertTrue(text, text.contains("Sklep Pod Lipami - Warszawa"));
        // the report's footer from the registry
        assertTrue(text, text.contains("Stopka raportu klientow"));
        // its Base64 copy kept as the form's PDF blob, filed as an element of the repository RAPORTY
        List<String> blob = row("select DTB_ID from DANE_TRANS_BLOB where DTB_ENUM_TYP = 23");
        assertEquals(1, blob.size());
        assertEquals(List.of("36001|Raport klientow|Raport z formularza|4|36001"), row("select RTL_ID_REPO || '|' || RTL_NAZWA || '|' || RTL_OPIS"
                + " || '|' || RTL_ENUM_TYP || '|' || RTL_SLO_RODZAJ from REPO_ELEMENT where RTL_ENUM_OBIEKT = 3 and RTL_ID_OBIEKT = " + blob.get(0)));
    }

    @Test
    public void aReportWithARuleAndALongLinkMakesItsPdf() throws Exception {
        // the seed's third form, whose report has an <hr>, a link wider than a line and h5/h6 headings
        String text = pdfOfSavedForm("Raport katalogu", "raport_katalogu.pdf");
        assertTrue(text, text.contains("Katalog online"));
        assertTrue(text, text.contains("https://sklep.example.pl"));
        assertTrue(text, text.contains("Koniec katalogu"));
        // its h5 and h6 headings, each ending its line before the plain text after it
        assertTrue(text, text.contains("Napoje\nWoda"));
        assertTrue(text, text.contains("Soki\nSok"));
    }

    @Test
    public void aFailingReportMakesNoPdfAndTheUserIsTold() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        // the seed's second form, whose report's script names a table that isn't there
        NewFormActivity form = openForm("Raport bledny");
        field(form).setText("Pilne");
        SfaTestSupport.saveOnLeaving(form);
        AlertDialog error = SfaTestSupport.waitForAlert();
        assertEquals(form.getString(R.string.generate_pdf_error), SfaTestSupport.alertMessage(error));
        assertEquals(false, form.isFinishing());
        assertEquals(false, new File(Environment.getExternalStorageDirectory(), "SFA/pdata/temp/raport_bledny.pdf").exists());
        assertEquals(List.of(), row("select DTB_ID from DANE_TRANS_BLOB where DTB_ENUM_TYP = 23"));
    }
}
