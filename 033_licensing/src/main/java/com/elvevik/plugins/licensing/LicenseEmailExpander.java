/*
 * Expands a pseudo-address ending in @customers.product into the holders of one product's
 * licenses. isExpanding matches that domain case-insensitively. iterateUsers turns the local part
 * into a product name, looks the product up and wraps its license iterator in a
 * CustomerLicenseIterator.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.plugins.email.EmailRecipientExpander;
import com.elvevik.plugins.email.RecipientHolder;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.utils.Utils;

import java.util.Collections;
import java.util.Iterator;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class LicenseEmailExpander implements EmailRecipientExpander {

    @Autowired
    private ProductGroupService productService; 
    
    @Autowired
    private LicenseService licenseService; 
    
    @Override
    public boolean isExpanding(String email) {
        return email.toLowerCase().endsWith("@customers.product");
    }

    @Override
    public Iterator<RecipientHolder> iterateUsers(String email) {
        // Each + in the extracted name becomes a space, so a product whose name contains spaces is
        // addressed with + in their place.
        String productName = Utils.before(email, "@").replace("+", " ");
        try {
            ProductGroup product = productService.getProduct(productName);
            return new CustomerLicenseIterator(licenseService.iterateLicensesForProduct(product));
        } catch (Throwable e) {
            return Collections.emptyIterator();
        }
    }

}
