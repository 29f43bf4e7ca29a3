/*
 * Exposes a GET endpoint that posts a single order's invoice to Xero on demand, reached from the
 * orders table row action. It sets up the user context, loads the order by uuid, and posts with
 * throwError true so that Xero failures reach the catch. On success it records a feedback message;
 * any Throwable is turned into a redirect to an error page. The finally block clears the user
 * context on both paths.
 */
package com.elvevik.plugins.licensing.xero;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.ui.ErrorPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.file.AccessDeniedException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Extension
@Controller
public class XeroController  extends AuthenticatedController {

	@AutowiredExtension
	private OrderService orderService;
	
	@Autowired
	private XeroAccountingService xeroService;
	
	@RequestMapping(value="/app/api/xero/postInvoice/{uuid}", method = RequestMethod.GET)
	public void postInvoice(HttpServletRequest request, @PathVariable String uuid) throws AccessDeniedException, IOException {
		setupUserContext(request);
		try {
			Order order = orderService.getObjectByUUID(uuid);
			xeroService.postInvoice(order, true);
			Feedback.success("xeroConfiguration", "invoicePosted.text", order.getOrderReference());
		} catch(Throwable t) {
			throw new PageRedirect(new ErrorPage(t));
		} finally {
			clearUserContext();
		}
		// Reached only on success; the redirect back to the order search is delivered by throwing,
		// as the error path also does.
		throw new UriRedirect("/app/ui/search/orders");
	}
}
