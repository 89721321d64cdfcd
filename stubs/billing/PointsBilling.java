/*
 * Stand-in for the app store's in-app billing service through which points are bought; that
 * service cannot be had here. It completes no payment: every purchase is answered as unpaid.
 */
package billing;

import android.app.Activity;

public class PointsBilling {

    public interface Listener {
        void onPurchaseResult(String product, boolean paid);
    }

    public static void purchase(Activity activity, String product, Listener listener) {
        listener.onPurchaseResult(product, false);
    }
}
