/*
 * Callback that delivers an integer code, a message and a list of CopyPurchase objects.
 */
package app.common.base.support.callback;

import com.pridalin.lovetigresse.common.entity.CopyPurchase;

import java.util.List;

public interface PurchaseCallback {
    void onPurchases(int code, String message, List<CopyPurchase> purchases);
}
