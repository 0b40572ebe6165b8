/*
 * Checks the supervisor's view of one visit by a subordinate rep: the details screen's customer
 * location, end time and distances, and the markers and camera move the map screen derives from
 * them. The navigation helpers walk the coaching menu, the subordinate list, the customer list,
 * the card's visit history, the previous visit and the details, in that order. map() starts
 * MapScreen from the intent the details screen built, then calls onMapReady with a GoogleMap whose
 * delegate is a dynamic proxy. The proxy appends each added MarkerOptions to markers and each
 * camera move to camera. Both lists are instance state cleared on every map() call, so the
 * assertions after it read only that screen's output.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.KosDetailsScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.MapScreen;
import pl.sellero.sfa.screens.PreviousVisitScreen;
import pl.sellero.sfa.screens.SubordinateList;

/**
 * The supervisor's details of a visit of jan, its positions against the customer's, and
 * their markers on the map. The map's renderer comes with Google Play services, which Robolectric
 * hasn't: the test hands MapScreen a GoogleMap whose delegate records what the screen places.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerMapTest {

    /** What the map was given: markers and camera positions. */
    final List<MarkerOptions> markers = new ArrayList<>();
    /**
     * Each entry is the unwrapped argument array of the CameraUpdateFactory call behind a
     * moveCamera, so its elements are whatever the screen passed the factory.
     */
    final List<Object> camera = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** anna audits jan today: his customers become hers to look at. */
    static MainScreen annaAuditsJan() {
        // The supervisor's main screen after a first synchronization made on the rep's behalf.
        MainScreen main = DeactivationTest.anna();
        CoachingMenuScreen menu = SfaTestSupport.coachingMenu(main);
        menu.findViewById(R.id.select_audited_person_btn).performClick();
        SubordinateList subordinates = SfaTestSupport.next(menu, SubordinateList.class);
        ListView reps = subordinates.findViewById(R.id.subordinate_list);
        // Exactly two subordinates are expected, and the first is chosen as the audited person.
        SfaTestSupport.waitFor(() -> reps.getAdapter().getCount() == 2);
        reps.performItemClick(null, 0, 0);
        subordinates.findViewById(R.id.choose_subrep_btn).performClick();
        // Returning only once the list finishes ensures the choice is stored before the customer
        // list is opened.
        SfaTestSupport.waitFor(subordinates::isFinishing);
        return main;
    }

    /** The details of the customer's visit of 2026-03-05, from his card's history. */
    static KosDetailsScreen visitDetails(MainScreen main, int customer) {
        CustomerListActivity list = CustomerListTest.openCustomerList(main);
        ListView customers = list.findViewById(R.id.customersListView);
        // The customer argument is both the child index and the position, so it must name a row
        // that layout created.
        customers.performItemClick(customers.getChildAt(customer), customer, 0);
        CustomerCardScreen card = SfaTestSupport.next(list, CustomerCardScreen.class);
        SfaTestSupport.waitFor(() -> CustomerCardTest.current(card) != null);
        ((FragmentTabHost) card.findViewById(android.R.id.tabhost)).setCurrentTabByTag("visit_tab_visit_history");
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.messagesListView) != null);
        ListView visits = card.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> visits.getAdapter() != null && visits.getAdapter().getCount() > 0);
        int position = 0;
        // Finds the first history row whose string form starts with the wanted visit's date.
        while (!String.valueOf(visits.getAdapter().getItem(position)).startsWith("2026-03-05")) {
            position++;
        }
        visits.performItemClick(null, position, 0);
        PreviousVisitScreen visit = SfaTestSupport.next(card, PreviousVisitScreen.class);
        visit.findViewById(R.id.show_kos_detail).performClick();
        KosDetailsScreen details = SfaTestSupport.next(visit, KosDetailsScreen.class);
        // The duration holds a colon only once the details have been filled, which marks the
        // screen as loaded.
        SfaTestSupport.waitFor(() -> text(details, R.id.details_visit_duration).contains(":"));
        return details;
    }

    static String text(KosDetailsScreen details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /** MapScreen with the intent that the details' map button builds, its map ready. */
    MapScreen map(KosDetailsScreen details) {
        details.findViewById(R.id.show_location_on_map).performClick();
        // Robolectric only records started activities, so the intent is taken and MapScreen is
        // built from it by hand.
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(MapScreen.class.getName(), intent.getComponent().getClassName());
        MapScreen screen = Robolectric.buildActivity(MapScreen.class, intent).setup().get();
        // map() is called once per visit in the same test, so earlier markers and moves are
        // dropped here.
        markers.clear();
        camera.clear();
        // Both factories get recorders before onMapReady, so the descriptors and camera updates
        // the screen builds come from the proxy.
        BitmapDescriptorFactory.zza((zze) recorder(zze.class));
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) recorder(ICameraUpdateFactoryDelegate.class));
        screen.onMapReady(new GoogleMap((IGoogleMapDelegate) recorder(IGoogleMapDelegate.class)));
        return screen;
    }

    /** A delegate that wraps the arguments of factory calls and keeps markers and camera moves. */
    Object recorder(Class<?> type) {
        // Calls are told apart by method name or return type only; every other call returns null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) {
                markers.add((MarkerOptions) args[0]);
            } else if (method.getName().equals("moveCamera")) {
                camera.add(ObjectWrapper.unwrap((IObjectWrapper) args[0]));
            } else if (method.getReturnType() == IObjectWrapper.class) {
                // A factory call returns its own arguments wrapped, so a later moveCamera can
                // unwrap them; a call without arguments wraps an empty array.
                return ObjectWrapper.wrap(args == null ? new Object[0] : args);
            } else if (method.getReturnType() == boolean.class) {
                // A proxy method with a primitive boolean return would fail when returning null,
                // so false is returned.
                return false;
            }
            return null;
        });
    }

    static String marker(MarkerOptions marker) {
        // Gives text such as a title followed by 52.2297, 21.0122, which the expected lists below
        // are built in.
        return marker.getTitle() + " " + marker.getPosition().latitude + ", " + marker.getPosition().longitude;
    }

    @Test
    public void theVisitsPositionsAndALocatedCustomerAreMarked() {
        MainScreen main = annaAuditsJan();

        // Sklep Pod Lipami: located; jan's phone (the seed's positions) was 1.1 km north of it at the start of the visit, 0.7 km east at its end
        KosDetailsScreen details = visitDetails(main, 2);
        // The customer's stored coordinates show as latitude then longitude.
        assertEquals("52.2297 21.0122", text(details, R.id.details_customer_location_x) + " " + text(details, R.id.details_customer_location_y));
        assertEquals(true, text(details, R.id.details_visit_end).endsWith(": 2026-03-05 10:20:00"));
        assertEquals(true, text(details, R.id.details_visit_distance_from_customer_start).endsWith(" 1.112 km"));
        assertEquals(true, text(details, R.id.details_visit_distance_from_customer_end).endsWith(" 0.681 km"));
        MapScreen map = map(details);
        // The start marker is 0.01 degrees of latitude north, about 1.112 km. The end marker is
        // 0.01 degrees of longitude east, which at latitude 52.23 is 1.112 km times cos 52.23,
        // about 0.681 km, matching the distances asserted above.
        assertEquals(List.of(map.getString(R.string.visit_kos_details_customer_location) + " 52.2297, 21.0122",
                map.getString(R.string.visit_kos_details_visit_start_location) + " 52.2397, 21.0122",
                map.getString(R.string.visit_kos_details_visit_end_location) + " 52.2297, 21.0222"),
                markers.stream().map(CustomerMapTest::marker).collect(java.util.stream.Collectors.toList()));
        // A single camera move, whose recorded arguments are the customer's position and a zoom of
        // 12.
        assertEquals("[lat/lng: (52.2297,21.0122), 12.0]", cameraMoves());

        // Hurtownia Mazowsze: its location isn't confirmed (geo status 0): no customer marker, the camera on the start
        details = visitDetails(main, 1);
        String noData = details.getString(R.string.no_details_data);
        // Without a confirmed location, both coordinates show the no-data text and no start
        // distance can be computed.
        assertEquals(noData + " " + noData, text(details, R.id.details_customer_location_x) + " " + text(details, R.id.details_customer_location_y));
        assertEquals(true, text(details, R.id.details_visit_distance_from_customer_start).endsWith(noData));
        map = map(details);
        // Only the start and end markers appear, since the customer has no confirmed position.
        assertEquals(List.of(map.getString(R.string.visit_kos_details_visit_start_location) + " 52.18, 20.8",
                map.getString(R.string.visit_kos_details_visit_end_location) + " 52.17, 20.8"),
                markers.stream().map(CustomerMapTest::marker).collect(java.util.stream.Collectors.toList()));
        // With no customer position, the camera centres on the visit's start position instead.
        assertEquals("[lat/lng: (52.18,20.8), 12.0]", cameraMoves());
    }

    /** The camera's moves, each the arguments of its CameraUpdateFactory call. */
    String cameraMoves() {
        // Each recorded move is cast to Object[], which holds because the recorder always wraps an
        // argument array.
        return camera.stream().map(move -> java.util.Arrays.toString((Object[]) move)).collect(java.util.stream.Collectors.joining(" "));
    }
}
