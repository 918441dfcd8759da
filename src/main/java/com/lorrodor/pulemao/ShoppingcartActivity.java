/*
 * Shows the cart outside the tab host. It inflates tab_shoppingcart and hands the view, with this
 * screen, to a TabShoppingcartActivity that does the cart work.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.view.View;

/**
 * Stand-alone cart screen: drives tab_shoppingcart through the one cart controller.
 */
public class ShoppingcartActivity extends BaseActivity {
	TabShoppingcartActivity cart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.tab_shoppingcart, null);
		setContentView(view);
		cart = new TabShoppingcartActivity(view, this);
		cart.init();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the screen runs init again.
		cart.init();
	}
}
