// Stand-in for the in-app billing helper's Inventory: there is no store, so it knows no product
// details and holds no purchase.
package com.android.vending.billing.util;

public class Inventory {

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
