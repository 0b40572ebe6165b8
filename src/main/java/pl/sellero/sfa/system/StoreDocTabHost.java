package pl.sellero.sfa.system;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.StoreDocumentDetailsHeaderFragment;

/**
 * Customized tab hosted to prevent activating other tabs when not all data have been input to the active tab.
 *
 */
public class StoreDocTabHost extends FragmentTabHost {

    private int docType;

    private StoreDocumentDetailsHeaderFragment headerFragment;

    /**
     * Customized tab hosted to prevent activating other tabs when not all data have been input to the active tab.
     * @param context Activity context in which is used
     */
    public StoreDocTabHost(Context context) {
        super(context);
    }

    /**
     * Customized tab hosted to prevent activating other tabs when not all data have been input to the active tab.
     * @param context Activity context in which is used
     * @param attrs Attrs
     */
    public StoreDocTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentTab(int index) {

        // Per-type registry switch. For example, docType 5 gives a key ending in "for_type5".
        // setDocType must be called before tabs change, and the default 0 skips the check.
        int beforeBeforeIsRequired = SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_complete_header_before_items_is_required_for_type" + docType, 0);
        boolean pass = true;
        if(beforeBeforeIsRequired == 1) {
            // items tab
            if(index == 1) {
                // Without a header fragment the switch is allowed.
                if(headerFragment != null) {
                    pass = headerFragment.checkMandatory();
                }
            }
        }
        // When the header check fails, the current tab stays as it is.
        if(pass) {
            super.setCurrentTab(index);
        }
    }

    /**
     * Set document header form
     * @param headerFragment Document header form
     */
    public void setHeaderFragment(StoreDocumentDetailsHeaderFragment headerFragment) {
        this.headerFragment = headerFragment;
    }

    /**
     * Id of the document type
     * @param docType Id of the document type
     */
    public void setDocType(int docType) {
        this.docType = docType;
    }
}
