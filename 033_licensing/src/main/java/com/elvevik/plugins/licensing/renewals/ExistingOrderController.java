/*
 * Serves the two row actions of the existing-orders table. Each one loads a staged record by UUID
 * and runs ExistingOrderService.importOrder inside a user context, which the finally block clears.
 * Both methods answer by throwing UriRedirect. On success they go to the search list with a
 * success message, or to checkout review for the new order. Any other failure becomes an error
 * message and a redirect to the list.
 */
package com.elvevik.plugins.licensing.renewals;

import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.orders.Order;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class ExistingOrderController extends AuthenticatedController implements PluginController {

	@Autowired
	private ExistingOrderService existingService;
	
	@RequestMapping(value = "/app/api/orders/import/{uuid}", method = RequestMethod.GET)
	@ResponseStatus(code = HttpStatus.OK)
	public void importORder(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {

		setupUserContext(request);
		try {
			ExistingOrder order = existingService.getObjectByUUID(uuid);
	
			// complete = true makes the service also complete the order using the staged order
			// reference.
			Order importedOrder = existingService.importOrder(order, true);
	
			Feedback.success(ExistingOrder.RESOURCE_KEY, "orderImported.text", importedOrder.getOrderReference());
	
			throw new UriRedirect("/app/ui/search/existingOrders");
		} catch(Throwable e) {
			// The success redirect is itself thrown inside the try, so it is rethrown here rather
			// than turned into an error message.
			if(e instanceof UriRedirect) {
				throw (UriRedirect) e;
			}
			Feedback.error(ExistingOrder.RESOURCE_KEY, "orderImported.error", e.getMessage());
			throw new UriRedirect("/app/ui/search/existingOrders");
		} finally {
			clearUserContext();
		}
	}
	

	@RequestMapping(value = "/app/api/orders/generate/{uuid}", method = RequestMethod.GET)
	@ResponseStatus(code = HttpStatus.OK)
	public void generateOrder(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {

		setupUserContext(request);
		try {
			ExistingOrder order = existingService.getObjectByUUID(uuid);
			// complete = false leaves the order quoted so the user can review it at checkout.
			Order importedOrder = existingService.importOrder(order, false);
			throw new UriRedirect("/app/ui/checkout-review/" + importedOrder.getUuid());
		} catch(Throwable e) {
			if(e instanceof UriRedirect) {
				throw (UriRedirect) e;
			}
			Feedback.error(ExistingOrder.RESOURCE_KEY, "orderImported.error", e.getMessage());
			throw new UriRedirect("/app/ui/search/existingOrders");
		} finally {
			clearUserContext();
		}
	}
	
}
