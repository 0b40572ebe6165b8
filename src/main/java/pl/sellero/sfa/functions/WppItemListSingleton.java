/*
 * Caches one list of WppItem objects for the most recently loaded client in a lazily created,
 * process-wide instance. getWppItemList returns the cached list through the listener when it
 * belongs to the same client id. Otherwise it calls initWppItemList, which builds a new list with
 * WppItemListPreparer and stores it together with the client id once the preparer's callback runs.
 */
package pl.sellero.sfa.functions;

import android.content.Context;

import java.util.List;

import pl.sellero.sfa.data.wpp.OnFinishListener;
import pl.sellero.sfa.data.wpp.WppItem;
import pl.sellero.sfa.data.wpp.WppItemListPreparer;

public class WppItemListSingleton {

    private static WppItemListSingleton instance = null;

    private List<WppItem> wppItemList;
    private String savedClientId;

    public static WppItemListSingleton getInstance() {
        if (instance == null) {
            instance = new WppItemListSingleton();
        }

        return instance;
    }

    public void initWppItemList(Context activityContext, String clientId, OnFinishListener<List<WppItem>> listener) {
        WppItemListPreparer wppItemListPreparer = new WppItemListPreparer(activityContext, clientId);

        // The cache and the client id are set only inside this callback, so a request for the same
        // client made before the callback runs starts another build.
        wppItemListPreparer.processWppItemList(wppItemList -> {

                    this.wppItemList = wppItemList;
                    savedClientId = clientId;

                    if (listener != null) {
                        listener.finish(wppItemList);
                    }
                }
        );
    }

    public void getWppItemList(Context activityContext, String clientId, OnFinishListener<List<WppItem>> listener) {
        // The list is rebuilt when nothing is cached, when no client is saved, or when the client
        // differs. A null clientId always rebuilds, because equals(null) is false.
        if (wppItemList == null || savedClientId == null || !savedClientId.equals(clientId)) {
            initWppItemList(activityContext, clientId, wppItemList -> listener.finish(this.wppItemList));
        } else {
            listener.finish(wppItemList);
        }
    }
}
