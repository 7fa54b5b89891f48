// Stand-in for the in-app billing helper's Purchase: the stand-in never makes one.
package com.android.vending.billing.util;

public class Purchase {

	private String sku;

	private Purchase() {
	}

	public String getSku() {
		return sku;
	}
}
