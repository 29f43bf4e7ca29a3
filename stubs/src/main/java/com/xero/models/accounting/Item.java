/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): an item sold or bought.
 */
package com.xero.models.accounting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.UUID;

/**
 * The SDK's Item also has Description and PurchaseDetails; this stub keeps neither, so they are
 * dropped from answers.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class Item {

	private UUID itemID;

	private String code;

	private String name;

	private Boolean isSold;

	private Boolean isPurchased;

	private Purchase salesDetails;

	public UUID getItemID() {
		return itemID;
	}

	public void setItemID(UUID itemID) {
		this.itemID = itemID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getIsSold() {
		return isSold;
	}

	public void setIsSold(Boolean isSold) {
		this.isSold = isSold;
	}

	public Boolean getIsPurchased() {
		return isPurchased;
	}

	public void setIsPurchased(Boolean isPurchased) {
		this.isPurchased = isPurchased;
	}

	public Purchase getSalesDetails() {
		return salesDetails;
	}

	public void setSalesDetails(Purchase salesDetails) {
		this.salesDetails = salesDetails;
	}
}
