/*
 * Callback through which a store item asks for its product to be bought.
 */
package com.belratix.casual.views;

import com.belratix.base.util.ProductInfo;

public interface CoinsStoreItemDelegate {
	public void buyProduct(ProductInfo inProductInfo);
}
