/*
 * Runs at application startup. Unless the product id is one of the two listed password products,
 * it stops templates from creating or updating passwordResetPolicy objects.
 */
package com.elvevik.plugins.authentication.policies.reset;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.template.TemplateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PasswordResetServiceImpl implements StartupAware, PasswordResetService {
    
    @Autowired
    private TemplateService templateService; 
    
    @Autowired
    private ProductService productService; 

    @Override
    public void onApplicationStartup() {
        
        // The two listed ids return early and keep creation and update enabled; every other id
        // falls through to default.
        switch(productService.getProductId()) {
            case PASSWORD_EXPRESS_CLOUD:
            case PASSWORD_EXPRESS_ONPREM:
                return;
            default:
                
                templateService.disableCreation("passwordResetPolicy");
                templateService.disableUpdate("passwordResetPolicy");
        }
    }

}
