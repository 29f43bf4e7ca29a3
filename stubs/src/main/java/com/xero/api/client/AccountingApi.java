/*
 * Stand-in for Xero's Java SDK (xero-java, not served here): the accounting API's contacts,
 * accounts, items and invoices, each call with the access token and tenant.
 */
package com.xero.api.client;

import com.xero.api.ApiClient;
import com.xero.models.accounting.Account;
import com.xero.models.accounting.Accounts;
import com.xero.models.accounting.Contacts;
import com.xero.models.accounting.Invoices;
import com.xero.models.accounting.Items;

import java.io.IOException;
import java.util.UUID;

public class AccountingApi {

	private final ApiClient client;

	private AccountingApi(ApiClient client) {
		this.client = client;
	}

	/**
	 * Builds a new AccountingApi on every call, whereas the SDK's getInstance keeps one shared
	 * instance and returns that on later calls.
	 */
	public static AccountingApi getInstance(ApiClient client) {
		return new AccountingApi(client);
	}

	public Contacts createContacts(String accessToken, String tenant, Contacts contacts, Boolean summarizeErrors)
			throws IOException {
		// A null summarizeErrors (or unitdp in the methods below) goes into the query as the text
		// null, whereas the SDK leaves a null query parameter out.
		return client.call("PUT", "/Contacts?summarizeErrors=" + summarizeErrors, accessToken, tenant, contacts, Contacts.class);
	}

	public Contacts getContact(String accessToken, String tenant, UUID contactID) throws IOException {
		return client.call("GET", "/Contacts/" + contactID, accessToken, tenant, null, Contacts.class);
	}

	public Contacts updateContact(String accessToken, String tenant, UUID contactID, Contacts contacts) throws IOException {
		return client.call("POST", "/Contacts/" + contactID, accessToken, tenant, contacts, Contacts.class);
	}

	public Accounts createAccount(String accessToken, String tenant, Account account) throws IOException {
		return client.call("PUT", "/Accounts", accessToken, tenant, account, Accounts.class);
	}

	public Items getItem(String accessToken, String tenant, UUID itemID, Integer unitdp) throws IOException {
		return client.call("GET", "/Items/" + itemID + "?unitdp=" + unitdp, accessToken, tenant, null, Items.class);
	}

	public Items createItems(String accessToken, String tenant, Items items, Boolean summarizeErrors, Integer unitdp)
			throws IOException {
		return client.call("PUT", "/Items?summarizeErrors=" + summarizeErrors + "&unitdp=" + unitdp, accessToken, tenant, items,
				Items.class);
	}

	public Items updateItem(String accessToken, String tenant, UUID itemID, Items items, Integer unitdp) throws IOException {
		return client.call("POST", "/Items/" + itemID + "?unitdp=" + unitdp, accessToken, tenant, items, Items.class);
	}

	public Invoices createInvoices(String accessToken, String tenant, Invoices invoices, Boolean summarizeErrors,
			Integer unitdp) throws IOException {
		return client.call("PUT", "/Invoices?summarizeErrors=" + summarizeErrors + "&unitdp=" + unitdp, accessToken, tenant,
				invoices, Invoices.class);
	}
}
