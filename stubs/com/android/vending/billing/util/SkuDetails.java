// Stand-in for the in-app billing helper's SkuDetails: the stand-in never makes one.
package com.android.vending.billing.util;

public class SkuDetails {

	private String price;

	private SkuDetails() {
	}

	public String getPrice() {
		return price;
	}
}
