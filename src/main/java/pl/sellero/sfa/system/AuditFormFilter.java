package pl.sellero.sfa.system;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.SysRegistryUtils;

/**
 * Filters the list of visit forms in order to hide forms based on registry-configured queries
 */
public class AuditFormFilter {
    private AuditFormFilterCallback callback;
    private Vector<CustomerVisitItem> filteredForms = null;
    private Iterator<CustomerVisitItem> iterator = null;
    private String customerId;

    public AuditFormFilter(String customerId, AuditFormFilterCallback callback) {
        this.callback = callback;
        this.customerId = customerId;
    }

    public void filter(List<CustomerVisitItem> items) {
        filteredForms = new Vector<>(items);
        iterator = filteredForms.iterator();

        // Starting custom queries checks in order to detect whether some forms should be hidden
        filter();
    }

    /**
     * Walks the remaining forms and starts the hide query of the first one that has one configured
     */
    private void filter() {
        boolean inputDataType = false;

        while((inputDataType == false) && (iterator.hasNext() == true)) {
            CustomerVisitItem item = iterator.next();

            // Gets attribute depending on the visit item type
            String format = getVisitListHideItemSqlzId(item);
            String key = String.format(format, item.getId());
            int registry = SysRegistryUtils.getInstance().getRegistryValue(key, 0);

            if(registry != 0) {
                // Performing query
                executeSql(registry);
                inputDataType = true;
                break;
            }
        }

        // If there are not more items, trigger callback
        if((iterator.hasNext() == false) && (inputDataType == false)) {
            callback.onFiltered(filteredForms);
        }
    }

    /**
     * Gets Hide item registry key depending on form type.
     *
     * @return registry key format of the hide query
     */
    private String getVisitListHideItemSqlzId(CustomerVisitItem item) {
        String format;

        switch (item.getType()) {
            case 3:
            case 5:
            case 333:
            case 334:
            case 102:
            case 103:
            case 104:
                format = "visit_list_hide_item_uinid%d_sqlzid";
                break;

            default:
                format = "visit_list_hide_item_uifid%d_sqlzid";
        }

        return  format;
    }

    /*
     * Execute generic sql with generator task
     */
    private void executeSql(int id) {
        // Creating params
        List<String[]> params = new ArrayList<>();
        params.add(new String[]{ id  + "", null });

        // And starting query manager
        ReportsGeneratorTask task = new ReportsGeneratorTask(new SqlListener(),
                3, params);
        task.execute(new String[]{ null, customerId, null });
    }

    /**
     * Detects whether query returns 1 in order to keep element
     */
    private class SqlListener implements  ReportsGeneratorTask.ReportsGeneratorTaskListener {

        @Override
        public void reportGenerated(String reportTitle, String title, int reportType, String data) {
            // If return is not 1 we should hide
            if((data== null) || (data.equals("1") == false)) {
                iterator.remove();
            }

            // Continue with the remaining items
            filter();
        }

        @Override
        public void reportGenerationCancelled() { }
    }

    /**
     * Interface to perform action after filter task is finished
     */
    public interface AuditFormFilterCallback {
        void onFiltered(Vector<CustomerVisitItem> filteredForms);
    }
}
