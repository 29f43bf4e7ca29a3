/*
 * Customer search page under "customer-releases" that lists objects of the page template, limited
 * to those whose product is one the searched customers hold a license for. Both the row query and
 * the count run as system through permissionService, so the product filter built by generateSearch
 * is what narrows the results. customerProducts walks the inherited customers collection and
 * resolves the product group behind every license purchase code. The search then appends a
 * product.uuid IN filter built from those groups. A product column and search input backed by the
 * customerProducts API are also added.
 */
package com.elvevik.plugins.licensing.downloads;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.ui.AbstractCustomerSearch;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "customer-search")
@PageDependencies(extensions = {"jquery", "bootstrap", "fontawesome", "elvevik-utils"})
@PageProcessors(extensions = {"help", "i18n"})
public class CustomerReleases extends AbstractCustomerSearch {

	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private ProductGroupService productService;
	
	@Override
	public String getUri() {
		return "customer-releases";
	}
	
	@Override
	public String getResourceKey() {
		return "releaseVersions";
	}
	
	
	@Override
	protected Collection<AbstractObject> generateTable(ObjectTemplate template, Integer start, Integer length, SearchField... fields) {
		// Rows and count both pass through generateSearch, so the paging total matches the rows
		// listed.
		return permissionService.asSystem(() -> objectService.tableObjects(template.getResourceKey(), start, length, sortColumn, sortOrder, generateSearch(fields)));
	}
	
	@Override
	protected long generateCount(ObjectTemplate template, SearchField... fields) {
		return permissionService.asSystem(() -> objectService.countObjects(template.getCollectionKey(), generateSearch(fields)));
	}
	
	private SearchField[] generateSearch(SearchField[] fields) {
		ArrayList<Object> search = new ArrayList<>();
		
		search.addAll(Arrays.asList(fields));
		// The product filter is appended after the caller's fields and is rebuilt on every table
		// and count request, costing one license lookup per customer.
		search.add(SearchField.or(SearchField.in("product.uuid", ObjectUtils.entityToUUIDCollection(customerProducts()))));
		return search.toArray(new SearchField[search.size()]);
	}
	
	private Collection<ProductGroup> customerProducts() {
		ArrayList<ProductGroup> customerProducts = new ArrayList<>();
		for(Customer customer : customers) {
			for(License license  : licenseService.getLicensesForCustomer(customer)) {
				// The license purchase code is reduced to a product code; codes with no matching
				// LicensedProduct group return null and are skipped.
				ProductGroup p = productService.getProduct(ProductUtils.getProduct(license.getPurchaseCode()), LicensedProduct.class);
				if(Objects.nonNull(p)) {
					customerProducts.add(p);
				}
			}
		}
		return customerProducts;
	}
	
	@Override
	protected void generateAdditionalColumns(Element searchInputs, DropdownInput input, String searchField) {
		// The product input starts selected, and becomes the dropdown default, only when the
		// requested search field is exactly "product".
		boolean initial = searchField.equals("product");
		addReferenceSearchInput(searchInputs, "product", initial, template.getBundle(), "/app/api/customerProducts");
		
		input.addInputValue("product", "product.name", true, template.getBundle()).attr("data-formvar", "product");
		if(initial) {
			input.setDefaultValue("product.name", "product", true, template.getBundle());
		}
	}
}
