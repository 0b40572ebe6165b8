/*
 * Fills a contact selection item with the contacts of the chosen supplier. The map from supplier
 * id to contact rows is given at construction. Each selection replaces the item's sloValues and
 * refreshes its spinner.
 */
package pl.sellero.sfa.data;

import java.util.Map;
import java.util.Vector;

public class SupplierItemSelectedListener
{
    SimpleFormItem                      supplierContactItem;
    Map<Integer, Vector<String[]>>   supplierContactMap;


    public SupplierItemSelectedListener(SimpleFormItem supplierContactItem, Map<Integer, Vector<String[]>> supplierContactMap)
    {
        this.supplierContactItem = supplierContactItem;
        this.supplierContactMap = supplierContactMap;
    }


    public void onSuplierSelected(int supplierId)
    {
        Vector<String[]> supplierContacts;

        // A supplier id of 0, or a supplier with no contacts, gets a single placeholder row with
        // id 0 and the item becomes read-only. A supplier with contacts makes the item editable.
        if (supplierId != 0)
        {
            supplierContacts = supplierContactMap.get(supplierId);
            if ((supplierContacts == null) || (supplierContacts.size() == 0))
            {
                supplierContacts = new Vector<String[]>();
                supplierContacts.add(new String[]{"0", "-- brak --", null});
                supplierContactItem.setEditable(false);
            }
            else
            {
                supplierContactItem.setEditable(true);
            }
        }
        else
        {
            supplierContacts = new Vector<String[]>();
            supplierContacts.add(new String[]{"0", "-- brak --"});
            supplierContactItem.setEditable(false);
        }

        // The spinner is refreshed after the values are replaced, so it shows the new list.
        supplierContactItem.setSloValues(supplierContacts);
        supplierContactItem.setSloValuesOnSpinner();
    }
}
