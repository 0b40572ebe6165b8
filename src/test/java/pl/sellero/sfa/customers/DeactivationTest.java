package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CustomersDeactListScreen;
import pl.sellero.sfa.screens.DeactivationDetailsScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.ownwork.SubordinatesTest;

/** The supervisor accepts or rejects jan's customer deactivation requests, through the cloud API (anna's registry) for a customer with assets. */
@RunWith(RobolectricTestRunner.class)
public class DeactivationTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** anna's first synchronization, on behalf of jan, then her main screen. */
    static MainScreen anna() {
        return SubordinatesTest.firstSynchronizationOnBehalfOfJan();
    }

    static DeactivationDetailsScreen open(CustomersDeactListScreen requests, int position) {
        ListView list = requests.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(position), position, 0);
        DeactivationDetailsScreen details = SfaTestSupport.next(requests, DeactivationDetailsScreen.class);
        // covered by the details, the list stops, as on a device
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(requests);
        View header = details.findViewById(R.id.summary_header_frame);
        SfaTestSupport.waitFor(() -> ContractsTest.shows(header, details.getString(R.string.deactivation_status_label)));
        return details;
    }

    /** The list in front again once the details close, when its row at the position shows the text. */
    static ListView back(CustomersDeactListScreen requests, int position, String text) {
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(requests);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(requests);
        ListView list = requests.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 2000);
            return ContractsTest.shows(list.getChildAt(position), text);
        });
        return list;
    }

    static long journal(String where) {
        return SFARuntime.getInstance().getSfaDb().selectCountQuery("UI_FS_DZIENNIK", "FSZ_ID_REP = 1 and " + where);
    }

    /** The requests of anna's subordinates from her coaching menu, of every period. */
    static CustomersDeactListScreen requests(MainScreen main) {
        CoachingMenuScreen menu = SfaTestSupport.coachingMenu(main);
        menu.findViewById(R.id.deactivated_customers_btn).performClick();
        CustomersDeactListScreen requests = SfaTestSupport.next(menu, CustomersDeactListScreen.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.period_dialog_cancel).performClick();
        return requests;
    }

    /** The server's row of the customer, as the cloud API's SQL sees it. */
    static Map<String, String> cloudCustomer(String id) throws ReflectiveOperationException {
        return SfaTestSupport.serverRows("KLIENT").stream().filter(r -> id.equals(r.get("KLI_ID"))).findFirst().get();
    }

    @Test
    public void requestsAreAcceptedOrRejectedOnce() throws Exception {
        CustomersDeactListScreen requests = requests(anna());

        // Hurtownia Mazowsze (103) closes and has assets: the cloud records its new status, then the app
        DeactivationDetailsScreen details = open(requests, 0);
        details.findViewById(R.id.deactivation_accept_button).performClick();
        AlertDialog question = SfaTestSupport.waitForAlert();
        assertEquals("Change customer status to Nieaktywny?", SfaTestSupport.alertMessage(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(details::isFinishing);
        assertEquals("1", cloudCustomer("103").get("KLI_IS_DELETED"));
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT", "KLI_ID = 103 and KLI_IS_DELETED = 1"));
        assertEquals(1, journal("FSZ_ID_WYNIK = 12402 and FSZ_SLO_STATUS = 11053"));

        // Sklep Pod Lipami (101), still new, comes first; rejected with a reason
        back(requests, 1, "Zaakceptowany");
        details = open(requests, 0);
        details.findViewById(R.id.deactivation_cancel_button).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        reasons.findViewById(R.id.lm_reason_ok_button).performClick();
        SfaTestSupport.waitFor(details::isFinishing);
        assertEquals(1, journal("FSZ_ID_WYNIK = 12401 and FSZ_SLO_STATUS = 11054 and FSZ_SLO_POWOD = 12451"));
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT", "KLI_ID = 101 and KLI_IS_DELETED = 0"));

        // the list shows each decision, the rejection with its reason, and neither request opens for another one
        ListView list = back(requests, 1, "Odrzucony");
        assertEquals(true, ContractsTest.shows(list.getChildAt(0), "Zaakceptowany"));
        assertEquals(true, ContractsTest.shows(list.getChildAt(1), "Brak dokumentow"));
        assertEquals(false, open(requests, 0).findViewById(R.id.deactivation_accept_button).isShown());
        back(requests, 1, "Odrzucony");
        details = open(requests, 1);
        assertEquals(false, details.findViewById(R.id.deactivation_accept_button).isShown());
        assertEquals(true, ContractsTest.shows(details.findViewById(R.id.summary_header_frame), "Odrzucony"));
    }

    @Test
    public void theCloudRefusesWhileItRecordsTheCustomersAssets() throws Exception {
        // Sklep Pod Lipami (101) changes its owner: the cloud's check finds its assets still there, the request stays open
        DeactivationDetailsScreen details = open(requests(anna()), 1);
        details.findViewById(R.id.deactivation_accept_button).performClick();
        AlertDialog question = SfaTestSupport.waitForAlert();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != question && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Application for customer 101 cannot be accepted", SfaTestSupport.alertMessage((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals("0", cloudCustomer("101").get("KLI_IS_DELETED"));
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT", "KLI_ID = 101 and KLI_IS_DELETED = 0"));
        assertEquals(0, journal("FSZ_ID_WYNIK = 12401 and FSZ_SLO_STATUS = 11053"));
    }
}
