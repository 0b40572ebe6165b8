/*
 * Tab keys that serve as tab identifiers and, with a "_sequence" suffix added, as the registry
 * names of each tab's position.
 */
package pl.sellero.sfa.presentation.customercard

internal const val TAB_MAIN = "visit_tab_customer_card"
internal const val TAB_VISIT = "visit_tab_visit"
internal const val TAB_MERCH_LIST = "visit_tab_supplier"
internal const val TAB_WPP_LIST = "visit_tab_wpp"
internal const val TAB_HISTORICAL_VISIT = "visit_tab_visit_history"
internal const val TAB_HISTORICAL_VISIT_BY_MERCH = "visit_tab_supplier_history"
internal const val TAB_HISTORICAL_SALES = "visit_tab_sales_doc"
internal const val TAB_HISTORICAL_DEPOT = "visit_tab_warehouse_doc"
