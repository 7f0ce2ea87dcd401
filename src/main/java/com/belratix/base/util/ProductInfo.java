/*
 * Holds one purchasable offer's points and prices and renders them as text: toString for logs with
 * the currency symbol, and the two price getters for display in the default locale's currency
 * format.
 */
package com.belratix.base.util;

import com.belratix.base.StormHashMap;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ProductInfo
{
	public String id;
	
	public String code;
	public int discount;
	public int points;
	public float price;
	public float localPrice;
	public float localNormalPrice;
	public int oldPoints;
	public float normalPrice;
	public StormHashMap pointsMap;
	
	@Override
	public String toString()
	{
		String symbol = "$";
		if (this.code != null)
		{
			Currency currency = Currency.getInstance(this.code);
			if (currency != null)
				symbol = currency.getSymbol();
			
			if (symbol == null)
					symbol = "$";
		}
		// %f prints six decimals. For example, id "g1", 100 points, symbol "$", normalPrice 4.99,
		// discount 20 and price 3.99 give "g1 (100 for $4.990000 -20% = $3.990000)".
		return String.format("%s (%d for %s%f -%d%% = %s%f)", this.id, this.points, symbol, this.normalPrice, this.discount, symbol, this.price);
	}
	
	/**
	 * code must be a valid ISO 4217 code here, since Currency.getInstance rejects anything else.
	 * The trim fires only when the text ends in ".00", so "$5.00" becomes "$5", while formats that
	 * end in a symbol or use a comma separator are unchanged.
	 */
	public String getRegularPrice() {
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
		Currency currency = Currency.getInstance(code);
		nf.setCurrency(currency);
		
		String normalPrice = nf.format(this.localNormalPrice);
		
		if (normalPrice.endsWith(".00")) {
			normalPrice = normalPrice.substring(0, normalPrice.length()-3); 
		}
		
		return normalPrice;
	}
	
	public String getSalePrice() {
		NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
		Currency currency = Currency.getInstance(code);
		nf.setCurrency(currency);
		
		String salePrice = nf.format(this.localPrice);
		
		if (salePrice.endsWith(".00")) {
			salePrice = salePrice.substring(0, salePrice.length()-3);
		}
		
		return salePrice;
	}
}
