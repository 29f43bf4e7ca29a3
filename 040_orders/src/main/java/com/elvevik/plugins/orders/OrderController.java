/*
 * Exposes order endpoints: chart data of a vendor's revenue by quarter and by month, PDF downloads
 * of an order as invoice, quote or proforma, and actions that accept, duplicate, complete without
 * charge or merge orders. All revenue figures come from OrderService.getActualRevenue over date
 * windows built here, with the vendor read from a tenant-aware database by the path UUID. The
 * chart, gratis and merge endpoints wrap their work in setupUserContext and clearUserContext.
 * clearUserContext sits in a finally block, so it runs both on return and on a thrown redirect.
 * The accept, duplicate and gratis endpoints end by throwing UriRedirect instead of returning a
 * body.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.plugins.amcharts.BarChartDoubleValue;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.DateUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class OrderController extends AuthenticatedController {

	@Autowired
	private OrderService orderService; 
	
	@Autowired
	private TenantAwareObjectDatabase<Vendor> vendorDatabase; 
	
	@RequestMapping(value = { "/app/api/orders/revenueChartQ/{uuid}" }, method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	public ResourceStatus<QuarterlyRevenueValue[]> generateQuarterlyRevenue(HttpServletRequest request, 
			HttpServletResponse response, 
			@PathVariable String uuid) throws IOException {
		setupUserContext(request);
		
		try {
			
			Vendor vendor = vendorDatabase.get(uuid, Vendor.class);
			
			List<QuarterlyRevenueValue> revenue = new ArrayList<>();
			
			// Starts at midnight on 1 January of last year, and each quarter window spans three
			// months. thisYear uses the same window shifted one year later. For example, in year
			// Y, Q1 compares January to April of Y-1 with January to April of Y, and Q4 compares
			// October of Y-1 to January of Y with October of Y to January of Y+1.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);
			c.set(Calendar.MONTH, 0);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			Date from = c.getTime();
			Date to = DateUtils.addMonths(from, 3);
			
			QuarterlyRevenueValue q1 = new QuarterlyRevenueValue();
			q1.setLabel("Q1");
			q1.setLastYear(orderService.getActualRevenue(from, to, vendor));
			q1.setThisYear(orderService.getActualRevenue(DateUtils.addYears(from, 1), DateUtils.addYears(to, 1), vendor));
			revenue.add(q1);
			
			// Both ends move forward together, so each later quarter keeps its three-month width.
			// The four blocks differ only in their labels and must stay in this order.
			from = DateUtils.addMonths(from, 3);
			to = DateUtils.addMonths(to, 3);

			QuarterlyRevenueValue q2 = new QuarterlyRevenueValue();
			q2.setLabel("Q2");
			q2.setLastYear(orderService.getActualRevenue(from, to, vendor));
			q2.setThisYear(orderService.getActualRevenue(DateUtils.addYears(from, 1), DateUtils.addYears(to, 1), vendor));
			revenue.add(q2);

			from = DateUtils.addMonths(from, 3);
			to = DateUtils.addMonths(to, 3);
			
			QuarterlyRevenueValue q3 = new QuarterlyRevenueValue();
			q3.setLabel("Q3");
			q3.setLastYear(orderService.getActualRevenue(from, to, vendor));
			q3.setThisYear(orderService.getActualRevenue(DateUtils.addYears(from, 1), DateUtils.addYears(to, 1), vendor));
			revenue.add(q3);

			from = DateUtils.addMonths(from, 3);
			to = DateUtils.addMonths(to, 3);
			
			QuarterlyRevenueValue q4 = new QuarterlyRevenueValue();
			q4.setLabel("Q4");
			q4.setLastYear(orderService.getActualRevenue(from, to, vendor));
			q4.setThisYear(orderService.getActualRevenue(DateUtils.addYears(from, 1), DateUtils.addYears(to, 1), vendor));
			revenue.add(q4);
			
			return new ResourceStatus<>(revenue.toArray(new QuarterlyRevenueValue[0]));
		
		} finally {
			clearUserContext();
		}
		
	}
	
	@RequestMapping(value = { "/app/api/orders/revenueChartM/{uuid}" }, method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	public ResourceStatus<BarChartDoubleValue[]> generateMonthlyRevenue(HttpServletRequest request, 
			HttpServletResponse response, 
			@PathVariable String uuid) throws IOException {

		setupUserContext(request);
		
		try {
			
			Vendor vendor = vendorDatabase.get(uuid, Vendor.class);
			
			List<BarChartDoubleValue> revenue = new ArrayList<>();
			
			// Unlike the quarterly chart, the month is not reset, so the first window starts on
			// the first day of the current month one year ago.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, c.get(Calendar.YEAR) - 1);
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			Date from = c.getTime();
			
			// Covers fourteen consecutive months. Indexes 0 to 11 run from that month through last
			// month and get short month names in the default locale; 12 is this month, labelled
			// Current, and 13 is next month, labelled Next. For example, in March, bars 0 to 11
			// cover March of last year to February, bar 12 is this March and bar 13 is April.
			for(int i=0;i<14;i++) {
				
				Date to = DateUtils.addMonths(from, 1);
				
				BarChartDoubleValue m1 = new BarChartDoubleValue();
				switch(i) {
				case 12:
					m1.setLabel("Current");
					break;
				case 13:
					m1.setLabel("Next");
					break;
				default:
					m1.setLabel(new SimpleDateFormat("MMM").format(from));
					break;
				}
				m1.setValue(orderService.getActualRevenue(from, to, vendor));
				revenue.add(m1);
				
				// The next window starts where this one ended, so the months are contiguous with
				// no gap or overlap.
				from = to;
			}
			
			return new ResourceStatus<>(revenue.toArray(new BarChartDoubleValue[0]));
		
		} finally {
			clearUserContext();
		}
		
	}

	@RequestMapping(value = { "/app/api/orders/pdf/{uuid}" }, method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	public void generatePdf(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
		
		Order order = orderService.getObjectByUUID(uuid);
		String filename;
		// Completed or pending orders download as invoice-<invoice number> when that number is set
		// and above zero, otherwise as invoice-<order reference>. Any other state gives
		// quote-<order reference>. For example, a pending order with invoice number 0 and
		// reference R becomes invoice-R.pdf.
		if(order.isCompleted() || order.isPending()) {
			if(Objects.nonNull(order.getInvoiceNumber()) && order.getInvoiceNumber() > 0l) {
				filename = String.format("invoice-%d.pdf", order.getInvoiceNumber());
			} else {
				filename = String.format("invoice-%s.pdf", order.getOrderReference());
			}
		} else {
			filename = String.format("quote-%s.pdf", order.getOrderReference());
		}
		
		response.setContentType("application/pdf");
		// Both the content type and this header must be set before the file is copied, because
		// servlet headers cannot change once the body has been committed.
		Request.response().setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", filename));
		Path path = orderService.generatePDFInvoice(order);
        
        // Streams the generated file to the response in full. Try-with-resources closes the input
        // stream even if the copy fails.
        try(InputStream in = Files.newInputStream(path)) {
        	IOUtils.copy(in, response.getOutputStream());
        }
	}
	
	@RequestMapping(value = { "/app/api/orders/accept/{uuid}" }, method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	public void acceptOrder(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
		
		Order order = orderService.getObjectByUUID(uuid);
		// Any failure, errors included, becomes an error feedback message, and the redirect to the
		// order search follows either way.
		try {
			orderService.acceptOrder(order);
			Feedback.success("orders", "orderAccepted.text", order.getOrderReference());	
		} catch(Throwable e) {
			Feedback.error(e.getMessage());
		}
		throw new UriRedirect("/app/ui/search/orders");
	}
	
	@RequestMapping(value = { "/app/api/orders/duplicate/{uuid}" }, method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	public void duplicateOrder(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
		Order order = orderService.getObjectByUUID(uuid);
		try {
			// The loaded order is changed in place: its UUID and reference are cleared and its
			// state set to QUOTED before saveOrUpdate. The feedback reads the UUID and reference
			// after saving, so it shows whatever values saveOrUpdate leaves on the object.
			order.setUuid(null);
			order.setOrderReference(null);
			order.setState(OrderState.QUOTED);
			orderService.saveOrUpdate(order);
			Feedback.success("orders", "orderDuplicated.text", order.getUuid(), order.getOrderReference());	
		} catch(Throwable e) {
			Feedback.error(e.getMessage());
		}
		throw new UriRedirect("/app/ui/search/orders");
	}
	
	@RequestMapping(value = { "/app/api/orders/proforma/{uuid}" }, method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	public void generateProforma(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
		
		Order order = orderService.getObjectByUUID(uuid);
		
		// An order not yet accepted is accepted first, and the invoice PDF is then produced from
		// it. The file name takes the invoice number through %s, with no fallback to the reference
		// as in generatePdf.
		if(!orderService.isAccepted(order)) {
			orderService.acceptOrder(order);
		}
		
		response.setContentType("application/pdf");
		Request.response().setHeader("Content-Disposition", String.format("attachment; filename=\"invoice-%s.pdf\"", order.getInvoiceNumber()));
		Path path = orderService.generatePDFInvoice(order);
        
        try(InputStream in = Files.newInputStream(path)) {
        	IOUtils.copy(in, response.getOutputStream());
        }
	}
	
	@RequestMapping(value = { "/app/api/orders/gratis/{uuid}" }, method = { RequestMethod.GET })
	@ResponseStatus(code = HttpStatus.OK)
	public void processOrder(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) throws IOException {
		
		setupUserContext(request);
		try {
			
			Order order = orderService.getObjectByUUID(uuid);
			// Completes the order with the text "Not Charged" and an empty list, then redirects to
			// the session's checkoutReturnTo attribute. The redirect is thrown inside the try, so
			// the user context is still cleared.
			orderService.completeOrder(order, "Not Charged", Collections.emptyList(), false, true, false, false);
			Feedback.success("orders", "orderCompleted.text", order.getOrderReference());			
			
			String returnTo = (String)Request.get().getSession().getAttribute("checkoutReturnTo");
			throw new UriRedirect(returnTo);
			
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = { "/app/api/orders/merge" }, method = { RequestMethod.POST })
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	public RequestStatus mergeOrders(HttpServletRequest request, HttpServletResponse response, @RequestParam String[] uuid) throws IOException {
		
		setupUserContext(request);
		
		try {
			
			// At least two UUIDs are needed. The check counts array entries, so the same UUID
			// given twice passes it.
			if(uuid.length < 2) {
				Feedback.error("orders", "error.twoOrdersRequired");
				return new RequestStatusImpl(false);
			}
			
			ArrayList<Order> orders = new ArrayList<>();
			for(String u : uuid) {
				orders.add(orderService.getObjectByUUID(u));
			}
			// Every order is loaded before mergeOrders runs, and the merged order's reference is
			// reported. Any failure is reported both as feedback and in the returned status.
			Order newOrder = orderService.mergeOrders(orders.toArray(new Order[0]));
			Feedback.success("orders", "ordersMerged.text", newOrder.getOrderReference());
			
			return new RequestStatusImpl(true);
			
		} catch(Throwable e) {
			Feedback.error(e.getMessage());
			return new RequestStatusImpl(false, e.getMessage());
		} finally {
			clearUserContext();
		}
	}
}
