/*
 * Plain stand-in for the app's billing wrapper over Play Billing. No Play Store here: the user owns
 * no purchases, no product is offered, and every purchase flow ends with nothing bought (cancelled).
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingClientManager {
    private static final int CLOSED = -1;
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;

    public interface BillingListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(@NonNull List<? extends Purchase> purchases, boolean isFromLoad);

        void onNetworkErrorDuringPurchase();

        void onErrorDuringPurchase(int errorCode);
    }

    private final Handler mMainThread = new Handler(Looper.getMainLooper());
    private final BillingListener mListener;
    private int mConnectionState = DISCONNECTED;

    public BillingClientManager(Context context, String licenseKey, BillingListener listener) {
        mListener = listener;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /** Connects, then reports the owned purchases: none. */
    public void startConnection() {
        mConnectionState = CONNECTED;
        mMainThread.post(() -> {
            mListener.onBillingClientSetupFinished();
            mListener.onPurchasesUpdated(new ArrayList<Purchase>(), true);
        });
    }

    public void endConnection() {
        mConnectionState = CLOSED;
        mMainThread.removeCallbacksAndMessages(null);
    }

    /** The store knows none of the products. */
    public void queryProductDetailsAsync(String productType, List<String> productIds, ProductDetailsResponseListener listener) {
        mMainThread.post(() -> listener.onProductDetailsResponse(
                new BillingResult(BillingClient.BillingResponseCode.OK), new ArrayList<ProductDetails>()));
    }

    /** Nothing is bought: the flow ends as if the user cancelled it. */
    public void launchPurchaseFlow(Activity activity, String productId) {
        mMainThread.post(() -> mListener.onErrorDuringPurchase(BillingClient.BillingResponseCode.USER_CANCELED));
    }
}
