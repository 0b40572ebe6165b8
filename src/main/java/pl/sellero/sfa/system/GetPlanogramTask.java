/*
 * Builds, on a background thread, the list of planograms to show for one object and customer.
 * doInBackground reads active assignments joined with their planograms in UMS_SORT order. It drops
 * each one whose customer or representative group forbids it, whose validity range excludes today
 * or, for type 2, whose shelf listings do not match the products list's current shelves. Each
 * planogram that is kept goes to fillFields, which loads its fields from UI_MAPA_GRAF_POLE. The
 * constructor's customer id feeds only the customer group check; the object id arrives as the
 * first task parameter.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.Planogram;
import pl.sellero.sfa.data.PlanogramField;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SysRegistryUtils;

public class GetPlanogramTask extends AsyncTask<Integer, Integer, ArrayList<Planogram>> {

    /**
     * Lists the shelf listing ids linked to one planogram; it is queried only for type 2
     * planograms.
     */
    private final String mapListingQuery = "select UMZ_ID_SZPO from UI_MAPA_GRAF_SZPO where UMZ_ID_UMG = ?";
    /**
     * Held as text because the customer group check takes the id as a string.
     */
    private String customerId;

    public GetPlanogramTask(int customerId) {
        super();
        this.customerId = Integer.toString(customerId);
    }

    public GetPlanogramTask(String customerId) {
        super();
        this.customerId = customerId;
    }

    /**
     * params[0] is matched against UMS_ID_OBIEKT. An SQLiteException on the main query yields an
     * empty list instead of an error.
     */
    @Override
    protected ArrayList<Planogram> doInBackground(Integer... params) {

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        ArrayList<Planogram> planograms = new ArrayList<Planogram>();

        Cursor mappings = null;
        try {
            mappings = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery(
                            "select * from UI_MAPA_GRAF_PRZYPISANIE join UI_MAPA_GRAF on UMS_ID_UMG = UMG_ID where UMS_ID_OBIEKT=? and UMS_AKTYW=1 and UMG_AKTYW=1 and UMS_ENUM_OBIEKT=1 order by UMS_SORT",
                            new String[] { params[0].toString() });
        } catch (SQLiteException e) {
            e.printStackTrace();
            return planograms;
        }


        if (mappings.moveToFirst()) {
            while (!mappings.isAfterLast()) {
                int customersGroupTypeDef = mappings.getInt(mappings.getColumnIndex("UMS_ENUM_KLI"));
                String customersGroupId = Integer.toString(mappings.getInt(mappings.getColumnIndex("UMS_ID_ZB_KLI")));
                int repsGroupTypeDef = mappings.getInt(mappings.getColumnIndex("UMS_ENUM_REP"));
                String repsGroupId = Integer.toString(mappings.getInt(mappings.getColumnIndex("UMS_ID_ZB_REP")));

                boolean filtrOdbiorcyGood = GroupMembershipUtils.checkAllowedCustomers(customerId,
                        customersGroupTypeDef, customersGroupId);
                boolean filtrRepGood = GroupMembershipUtils.checkAllowedRep(repsGroupTypeDef, repsGroupId);

                if (!filtrOdbiorcyGood || !filtrRepGood) {
                    mappings.moveToNext();
                    continue;
                }

                Date validFrom = null;
                Date validTo = null;
                // A date that fails to parse leaves that bound null, so the range stays open on
                // that side.
                try {
                    validFrom = formatter.parse(mappings.getString(mappings.getColumnIndex("UMS_WAZNE_OD")));
                } catch (ParseException e1) {
                }

                try {
                    validTo = formatter.parse(mappings.getString(mappings.getColumnIndex("UMS_WAZNE_DO")));
                } catch (ParseException e1) {
                }

                // Sets today to midnight so that it compares by day with dates parsed from
                // yyyy-MM-dd, which also fall at midnight. A plan whose UMS_WAZNE_DO is today is
                // still kept, because now.after(validTo) is false; a plan starting today also
                // passes.
                Calendar cal_now = Calendar.getInstance();
                cal_now.set(Calendar.HOUR_OF_DAY, 0);
                cal_now.set(Calendar.MINUTE, 0);
                cal_now.set(Calendar.SECOND, 0);
                cal_now.set(Calendar.MILLISECOND, 0);
                Date now = cal_now.getTime();

                if ((validFrom != null && now.before(validFrom)) || (validTo != null && now.after(validTo))) {
                    mappings.moveToNext();
                    continue;
                }

                Planogram planogram = new Planogram();
                planogram.id = mappings.getInt(mappings.getColumnIndex("UMG_ID"));

                // Plans of any type other than 2 pass this check without a listing lookup.
                boolean isPermittedByListing = true;
                // check if planogram is related to product listing
                int planogramTypeEnum = mappings.getInt(mappings.getColumnIndex("UMG_ENUM_TYP"));
                if (planogramTypeEnum == 2) {
                    // planogram is linked to product listing only if one of the
                    // listings (sets of shelves) assigned to
                    // the planogram is available for the customer
                    Vector<String> allowedListings = ProductsList.getInstance()
                            .getCurrentlySetShelves();

                    Cursor matchedListingCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(mapListingQuery, 
                            new String[] {String.valueOf(planogram.id)});
                    
                    // A type 2 plan is kept only if one of its UMZ_ID_SZPO values equals a current
                    // shelf id as text, so a null shelf list drops it. The loop condition stops
                    // reading rows at the first match.
                    isPermittedByListing = false;
                    while (matchedListingCursor.moveToNext() && !isPermittedByListing) {
                        String mapId = matchedListingCursor.getString(0);

                        if (allowedListings != null) {
                            for (String listingId : allowedListings) {
                                System.err.println("mapListingId " + mapId + " vs availableListing " + listingId);
                                if (mapId.equals(listingId)) {
                                    isPermittedByListing = true;
                                    break;
                                }
                            }
                        }
                    }
                    matchedListingCursor.close();
                }

                if (isPermittedByListing) {
                    // Display details are read only for kept plans, from the same joined row.
                    planogram.showGraph = mappings.getInt(mappings.getColumnIndex("UMG_POKAZ_GRAF"));
                    planogram.access = mappings.getInt(mappings.getColumnIndex("UMG_DOSTEP_FORM"));
                    planogram.text = mappings.getString(mappings.getColumnIndex("UMS_TEKST1"));
                    fillFields(planogram);
                    planograms.add(planogram);
                }

                mappings.moveToNext();
            }

        }
        mappings.close();

        return planograms;
    }

    /**
     * Loads fields only when the planogram has none yet, replacing its empty list with a new one;
     * a planogram that already has fields is left as it is.
     */
    private void fillFields(Planogram planogram) {

        if (planogram.fields.size() == 0) {
            planogram.fields = new ArrayList<PlanogramField>();
        } else {
            return;
        }

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor fields = db.rawQuery("Select * from UI_MAPA_GRAF_POLE where UMP_ID_UMG=?",
                new String[] { Integer.toString(planogram.id) });

        // Picks which product column serves as fallback alt text: column 1 when
        // prod_list_use_product_desc is 1, otherwise column 2.
        boolean desc = SysRegistryUtils.getInstance().getRegistryValue("prod_list_use_product_desc", 0) == 1;
        int i = 2;
        if (desc)
            i = 1;

        if (fields.moveToFirst()) {
            while (!fields.isAfterLast()) {
                PlanogramField field = new PlanogramField();
                field.marked = false;
                String shapeStr = fields.getString(fields.getColumnIndex("UMP_KSZTALT"));
                // Strips spaces from the coordinates and splits them on commas into integers, e.g.
                // "10, 20,30" gives 10, 20 and 30. A part that is not a number throws
                // NumberFormatException.
                String wspStr = fields.getString(fields.getColumnIndex("UMP_WSPOLRZEDNE")).replaceAll(" ", "");

                String[] split = wspStr.split(",");

                List<Integer> shape = new ArrayList<Integer>();
                for (String xx : split) {
                    shape.add(Integer.valueOf(xx));
                }

                field.row = fields.getInt(fields.getColumnIndex("UMP_WIERSZ"));
                field.column = fields.getInt(fields.getColumnIndex("UMP_KOLUMNA"));

                String value = fields.getString(fields.getColumnIndex("UMP_WARTOSC"));

                // UMP_WARTOSC holds the off and on values joined by a pipe, so "A|B" gives off A
                // and on B. A single value X is padded to off "0" and on X.
                String[] values = value.split("\\|");
                if (values.length < 2) {
                    values = new String[] { "0", values[0] };
                }
                field.valueOff = values[0];
                field.valueOn = values[1];

                field.number = fields.getInt(fields.getColumnIndex("UMP_POLE_NR"));
                field.alt = fields.getString(fields.getColumnIndex("UMP_TEKST"));

                // A field without its own text borrows one from the first product whose first
                // column equals the field's row number; if no product matches, alt stays as read.
                if (field.alt == null || field.alt.length() == 0) {
                    // get alt from prodlist
                    List<String[]> products = ProductsList.getInstance().getProductsToShow();
                    for (String[] product : products) {
                        if (product[0].equals(Integer.toString(field.row))) {
                            field.alt = product[i];
                            break;
                        }
                    }
                }

                // Hands the shape name and coordinate list to the field together, after its other
                // values are set.
                field.setShape(shapeStr, shape);

                planogram.fields.add(field);
                fields.moveToNext();
            }
        }
        fields.close();
    }

}
