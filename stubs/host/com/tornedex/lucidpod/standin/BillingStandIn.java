/*
 * Stand-in for Google Play's billing service, bound by BillingManager through the intent
 * com.android.vending.billing.InAppBillingService.BIND (package com.android.vending). It answers
 * unpaid: the prices of the product ids asked that its store lists, no purchases, no buy intent.
 * Only a test's own call to setPaid(true) gives a buy intent, and purchaseResult then records the
 * purchase and makes the result that Google Play would deliver to the activity.
 */
package com.tornedex.lucidpod.standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** The store's products and their prices. */
    private static final Map<String, String> store = new LinkedHashMap<>();
    static {
        store.put("donate_xl", "€5.49");
        store.put("donate_l", "€3.29");
        store.put("donate_m", "€2.19");
        store.put("donate_b", "€1.09");
    }

    private static boolean paid = false;
    private static final ArrayList<String> owned = new ArrayList<>();

    /** For a test only: the account can pay. */
    public static void setPaid(boolean canPay) {
        paid = canPay;
    }

    static void newProcess() {
        paid = false;
        owned.clear();
    }

    /** For a test only: completes a paid purchase and gives the result delivered to the activity. */
    public static Intent purchaseResult(String sku) throws JSONException {
        if (!paid) {
            throw new IllegalStateException("unpaid");
        }
        owned.add(sku);
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", sku).put("purchaseState", 0).toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (store.containsKey(id)) {
                try {
                    details.add(new JSONObject().put("productId", id).put("type", type).put("price", store.get(id)).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // Only owned product ids are returned, under INAPP_PURCHASE_ITEM_LIST. Google Play also
        // returns INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST, and this stub ignores
        // the type and the continuation token.
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (paid && store.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", RESULT_OK);
            Intent buy = new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra("sku", sku);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy, PendingIntent.FLAG_IMMUTABLE));
        } else {
            // An unknown product id also gets BILLING_UNAVAILABLE here, where Google Play answers
            // ITEM_UNAVAILABLE, and an owned one is not refused with ITEM_ALREADY_OWNED.
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        }
        return result;
    }
}
