/*
 * Request-status reply carrying a price and an alternative price, both null until set; the
 * constructors only pass success and message on to RequestStatusImpl.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.json.RequestStatusImpl;

public class QuoteMeResponse extends RequestStatusImpl {

	Price price; 
	Price alt;
	
	public QuoteMeResponse(boolean success, String message) {
		super(success, message);
	}
	
	public QuoteMeResponse(boolean success) {
		super(success);
	}

	public QuoteMeResponse() {
		super();
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public Price getAlt() {
		return alt;
	}

	public void setAlt(Price alt) {
		this.alt = alt;
	}
	
	
}
