/*
 * Supplies the customer card screen with settings-driven data for one customer: which tabs to show
 * and in what order, which WPP list fragment to use, two text colors and a logo description. Tab
 * choices come from SysRegistryUtils registry values. Colors and logo come from repository tables,
 * and each row is filtered by the GroupMembershipUtils customer and rep checks. Both run through
 * the shared scheduler transformers, and the logo stream emits only after updateLogo pushes a
 * request into the private subject.
 */
package pl.sellero.sfa.presentation.customercard

import android.os.Environment
import androidx.core.util.Pair
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.Hashtable
import kotlin.LazyThreadSafetyMode
import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.common.data.LogoModel
import pl.sellero.sfa.common.utils.applyObservableSchedulers
import pl.sellero.sfa.common.utils.applySingleSchedulers
import pl.sellero.sfa.data.CustomersList
import pl.sellero.sfa.data.GroupMembershipUtils
import pl.sellero.sfa.data.SysRegistryUtils
import pl.sellero.sfa.fragments.WppItemsListFragment
import pl.sellero.sfa.fragments.WppItemsSplitListFragment
import pl.sellero.sfa.fragments.WppListFragment
import pl.sellero.sfa.presentation.base.BaseViewModel
import pl.sellero.sfa.system.CustomersListManager

class CustomerCardViewModel(
        val isWorkPlanMode: Boolean,
        val customerId: String,
        private val customersListManager: CustomersListManager
) : BaseViewModel(), Outputs {

    private val logoModelDataRequested = PublishSubject.create<Boolean>()

    // Maps the configured sequence number of each visible tab to its tab key
    val tabOrder: Hashtable<String, String> by lazy(LazyThreadSafetyMode.NONE) { Hashtable<String, String>().apply {
        val registry = SysRegistryUtils.getInstance()
        val sfaDb = SFARuntime.getInstance().sfaDb
        val db = sfaDb.getReadableDatabase()

        if (!(isWorkPlanMode && registry.getRegistryValue(db, "work_plan_tab_customer_card_hide", 0) != 0)) {
            put(registry.getStringRegistryValue(db, TAB_MAIN + "_sequence", "1"), TAB_MAIN)
        }
        if (!(isWorkPlanMode && registry.getRegistryValue(db, "work_plan_tab_visit_history_hide", 0) != 0)) {
            put(registry.getStringRegistryValue(db, TAB_HISTORICAL_VISIT + "_sequence", "4"), TAB_HISTORICAL_VISIT)
        }
        if (!(isWorkPlanMode && registry.getRegistryValue(db, "work_plan_tab_sales_doc_hide", 1) != 0)) {
            put(registry.getStringRegistryValue(db, TAB_HISTORICAL_SALES + "_sequence", "5"), TAB_HISTORICAL_SALES)
        }
        if (!(isWorkPlanMode && registry.getRegistryValue(db, "work_plan_tab_sales_wpp_hide", 1) != 0)) {
            put(registry.getStringRegistryValue(db, TAB_WPP_LIST + "_sequence", "3"), TAB_WPP_LIST)
        }

        // visit_mode 1 swaps the visit and warehouse document tabs for the supplier and supplier
        // history tabs; both pairs default to sequences 2 and 6, so they never collide with each
        // other.
        if (registry.getRegistryValue("visit_mode", 0) == 1) {
            if (!(isWorkPlanMode && registry.getRegistryValue(db, "work_plan_tab_supplier_hide", 1) != 0)) {
                put(registry.getStringRegistryValue(db, TAB_MERCH_LIST + "_sequence", "2"), TAB_MERCH_LIST)
            }
            if (!(isWorkPlanMode && registry.getRegistryValue(db, "work_plan_tab_supplier_history_hide", 1) != 0)) {
                put(registry.getStringRegistryValue(db, TAB_HISTORICAL_VISIT_BY_MERCH + "_sequence", "6"), TAB_HISTORICAL_VISIT_BY_MERCH)
            }
        } else {
            if (!(isWorkPlanMode && registry.getRegistryValue(db, "work_plan_tab_visit_hide", 1) != 0)) {
                put(registry.getStringRegistryValue(db, TAB_VISIT + "_sequence", "2"), TAB_VISIT)
            }
            if (!(isWorkPlanMode && registry.getRegistryValue(db, "work_plan_tab_warehouse_doc_hide", 1) != 0)) {
                put(registry.getStringRegistryValue(db, TAB_HISTORICAL_DEPOT + "_sequence", "6"), TAB_HISTORICAL_DEPOT)
            }
        }
    } }
    /**
     * These three getters ask the manager on every read, so they reflect its current state rather
     * than a cached one.
     */
    val blockedMessage: String
        get() = customersListManager.blockedMessage
    val isShowListForThisCustomer: Boolean
        get() = customersListManager.isShowListForThisCustomer
    val isBlockVisitForDeletedCustomers: Boolean
        get() = customersListManager.isBlockVisitForDeletedCustomers
    /**
     * Read from the registry on each access: 2 gives the items list, 3 the split list, and any
     * other value, including the default 1, the plain WPP list.
     */
    val wppListClass: Class<*>
        get() = when (SysRegistryUtils.getInstance().getRegistryValue("wpp_list_display_mode", 1)) {
            2 -> WppItemsListFragment::class.java
            3 -> WppItemsSplitListFragment::class.java
            else -> WppListFragment::class.java
        }
    val textColor: Single<Pair<String, String>>
        get() =
            Single.fromCallable<Pair<String, String>> {
                var isIntro = ""
                var categories = ""
                var introFound = false
                var categoriesFound = false
                val sfaDb = SFARuntime.getInstance().sfaDb
                val query = "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, RLD_TXT, RLD_NR_UIO " +
                        "from REPO_PRZYPISANIE join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join REPO_ELEMENT on RTM_ID = RTL_ID_REPO " +
                        "join REPO_ELEMENT_DANE on RLD_ID_RTL = RTL_ID where RTL_ENUM_TYP = ? and RTP_WAZNE_OD <= date('now') " +
                        "and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and RTM_AKTYW = 1 and RTL_AKTYW = 1 " +
                        "and (RLD_NR_UIO = 101 or RLD_NR_UIO = 102)" +
                        "order by RTM_SORT, RTP_SORT, RTL_SORT, RTM_ID, RTP_ID, RTL_ID"
                val cursor = sfaDb.readableDatabase.rawQuery(
                    query,
                    arrayOf("5")
                )
                // Field 101 holds the first color, field 102 the second one
                while (cursor.moveToNext() && (!introFound || !categoriesFound)) {
                    // Rows arrive in the query's sort order and the loop ends once both fields are
                    // filled, so the first allowed row for each field wins; a field with no
                    // allowed row stays an empty string.
                    if (GroupMembershipUtils.checkAllowedCustomers(customerId, cursor.getInt(0), cursor.getString(1))
                        && GroupMembershipUtils.checkAllowedRep(cursor.getInt(2), cursor.getString(3))
                    ) {
                        if (cursor.getInt(5) == 101) {
                            isIntro = cursor.getString(4)
                            introFound = true
                        } else if (cursor.getInt(5) == 102) {
                            categories = cursor.getString(4)
                            categoriesFound = true
                        }
                    }
                }
                cursor.close()
                Pair(isIntro, categories)
            }.compose(applySingleSchedulers())

    var isAllowedToExitVisit: Boolean = false
    var refreshVisitList: Boolean = false

    // A status outside the configured range is only overwritten when it is listed in the reread values
    fun gpsStatusToOverwrite(): Boolean {
        // The field number and both range limits come from the registry, defaulting to 142 and
        // 99..278; a field value that is not an integer makes toInt throw NumberFormatException.
        val geoStatus = CustomersList.getInstance().getCustomerFieldValue(customerId, SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_geo_status_field_no", "142")).toInt()
        // With the defaults, status 150 lies in range and gives true, status 10 is outside but
        // listed and gives true, and status 5 is outside and unlisted and gives false.
        return if (geoStatus
                        !in SysRegistryUtils.getInstance().getRegistryValue("gps_location_customer_card_geo_status_reread_values_lower_limit", 99)
                        ..SysRegistryUtils.getInstance().getRegistryValue("gps_location_customer_card_geo_status_reread_values_upper_limit", 278)) {
            // dropLastWhile removes empty pieces left by a trailing comma, as in "10,99,", so
            // toInt never sees them.
            SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_geo_status_reread_values", "10,99")
                    .split(",".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .map { it.toInt() }
                    .contains(geoStatus)
        } else {
            true
        }
    }

    /**
     * switchMap starts a fresh query per request and drops any earlier query still running; since
     * the subject keeps no value, a request sent before anyone subscribes is lost.
     */
    override val logoModel: Observable<LogoModel> =
            logoModelDataRequested.switchMap { getUpdateLogoObservable() }

    /**
     * Subscribe to logoModel first; only the event matters, the Boolean sent is not read.
     */
    fun updateLogo() {
        logoModelDataRequested.onNext(true)
    }

    private fun getUpdateLogoObservable(): Observable<LogoModel> {
        return Observable.fromCallable<LogoModel> {
            var logoFilePath: String? = null
            var hexCrc: String? = null
            var logoId = 0
            var logoName: String? = null
            val sfaDb = SFARuntime.getInstance().sfaDb
            val logoCursor = sfaDb.readableDatabase.rawQuery(("select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, DPB_PLIK_NAZWA, DPB_CRC, DPB_ID, DPB_NAZWA " +
                    "from REPO_PRZYPISANIE join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join REPO_ELEMENT on RTM_ID = RTL_ID_REPO " +
                    "join DANE_PODST_BLOB on RTL_ID_OBIEKT = DPB_ID where RTL_ENUM_TYP = 1 and RTL_ENUM_OBIEKT = 1 " +
                    "and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and RTM_AKTYW = 1 " +
                    "and RTL_AKTYW = 1 and DPB_ENUM_TYP = 9;"), null
            )
            // The loop stops at the first row passing both checks; the query has no ORDER BY, so
            // which row that is follows the database's row order.
            while (logoCursor.moveToNext() && logoFilePath == null) {
                if (GroupMembershipUtils.checkAllowedCustomers(customerId, logoCursor.getInt(0), logoCursor.getString(1))
                    && GroupMembershipUtils.checkAllowedRep(logoCursor.getInt(2), logoCursor.getString(3))
                ) {
                    logoFilePath = logoCursor.getString(4)
                    hexCrc = logoCursor.getString(5)
                    logoId = logoCursor.getInt(6)
                    logoName = logoCursor.getString(7)
                }
            }
            logoCursor.close()
            // With no passing row the model holds id 0 and null path, checksum and name; the last
            // flag is true only when a path was found and that file exists under SFA/pdata on
            // external storage.
            LogoModel(
                    logoId,
                    logoFilePath,
                    hexCrc,
                    logoName,
                    logoFilePath != null && File(Environment.getExternalStorageDirectory().toString() + "/SFA/pdata/" + logoFilePath).exists()
            )
        }.compose(applyObservableSchedulers())
    }

}
