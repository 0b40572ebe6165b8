/*
 * Runs after data is saved. For each product key in the given form map it looks up a stored price
 * row for this visit and, when one exists, replaces that product's pair with (false, true);
 * refreshView then passes control to the supplied callback. The map passed in is changed in place,
 * so the caller sees the updates.
 */
package pl.sellero.sfa.utils.vispera;

import android.util.Pair;

import java.util.Map;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.visit.VisitContainerTable;

import timber.log.Timber;

public class ExecuteDependenciesAction implements SharkBlueResponseHandler.AfterDataSavedAction {
    public static final String TAG = "ExecuteDependenciesAction";

    private final int visitId;
    private final Map<String, Pair<Boolean, Boolean>> formItems;
    private final OnRefreshView onRefreshView;

    public ExecuteDependenciesAction(final int visitId,
                              final Map<String, Pair<Boolean, Boolean>> formItems,
                              final OnRefreshView onRefreshView) {
        this.visitId = visitId;
        this.formItems = formItems;
        this.onRefreshView = onRefreshView;
    }

    @Override
    public void execute() {
        VisitContainerTable.VisperaSharkBlueProductPrice table;
        // Keys must be numeric strings, since each is parsed with Long.valueOf, which throws on
        // anything else.
        for (String productGID : formItems.keySet()) {
            Timber.i("Grid product: %s", productGID);
            table = new VisitContainerTable.VisperaSharkBlueProductPrice().load(SFARuntime.getInstance().getSfaDb(),
                    (long)visitId, Long.valueOf(productGID));
            if (table != null) {
                Timber.i("Setting product [%s] as available", productGID);
                formItems.put(productGID, Pair.create(false, true));
            }
        }
    }

    @Override
    public void refreshView() {
        onRefreshView.refreshView();
    }

    public interface OnRefreshView {
        void refreshView();
    }
}
