/*
 * Sends an order to the server for evaluation and merges the server's answer back into the
 * caller's order. parseOrderData turns the order header and product map into JSON, writes and zips
 * it on external storage, posts it with credentials read from persistent settings, then reads the
 * JSON reply file. Matching products get the server's field values copied in, with quantity and
 * tax rate re-derived and totals summed; products the server left out are dropped and extra server
 * products are added. The header form items and ProductsList are then updated in place. Error text
 * and the server order number are kept in static fields, so the getters only mean something after
 * a call.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DataParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class OrderEvaluationManager {
    /**
     * Return codes of parseOrderData: CHANGE when a quantity was altered or the server added a
     * product, NO_CHANGE when the reply matched the order, FAIL on any I/O, parse or
     * server-reported error.
     */
    public static final int ORDER_EVALUATION_RES_CHANGE = 1;
    public static final int ORDER_EVALUATION_RES_NO_CHANGE = 0;
    public static final int ORDER_EVALUATION_FAIL = -1;

    public static final String SERVER_ORDER_PATH = "SFAServerAndroid-war/order";

    private static final String TAG = "OrderEvaluationManager";

    /**
     * Paths relative to the external storage root: the JSON is written to the first, zipped into
     * the second and then deleted, and the server reply is saved to the third.
     */
    public static String TEMP_ORDER_JSON_FILE = "SFA/json_order";
    public static String ZIP_ORDER_JSON_FILE = "SFA/json_order.zip";
    public static String SERVER_RESPONSE_FILE = "SFA/json_respone";

    /**
     * Shared across calls and read through the getters below; the two error fields are set on
     * failure paths, the order id on success, and each keeps its last value until overwritten.
     */
    private static String sapErrorName;
    private static String sapErrorMessage;
    private static String sapOrderId;

    /**
     * Returns one of the codes above. The products map is keyed by product id, and the first
     * hashtable of each vector maps integer field ids to string values; these hashtables and the
     * orderData items are changed in place. With checkMainLocDiscounts, the ZSP_UPUST header item
     * supplies a percentage taken off every product's net value; with discountByPercent, each
     * product's field 102 is taken off first as a further percentage.
     */
    @SuppressWarnings("unchecked")
    public static int parseOrderData(List<SimpleFormItem> orderData, Map<String, Vector<Hashtable<Integer, String>>> products, String mainLocation, boolean checkMainLocDiscounts,
                                     boolean discountByPercent) {

        File f = null;
        FileOutputStream out = null;
        String res = DataParser.parseOrderData(orderData, products, mainLocation);

        double orderDiscount = 0;

        // An unparsable ZSP_UPUST leaves the discount at 0; if several items carry that name, the
        // last parsable one wins.
        if (checkMainLocDiscounts) {
            for (SimpleFormItem item : orderData) {
                if (item.getFieldName().equals("ZSP_UPUST")) {
                    try {
                        orderDiscount = Double.parseDouble(item.getValue());
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Save main order data to file
        try {

            // Any IOException while writing returns FAIL before anything is sent to the server.
            f = new File(Environment.getExternalStorageDirectory(), TEMP_ORDER_JSON_FILE);
            out = new FileOutputStream(f);

            if (!f.exists()) {
                f.createNewFile();
            }

            out.write(res.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return ORDER_EVALUATION_FAIL;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        // Once zipped, the plain JSON is removed, so only the zip is left on storage for the
        // upload.
        File zipFile = null;
        if (f != null) {
            zipFile = new File(Environment.getExternalStorageDirectory(), ZIP_ORDER_JSON_FILE);
            ZipManager.zipDataForServer(f, zipFile);
            f.delete();
        }

        // Send order data to server
        Hashtable<String, String> downloadParams = new Hashtable<>();
        // Setting default parameters for the servlet
        downloadParams.put("publication_name", SFARuntime.getInstance().getSfaPersistence().getString("publication_name", ""));
        downloadParams.put("remote_name", SFARuntime.getInstance().getSfaPersistence().getString("remote_name", ""));
        downloadParams.put("user_name", SFARuntime.getInstance().getSfaPersistence().getString("login", ""));
        downloadParams.put("user_pass", SFARuntime.getInstance().getSfaPersistence().getString("password", ""));
        downloadParams.put("action", "order_json");

        // The file parameter holds the zip path relative to external storage.
        downloadParams.put("file", ZIP_ORDER_JSON_FILE);

        Enumeration<String> keys = downloadParams.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // the password is masked so it never reaches the log
            System.err.println("downloadParams.get(key) " + ("user_pass".equals(key) ? "***" : downloadParams.get(key)));
        }

        // Built as address, colon, port and servlet path, e.g. address A and port 8080 give
        // A:8080/SFAServerAndroid-war/order; missing settings leave empty parts.
        String orderAdress = SFARuntime.getInstance().getSfaPersistence().getString("server_address", "") + ":"
                + SFARuntime.getInstance().getSfaPersistence().getString("server_port", "") + "/" + SERVER_ORDER_PATH;

        if (zipFile != null) {

            // The reply is saved to SERVER_RESPONSE_FILE, and the zip is deleted right after
            // connect, before the reply is parsed.
            ServerRequest req = new ServerRequest(orderAdress, downloadParams, SERVER_RESPONSE_FILE);
            req.connect();
            zipFile.delete();

            // Process answer
            Bpower2Logs.Companion.i(TAG, "parseOrderData res !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Map<String, String> additionalResp = new HashMap<>();
            // Returns server products keyed by product id; additionalResp is then read for the
            // header values orderNo, orderError, orderDesc, countryId, orderCurrency and dataReal.
            Hashtable<String, Vector<Hashtable<Integer, String>>> serverRes = DataParser.readJsonFile(
                    Environment.getExternalStorageDirectory() + "/" + SERVER_RESPONSE_FILE, additionalResp);

            // The reply is accepted only when products were parsed and orderError is absent or
            // empty; otherwise the else branch builds the error text.
            if (serverRes != null && (additionalResp.get("orderError") == null || additionalResp.get("orderError").length() == 0)) {
                // evaluate order data
                int baseDataChanged = ORDER_EVALUATION_RES_NO_CHANGE;
                // Running totals over every product kept or added; at the end they replace the
                // header's ZSP_WART_BRUTTO, ZSP_DEC1 and ZSP_DEC2 values.
                double brutto = 0.0;
                double net = 0.0;
                double vat = 0.0;

                Iterator<Map.Entry<String, Vector<Hashtable<Integer, String>>>> iter = products.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, Vector<Hashtable<Integer, String>>> entry = iter.next();
                    String key = entry.getKey();
                    Bpower2Logs.Companion.i(TAG, "Key (prodId):" + key);
                    Vector<Hashtable<Integer, String>> vec = serverRes.get(key);

                    if (vec != null) {
                        // Only the first hashtable of each vector is compared and updated.
                        Hashtable<Integer, String> serverProduct = vec.get(0);
                        Hashtable<Integer, String> orderProduct = entry.getValue().get(0);
                        Bpower2Logs.Companion.i(TAG, "Brutto from server " + serverProduct.get(223) + " net " + serverProduct.get(221) + " vat " + serverProduct.get(222));

                        // Every field the server returned overwrites the order's value, except 101
                        // and 106, which are re-derived below.
                        Iterator<Integer> prodParams = serverProduct.keySet().iterator();
                        while (prodParams.hasNext()) {
                            Integer key1 = prodParams.next();
                            int fieldId = key1;
                            if (fieldId == 101) {
                                // The old field 101 value is copied into field 103 before being
                                // overwritten, so the value from before evaluation stays
                                // available.
                                orderProduct.put(103, orderProduct.get(101));
                                int conf_qty = 0;
                                try {
                                    // The server value is truncated to an int, e.g. "12.0" or
                                    // "12.7" becomes 12; if both parses fail, the error text is
                                    // set, sapErrorMessage is cleared and FAIL is returned with
                                    // products already partly updated.
                                    conf_qty = (int) Double.parseDouble(serverProduct.get(101));
                                } catch (NumberFormatException nfe) {
                                    Bpower2Logs.Companion.e(TAG, "Parsing quantity ex1 " + nfe.getMessage());
                                    try {
                                        conf_qty = Integer.parseInt(serverProduct.get(101));
                                    } catch (NumberFormatException nfe1) {
                                        sapErrorName = SFARuntime.getInstance().getAppContext().getString(R.string.orderEvaluationRes)
                                                + " " + additionalResp.get("orderNo") + ".\n"
                                                + SFARuntime.getInstance().getAppContext().getString(R.string.parsing_sap_quantity_error);
                                        sapErrorMessage = null;
                                        Bpower2Logs.Companion.e(TAG, "Parsing quantity ex2 " + nfe1.getMessage());
                                        return ORDER_EVALUATION_FAIL;
                                    }
                                }
                                // The comparison is textual, so an order value of "12.0" against a
                                // server 12 also counts as a change; any difference makes the
                                // result CHANGE.
                                if (!(orderProduct.get(101).equals(String.valueOf(conf_qty)))) {
                                    baseDataChanged = ORDER_EVALUATION_RES_CHANGE;
                                    orderProduct.put(101, String.valueOf(conf_qty));
                                }
                            } else if (fieldId == 106) {
                                // The server's field 106 becomes part of a registry key together
                                // with country id and currency; the registry yields a slownik id
                                // (default -1), and that row holds the rate as slo_num1 /
                                // slo_num2.
                                String opCountry = additionalResp.get("countryId");
                                String currency = additionalResp.get("orderCurrency");
                                String switchName = "";
                                if (opCountry.equals("2993")) {
                                    switchName = "erp_tax_class_ct2993_cy" + currency + "_u_" + serverProduct.get(106) + "_sloid";
                                } else if (opCountry.equals("2991")) {
                                    switchName = "erp_tax_class_ct2991_cy" + currency + "_k_" + serverProduct.get(106) + "_sloid";
                                }

                                Bpower2Logs.Companion.i(TAG, "switchName " + switchName);

                                int switchValue = SysRegistryUtils.getInstance().getRegistryValue(switchName, -1);
                                SQLiteDatabase sfaDB = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                                Cursor cur = sfaDB.rawQuery("select slo_num1, slo_num2 from slownik where slo_id = ?", new String[]{String.valueOf(switchValue)});
                                double taxRate = 0;

                                if (cur.moveToFirst()) {
                                    int sloNum1 = cur.getInt(0);
                                    int sloNum2 = cur.getInt(1);
                                    Bpower2Logs.Companion.i(TAG, "sloNum1 " + sloNum1 + " sloNum2 " + sloNum2);
                                    // E.g. slo_num1 23 and slo_num2 100 give 0.23; no matching row
                                    // or a zero divisor gives 0.
                                    taxRate = sloNum2 != 0 ? (double) sloNum1 / (double) sloNum2 : 0;
                                }
                                cur.close();

                                Bpower2Logs.Companion.i(TAG, "taxRate " + taxRate);
                                // Field 106 now holds the fraction rather than the server's value,
                                // and the totals below read it from here.
                                orderProduct.put(fieldId, String.valueOf(taxRate));

                            } else {
                                orderProduct.put(fieldId, serverProduct.get(fieldId));
                            }
                        }

                        // set gros/net/vat
                        try {
                            // A missing field 106 counts as no tax; a non-numeric field 221, 106
                            // or 102 makes the whole evaluation return FAIL.
                            double vat2 = orderProduct.get(106) != null ?
                                    Double.parseDouble(orderProduct.get(106)) : 0;
                            double net2 = Double.parseDouble(serverProduct.get(221));

                            // Worked example: net 100 and field 102 "10" give 90; an order
                            // discount of 5 then gives 85.5; a rate of 0.23 gives VAT 19.665 and
                            // gross 105.165.
                            if (discountByPercent) {
                                net2 = net2 - ((Float.valueOf(Float.parseFloat(orderProduct.get(102)))) / 100f) * net2;
                            }

                            // apply the order discount (percent)
                            double orderNetDiscount = orderDiscount / 100d;
                            net2 = net2 - orderNetDiscount * net2;

                            double vatValue2 = vat2 * net2;

                            double brutto2 = net2 + vatValue2;

                            brutto += brutto2;
                            net += net2;
                            vat += vatValue2;
                        } catch (NumberFormatException nfe) {
                            Bpower2Logs.Companion.e(TAG, "Order parsing gross/net/vat exception " + nfe.getMessage());
                            return ORDER_EVALUATION_FAIL;
                        }
                    } else {
                        // product not returned by the server is removed from the order
                        iter.remove();
                    }
                }

                // check for other data added on server
                if (baseDataChanged != ORDER_EVALUATION_FAIL) {
                    // Server products missing from the order are added with field 103 set to "0"
                    // and make the result CHANGE; their quantity and tax rate go through the same
                    // derivation as above.
                    Enumeration<String> newServerProdIds = serverRes.keys();
                    while (newServerProdIds.hasMoreElements()) {
                        String newServerProdId = newServerProdIds.nextElement();

                        if (products.get(newServerProdId) == null) {
                            Bpower2Logs.Companion.i(TAG, "Adding new product from SAP to order prodID: " + newServerProdId + " exid " + serverRes.get(newServerProdId).get(0).get(6));
                            Vector<Hashtable<Integer, String>> vec = new Vector<>();
                            // The server's own hashtable is placed into the order map, so the
                            // changes below are made to the object held in serverRes.
                            products.put(newServerProdId, vec);
                            vec.add(serverRes.get(newServerProdId).get(0));
                            vec.get(0).put(103, "0");

                            int conf_qty = 0;
                            try {
                                conf_qty = (int) Double.parseDouble(vec.get(0).get(101));
                            } catch (NumberFormatException nfe) {
                                Bpower2Logs.Companion.e(TAG, "Parsing quantity ex1 " + nfe.getMessage());
                                try {
                                    conf_qty = Integer.parseInt(vec.get(0).get(101));
                                } catch (NumberFormatException nfe1) {
                                    sapErrorName = SFARuntime.getInstance().getAppContext().getString(R.string.orderEvaluationRes)
                                            + " " + additionalResp.get("orderNo") + ".\n"
                                            + SFARuntime.getInstance().getAppContext().getString(R.string.parsing_sap_quantity_error);
                                    sapErrorMessage = null;
                                    Bpower2Logs.Companion.e(TAG, "Parsing quantity ex2 " + nfe1.getMessage());
                                    return ORDER_EVALUATION_FAIL;
                                }
                            }
                            vec.get(0).put(101, String.valueOf(conf_qty));


                            // set taxClass switch
                            String opCountry = additionalResp.get("countryId");
                            String currency = additionalResp.get("orderCurrency");
                            String switchName = "";
                            if (opCountry.equals("2993")) {
                                switchName = "erp_tax_class_ct2993_cy" + currency + "_u_" +
                                        vec.get(0).get(106) + "_sloid";
                            } else if (opCountry.equals("2991")) {
                                switchName = "erp_tax_class_ct2991_cy" + currency + "_k_" +
                                        vec.get(0).get(106) + "_sloid";
                            }
                            Bpower2Logs.Companion.i(TAG, "switchName " + switchName);

                            int switchValue = SysRegistryUtils.getInstance().getRegistryValue(switchName, -1);
                            SQLiteDatabase sfaDB = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                            Cursor cur = sfaDB.rawQuery("select slo_num1, slo_num2 from slownik where slo_id = ?", new String[]{String.valueOf(switchValue)});
                            double taxRate = 0;

                            if (cur.moveToFirst()) {
                                int sloNum1 = cur.getInt(0);
                                int sloNum2 = cur.getInt(1);
                                Bpower2Logs.Companion.i(TAG, "sloNum1 " + sloNum1 + " sloNum2 " + sloNum2);
                                taxRate = sloNum2 != 0 ? (double) sloNum1 / (double) sloNum2 : 0;
                            }
                            cur.close();

                            Bpower2Logs.Companion.i(TAG, "taxRate for new product " + taxRate);
                            vec.get(0).put(106, String.valueOf(taxRate));

                            // set gros/net/vat
                            try {
                                double vat2 = vec.get(0).get(106) != null ?
                                        Double.parseDouble(vec.get(0).get(106)) : 0;
                                double net2 = Double.parseDouble(vec.get(0).get(221));


                                if (discountByPercent) {
                                    net2 = net2 - ((Float.valueOf(Float.parseFloat(vec.get(0).get(102)))) / 100f) * net2;
                                }

                                // apply the order discount (percent)
                                double orderNetDiscount = orderDiscount / 100d;
                                net2 = net2 - orderNetDiscount * net2;

                                double vatValue2 = vat2 * net2;
                                double brutto2 = net2 + vatValue2;

                                brutto += brutto2;
                                net += net2;
                                vat += vatValue2;

                                // Set only after the totals are summed, so an added product that
                                // fails to parse returns FAIL rather than CHANGE.
                                baseDataChanged = ORDER_EVALUATION_RES_CHANGE;
                            } catch (NumberFormatException nfe) {
                                Bpower2Logs.Companion.e(OrderEvaluationManager.class.getSimpleName(), "Order parsing gross/net/vat exception " + nfe.getMessage());
                                return ORDER_EVALUATION_FAIL;
                            }

                        }
                    }
                }

                // Writes the totals and reply header values onto the matching form items; items
                // with other names keep their values.
                for (SimpleFormItem item : orderData) {
                    String fieldName = item.getFieldName();
                    switch (fieldName) {
                        case "ZSP_WART_BRUTTO":
                            item.setValue(String.valueOf(brutto));
                            break;
                        case "ZSP_DEC1":
                            item.setValue(String.valueOf(net));
                            break;
                        case "ZSP_DEC2":
                            item.setValue(String.valueOf(vat));
                            break;
                        case "ZSP_EXID":
                            item.setValue(additionalResp.get("orderNo"));
                            // sapOrderId is refreshed only here, when a ZSP_EXID item exists in a
                            // successful evaluation.
                            sapOrderId = additionalResp.get("orderNo");
                            break;
                        case "ZSP_DATA_REAL":
                            item.setValue(additionalResp.get("dataReal"));
                            break;
                        case "ZSP_NUM2": //current order currency
                            item.setValue(additionalResp.get("orderCurrency"));
                            break;
                        case "ZSP_FLAGA7":
                            // The flag becomes "1" only when the server returned a non-empty order
                            // number; otherwise the item keeps its value.
                            if (!additionalResp.get("orderNo").equals("")) {
                                item.setValue("1");
                            }
                            break;
                        default: {
                        }
                    }
                }
                // Publishes the merged product map to the shared product list before returning.
                ProductsList.getInstance().setScreenFormValues(products);
                return baseDataChanged;

            } else {
                // orderError, when present, is appended to the generic failure text; orderDesc
                // becomes the detail message and may be null.
                sapErrorName = SFARuntime.getInstance().getAppContext().getString(R.string.orderEvaluationFail);
                if (additionalResp.get("orderError") != null) {
                    sapErrorName += " " + additionalResp.get("orderError");
                }
                sapErrorMessage = additionalResp.get("orderDesc");
                return ORDER_EVALUATION_FAIL;
            }
        }
        // Reached only when no zip file was made, so nothing was sent.
        return ORDER_EVALUATION_FAIL;
    }

    /**
     * Holds the last failure's heading; null until some call has failed.
     */
    public static String getSapErrorName() {
        return sapErrorName;
    }

    public static String getSapErrorMessage() {
        return sapErrorMessage;
    }

    public static String getSapOrderId() {
        return sapOrderId;
    }
}
