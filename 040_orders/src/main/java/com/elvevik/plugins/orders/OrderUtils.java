/*
 * Renders order data into HTML: address blocks as escaped markup or as jsoup table rows, and a
 * product table whose item, subtotal, discount, VAT and total rows are appended to the #items
 * element. It also formats currency and builds a SHA-512 signature. Country names come from the
 * InternationalService bean through ApplicationServiceImpl, so the address helpers need that
 * application instance.
 */
package com.elvevik.plugins.orders;

import static com.elvevik.api.ui.Html.td;
import static com.elvevik.api.ui.Html.tr;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.countries.InternationalService;
import com.elvevik.plugins.crm.CustomerAddress;
import com.elvevik.plugins.orders.currency.Currency;

import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

public class OrderUtils {

	/**
	 * Every value is escaped, and a null value prints as the text null because escapeText goes
	 * through String.valueOf. Lines two and three are left out when blank, while line one, the zip
	 * and the country are always written.
	 */
	public static String formatAddress(String companyName, CustomerAddress address) {
		StringBuffer buf = new StringBuffer();
		buf.append("<strong>");
		buf.append(escapeText(companyName));
		buf.append("</strong>");
		if(Objects.nonNull(address)) {
			buf.append("<br>");
			buf.append(escapeText(address.getLine1()));
			buf.append("<br>");
			if(StringUtils.isNotBlank(address.getLine2())) {
				buf.append(escapeText(address.getLine2()));
				buf.append("<br>");
			}
			if(StringUtils.isNotBlank(address.getLine3())) {
				buf.append(escapeText(address.getLine3()));
				buf.append("<br>");
			}
			buf.append(escapeText(address.getZip()));
			buf.append("<br>");
			
			buf.append(escapeText(ApplicationServiceImpl.getInstance().getBean(InternationalService.class).getCountryName(address.getCountry())));
		}
		return buf.toString();
	}

	private static String escapeText(String value) {
		return Entities.escape(String.valueOf(value));
	}

	/**
	 * Blank lines two and three become non-breaking-space rows after the country, so a non-null
	 * address always yields five rows. For example, line1, zip, country and two padding rows when
	 * both optional lines are blank. A null address yields four padding rows.
	 */
	public static void formatAddressTable(Element e, CustomerAddress address) {
		if(Objects.nonNull(address)) {
			e.appendChild(tr().appendChild(td().text(address.getLine1())));
			if(StringUtils.isNotBlank(address.getLine2())) {
				e.appendChild(tr().appendChild(td().text(address.getLine2())));
			}
			if(StringUtils.isNotBlank(address.getLine3())) {
				e.appendChild(tr().appendChild(td().text(address.getLine3())));
			}
			e.appendChild(tr().appendChild(td().text(address.getZip())));
			e.appendChild(tr().appendChild(td().text(ApplicationServiceImpl.getInstance().getBean(InternationalService.class).getCountryName(address.getCountry()))));
			if(StringUtils.isBlank(address.getLine2())) {
				e.appendChild(tr().appendChild(td().html("&nbsp;")));
			}
			if(StringUtils.isBlank(address.getLine3())) {
				e.appendChild(tr().appendChild(td().html("&nbsp;")));
			}
		} else {
			e.appendChild(tr().appendChild(td().html("&nbsp;")));
			e.appendChild(tr().appendChild(td().html("&nbsp;")));
			e.appendChild(tr().appendChild(td().html("&nbsp;")));
			e.appendChild(tr().appendChild(td().html("&nbsp;")));
		}
	}

	public static void generateProductTable(Document document, Order order) {
		for(OrderLineItem item : order.getItems()) {
			// The text is escaped first and only then are line breaks turned into br tags, so the
			// added tags are not escaped away. CRLF is replaced before the lone CR and LF, so one
			// break gives one br.
			Element e = 
					new Element("tr")
					.appendChild(td().text(String.valueOf(item.getQuantity())))
					.appendChild(td().text(item.getProductCode()))
					.appendChild(
							td().html(
									escapeText(item.getProductName()) + "<br>" + escapeText(item.getDescription()).
											replace("\r\n", "<br>").
											replace("\r", "<br>").
											replace("\n", "<br>")
							))
					.appendChild(td().html("&nbsp;"))
					.appendChild(td().text(formatCurrency(item.getLineTotal(), order.getCurrency())).addClass("right"));
			// If the document has no #items element, selectFirst returns null and the append
			// fails.
			document.selectFirst("#items").appendChild(e);
		}
	
		document.selectFirst("#items").appendChild(
				new Element("tr")
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().text("SUBTOTAL").addClass("total right"))
				.appendChild(td().text(formatCurrency(order.getSubtotal(), order.getCurrency())).addClass("total right"))
			);
		
		// Only a positive discount gets a row; the subtotal, VAT and total rows are always added.
		if(order.getDiscount() > 0.0) {
			document.selectFirst("#items").appendChild(
					new Element("tr")
					.appendChild(td().html("&nbsp;"))
					.appendChild(td().html("&nbsp;"))
					.appendChild(td().html("&nbsp;"))
					.appendChild(td().text("DISCOUNT").addClass("total right"))
					.appendChild(td().text(formatCurrency(order.getDiscount(), order.getCurrency())).addClass("total right"))
				);
		}
		
		// For example, a tax rate of 20.0 prints as VAT @ 20.00%.
		document.selectFirst("#items").appendChild(
				new Element("tr")
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().text(String.format("VAT @ %.2f%%", order.getTaxRate())).addClass("total right"))
				.appendChild(td().text(formatCurrency(order.getTax(), order.getCurrency())).addClass("total right"))
			);
		
		document.selectFirst("#items").appendChild(
				new Element("tr")
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().html("&nbsp;"))
				.appendChild(td().text("TOTAL").addClass("total right"))
				.appendChild(td().text(formatCurrency(order.getTotal(), order.getCurrency())).addClass("total right"))
			);
		
	}

	/**
	 * For example, 12.5 with code EUR gives 12.50 EUR; the decimal separator follows the default
	 * locale.
	 */
	public static String formatCurrency(Double value, Currency currency) {
		return String.format("%.2f %s", value, currency.getCode());
	}

	/**
	 * Joins a fixed prefix, the product code, the currency code and the formatted price with
	 * vertical bars, then returns the 128-character SHA-512 hex digest. The price is rounded to
	 * two decimals, so 9.999 becomes 10.00 EUR, and any prices that round alike produce the same
	 * signature.
	 */
	public static String generateSignature(String productCode, Currency currency, Double price) {
		StringBuffer buf = new StringBuffer();
		buf.append("SIGNATURE_SECRET_PLACEHOLDER");
		buf.append("|");
		buf.append(productCode);
		buf.append("|");
		buf.append(currency.getCode());
		buf.append("|");
		buf.append(formatCurrency(price,  currency));
		
		return DigestUtils.sha512Hex(buf.toString());
	}

}
