package com.g5e.pilotbr3.billing;

import android.content.Intent;

/**
 * A store that sells the unlock, as BillingHelper drives it.
 */
public interface BillingProvider {

	void beginPurchase(String product);

	void restorePurchases();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void destroy();
}
