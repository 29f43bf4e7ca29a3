/*
 * Supplies an order's PDF as an email attachment. The file name is chosen from the order's state,
 * and the PDF is generated lazily through OrderService on the first read.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.plugins.email.EmailAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public class InvoiceAttachment extends EmailAttachment {

	/**
	 * Holds the path of the generated PDF. It stays null until the first getInputStream call, and
	 * later calls reopen the same file.
	 */
	Path temporaryFile = null;
	Order order;
	public InvoiceAttachment(Order order) {
		// The name is fixed here from the state at construction time and does not follow later
		// state changes.
		super(getFilename(order), "application/pdf");
		this.order = order;
	}

	@Override
	public synchronized InputStream getInputStream() throws IOException {
		// Because the method is synchronized, concurrent readers of one attachment trigger
		// generation only once.
		if(Objects.isNull(temporaryFile)) {
			temporaryFile = ApplicationServiceImpl.getInstance().getBean(OrderService.class).generatePDFInvoice(order);
		}
		return Files.newInputStream(temporaryFile);
	}
	
	/**
	 * Quote states (and any unlisted state) use the order reference, giving
	 * "quote-<reference>.pdf". PENDING, CANCELLED, COMPLETED and SUPERCEEDED use the invoice
	 * number, so invoice 42 gives "invoice-42.pdf".
	 */
	public static String getFilename(Order order) {
		switch(order.getState()) {
		case DRAFT:
			return String.format("quote-%s.pdf", order.getOrderReference());
		case RENEWAL:
			return String.format("quote-%s.pdf", order.getOrderReference());
		case QUOTED:
			return String.format("quote-%s.pdf", order.getOrderReference());
		case CHECKOUT:
			return String.format("quote-%s.pdf", order.getOrderReference());
		case PENDING:
			return String.format("invoice-%d.pdf", order.getInvoiceNumber());
		case CANCELLED:
			return String.format("invoice-%d.pdf", order.getInvoiceNumber());
		case COMPLETED:
			return String.format("invoice-%d.pdf", order.getInvoiceNumber());
		case SUPERCEEDED:
			return String.format("invoice-%d.pdf", order.getInvoiceNumber());
		default:
			return String.format("quote-%s.pdf", order.getOrderReference());
		}
	}
}
