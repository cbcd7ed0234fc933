/*
 * Tracks a fixed set of donation products against the Play in-app billing service. bind connects
 * to the service, and once it is connected two background tasks fetch current prices and already
 * owned items, merging them into a list pre-filled with default prices. buyProduct starts the
 * purchase flow with request code 1001, and the hosting activity must forward its result to
 * onActivityResult, which marks the bought product as owned. The product list is shared state
 * changed only from main-thread callbacks, and the manager is a lazily created singleton that
 * keeps the first context it was given.
 */
package com.tornedex.lucidpod.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.tornedex.lucidpod.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager
{
    private static final String TAG = "IabMgr";

    /**
     * Parallel arrays: the price at each index is the default for the id at the same index, and
     * this order is also the order of getProduct indices.
     */
    private final static String[] productIds = new String[] { "donate_xl", "donate_l", "donate_m", "donate_b" };
    private final static String[] productPrices = new String[] { "$4.99", "$2.99", "$1.99", "$0.99"};

    private static BillingManager instance = null;

    public interface ProductsListener {
        /**
         * Called after the products details or purchases have been loaded.
         */
        void onProductsLoaded(ArrayList<Product> products);
    }

    /**
     * Non-static inner class, so each Product holds a reference to the manager that created it.
     */
    public class Product {
        public String id = "";
        public String price = "";
        public boolean owned = false;
    }

    private Context context;
    private IInAppBillingService service;
    private ArrayList<Product> products;

    /**
     * service stays null until onServiceConnected runs; buyProduct checks it, so purchases are
     * refused until the binding completes.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            Log.d(TAG, "onServiceConnected");
            service = IInAppBillingService.Stub.asInterface(binder);
            // Both queries start as soon as the service is available and pass a null listener, so
            // their results only update the shared list.
            loadDetails(productIds, null);
            restorePurchases(productIds, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d(TAG, "onServiceDisconnected");
            service = null;
        }
    };

    private BillingManager(Context context)
    {
        this.context = context;
        products = new ArrayList<>();

        // Pre-create products list filled with default prices.
        // Real prices will be set when the details are loaded.
        for (int i = 0; i < productIds.length; i += 1) {
            Product product = new Product();
            product.id = productIds[i];
            product.price = productPrices[i];
            products.add(product);
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static BillingManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new BillingManager(context);
        }

        return instance;
    }

    /**
     * Returns null for an out-of-range index instead of throwing, for example index 4 with the
     * four default products.
     */
    public Product getProduct(int index)
    {
        Product p = null;
        if (products != null && index >= 0 && index < products.size()) {
            p = products.get(index);
        }

        return p;
    }

    /**
     * Linear search by exact id. It returns null when the id is not in the fixed list, so callers
     * drop unknown ids coming from the server.
     */
    public Product findProduct(String productId)
    {
        Product p = null;
        for (Product product: products) {
            if (product.id.equals(productId)) {
                p = product;
                break;
            }
        }

        return p;
    }

    public void bind()
    {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only after onServiceConnected has set the service.
     */
    public void unbind()
    {
        if (service != null) {
            context.unbindService(connection);
        }
    }

    public void loadDetails(String[] productIds, ProductsListener listener)
    {
        QueryDetailsTask task = new QueryDetailsTask(productIds, listener);
        task.executeOnExecutor(App.getExecutor());
    }

    public void restorePurchases(String[] productIds, ProductsListener listener)
    {
        QueryPurchasesTask task = new QueryPurchasesTask(productIds, listener);
        task.executeOnExecutor(App.getExecutor());
    }

    /**
     * Returns the list of products. Prices and ownership are updated by the query tasks
     * on the main thread, so call this method only on the main thread.
     */
    public List<Product> getProducts()
    {
        return products;
    }

    /**
     * Asynchronously executed query products details.
     */
    private class QueryDetailsTask extends AsyncTask<Void, Void, ArrayList<Product>> {
        private String[] skus;
        private ProductsListener listener;

        QueryDetailsTask(String[] skus, ProductsListener listener)
        {
            assert(skus != null && listener != null);
            this.skus = skus;
            this.listener = listener;
        }

        @Override
        protected ArrayList<Product> doInBackground(Void... nothing)
        {
            // Copies the requested ids into the ArrayList form that the request bundle needs under
            // ITEM_ID_LIST.
            ArrayList<String> productIds = new ArrayList<>();
            for (String s: skus) {
                Log.d(TAG, "Request details for productId=" + s);
                productIds.add(s);
            }

            Bundle skusBundle = new Bundle();
            skusBundle.putStringArrayList("ITEM_ID_LIST", productIds);
            ArrayList<Product> vProducts = new ArrayList<>();

            try {
                // Argument 3 is the billing API version and "inapp" selects one-time products; a
                // RESPONSE_CODE of zero means success.
                Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(), "inapp", skusBundle);
                int response = skuDetails.getInt("RESPONSE_CODE");
                Log.d(TAG, "getProductsDetails responseCode=" + response);

                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (responseList != null) {
                        Log.d(TAG, "Response productsNum=" + responseList.size());
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            Product p = new Product();
                            p.id = object.getString("productId");
                            p.price = object.getString("price");
                            vProducts.add(p);
                            Log.d(TAG, "productId=" + p.id + " price=" + p.price);
                        }
                    }
                }
            }
            catch (RemoteException | JSONException e) {
                Log.d(TAG, e.toString());
            }

            return vProducts;
        }

        /**
         * Runs on the main thread and copies server prices onto the matching pre-created products
         * by id, so an empty result keeps the default prices. The listener receives the shared
         * list, not the server copies.
         */
        protected void onPostExecute(ArrayList<Product> serverProducts)
        {
            for (Product sp: serverProducts) {
                Product p = findProduct(sp.id);
                if (p != null) {
                    p.price = sp.price;
                }
            }

            if (listener != null) {
                listener.onProductsLoaded(products);
            }
        }
    }

    /**
     * Asynchronously executed query purchases request.
     */
    private class QueryPurchasesTask extends AsyncTask<Void, ArrayList<String>, Void> {
        private String[] skus;
        private ProductsListener listener;

        QueryPurchasesTask(String[] skus, ProductsListener listener)
        {
            assert(skus != null && listener != null);
            this.skus = skus;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... nothing)
        {
            String continuationToken = null;

            try {
                // Pages through owned items. Each successful page is pushed to the main thread,
                // and the loop goes on while the service returns a continuation token. It stops on
                // a non-zero response, a remote error or cancellation.
                do {
                    Bundle ownedItems = service.getPurchases(3, context.getPackageName(), "inapp", continuationToken);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    Log.d(TAG, "getPurchases responseCode=" + response);
                    if (response == 0) {
                        ArrayList<String> thisOwnedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        // Ownership is applied per page in onProgressUpdate rather than at the
                        // end, so earlier pages take effect even if a later request fails.
                        publishProgress(thisOwnedSkus);
                    }
                    else {
                        continuationToken = null;
                    }
                }
                while (continuationToken != null && !isCancelled());
            }
            catch (RemoteException e) {
                Log.d(TAG, e.toString());
            }

            return null;
        }

        // Invoked on main thread when doInBackground is finished
        @Override
        protected void onPostExecute(Void nothing)
        {
            if (listener != null) {
                listener.onProductsLoaded(products);
            }
        }

        // Invoked on main thread as a response on publishProgress
        @Override
        protected void onProgressUpdate(ArrayList<String>[] owned)
        {
            // The page list is null when the bundle has no INAPP_PURCHASE_ITEM_LIST. Owned flags
            // are only ever set here, never cleared.
            if (owned[0] != null) {
                for (String sku: owned[0]) {
                    Product p = findProduct(sku);
                    if (p != null) {
                        p.owned = true;
                    }
                }
            }
        }
    }

    /**
     * Handles only request code 1001, the code buyProduct uses; any other code returns false so
     * the caller can process it. A successful result parses productId from the purchase JSON and
     * marks that product owned. A cancelled or failed result only logs, but it still counts as
     * handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;
        if (requestCode == 1001) {
            @SuppressWarnings("unused") int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            @SuppressWarnings("unused") String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Product p = findProduct(sku);
                    if (p != null) {
                        p.owned = true;
                    }
                    Log.d(TAG, "You have bought productId=" + sku);
                }
                catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }
            else {
                Log.d(TAG, "Purchase cancelled.");
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Returns true only when the service is bound and a BUY_INTENT was obtained and started; a
     * remote or send failure returns false. Ownership is updated later through onActivityResult,
     * not here.
     */
    public boolean buyProduct(Activity activity, String productId)
    {
        boolean buyIntentSent = false;
        if (service != null) {
            Log.d(TAG, "buyProduct: " + productId);
            try {
                Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), productId, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                if (buyIntentBundle != null) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                        buyIntentSent = true;
                    }
                }
            }
            catch (RemoteException | IntentSender.SendIntentException e) {
                Log.d(TAG, e.toString());
                return buyIntentSent;
            }

            Log.d(TAG, "buyIntentSent=" + buyIntentSent);
        }

        return buyIntentSent;
    }
}
