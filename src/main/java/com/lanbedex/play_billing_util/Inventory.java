/*
 * Gathers the purchases that queryInventoryAsync adds page by page; getAllPurchases hands out a
 * copy, so callers cannot change the stored list.
 */
package com.lanbedex.play_billing_util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the user owns.
 */
public class Inventory {
	private List<Purchase> _purchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) {
		_purchases.add(p);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(_purchases);
	}
}
