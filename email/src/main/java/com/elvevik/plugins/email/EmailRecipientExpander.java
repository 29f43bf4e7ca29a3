package com.elvevik.plugins.email;

import java.util.Iterator;

/**
 * Turns a placeholder address (for example all customers of a product) into the recipients it
 * stands for. Beans of this type are asked for every recipient of a mail.
 */
public interface EmailRecipientExpander {

	boolean isExpanding(String email);

	Iterator<RecipientHolder> iterateUsers(String email);
}
