/*
 * Customer dashboard widget listing download links for products the current CRM user's customer
 * holds licenses for. renderWidget makes two passes over the licenses, writing each rendered
 * product into its own row div. The first pass renders licenses still active after today whose
 * edition has licensed downloads. The second renders every remaining license whose product has not
 * yet been shown. renderProductDownloads writes public and private links for the cached release
 * and any cached development version, then puts a header on top if anything was written.
 */
package com.elvevik.plugins.licensing.versions;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.dashboard.DashboardWidget;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.Edition;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.utils.Utils;
import com.sshtools.common.util.FileUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class DownloadWidget implements DashboardWidget {

    @Autowired
    private ProductGroupService productService;
    
    @Autowired
    private ReleaseService releaseService;
    
    @Autowired
    private LicenseService licenseService;

    @Autowired
    private PermissionService permissionService;
    
    @Override
    public String getIcon() {
        return "fa-download";
    }

    @Override
    public String getBundle() {
        return "releaseVersions";
    }

    @Override
    public String getName() {
        return "releaseDownloadWidget";
    }

    @Override
    public void renderWidget(Document document, Element element, Element widgetAccessories) throws IOException {
        
        // The cast relies on the current user being a CRMUser, the same condition wantsDisplay
        // checks.
        var licenses = licenseService.getLicensesForCustomer(((CRMUser)permissionService.getCurrentUser()).getCustomer());
        // processedLicenses keeps the second pass from redoing first-pass licenses.
        // processedProducts keeps a product held under several licenses from being rendered more
        // than once.
        var processedProducts = new HashSet<ProductGroup>();
        var processedLicenses = new HashSet<License>();
                
        /*
         * First the active licenses whose edition has licensed downloads
         */
        for(var license : licenses) {
            
            // A null renewal date, or one not strictly after today, leaves the license for the
            // second pass.
            if(Objects.nonNull(license.getRenewalDate()) && license.getRenewalDate().after(Utils.today())) {
                var code = ProductUtils.getProduct(license.getPurchaseCode());
                LicensedProduct product = productService.getProduct(code, LicensedProduct.class);
                if(Objects.nonNull(product)) {
                    var edition = product.getEdition(ProductUtils.getEdition(license.getPurchaseCode()));
                    if(!edition.getLicensedDownloads().isEmpty()) {
                        processedProducts.add(product);
                        processedLicenses.add(license);
                        
                        Element e;
                        element.appendChild(e = Html.div("row"));
                        renderProductDownloads(product, e, license);
                    }
                    
                }
            }
            
        }
        /*
         * Now for all the rest
         */
        for(var license : licenses) {
            if(processedLicenses.contains(license))
                continue;
            
            Element e;
            // The row is appended before the product lookup. If the product code does not resolve,
            // or the product was already shown, the row stays empty.
            element.appendChild(e = Html.div("row"));
                
            var code = ProductUtils.getProduct(license.getPurchaseCode());
            LicensedProduct product = productService.getProduct(code, LicensedProduct.class);
            if(Objects.nonNull(product)) {
                
                // Only the first unprocessed license for a product is rendered. For example, two
                // expired licenses for the same product give links for the first one only.
                if(!processedProducts.contains(product)) {
                    renderProductDownloads(product, e, license);
                }
                processedProducts.add(product);
                
            }
            
        }
        
    }
    
    /**
     * The edition comes from the license's purchase code. An ObjectNotFoundException from the
     * release lookups stops further links, but links already appended stay in the row.
     */
    private void renderProductDownloads(LicensedProduct product, Element e, License license) {
        try {
            var releaseVersion = releaseService.getCachedRelease(product);
            var edition = product.getEdition(ProductUtils.getEdition(license.getPurchaseCode())); 
            
            if(!product.getPublicFiles().isEmpty())
                generatePublicLinks(product, e, releaseVersion.getName());
            
            if(!edition.getLicensedDownloads().isEmpty()) 
                generatPrivateLinks(product, e, releaseVersion, license, edition);
            
            var developmentVersion = releaseService.getCachedDevVersion(product);
            if(Objects.nonNull(developmentVersion)) {
                
                e.appendChild(Html.div("col-12 mt-3")
                        .appendChild(Html.h6("releaseVersions", "development.header", product.getName())));
                
                if(!product.getPublicFiles().isEmpty()) 
                    generatePublicLinks(product, e, developmentVersion.getName());
                
                if(!edition.getLicensedDownloads().isEmpty())
                    generatPrivateLinks(product, e, developmentVersion, license, edition);
                
            }
        } catch (ObjectNotFoundException e1) {
           
        }
        
        // prependChild places the header above any links written. A row with no links gets no
        // header.
        if(e.childNodeSize() > 0) {
            e.prependChild(Html.div("col-12 mt-3")
                    .appendChild(Html.h6("releaseVersions", "releases.header", product.getName())));
        }
    }

    
    /**
     * Worked case: a public file 'dist/app-__VERSION__.zip' with version '3.2.1' yields filename
     * 'app-3.2.1.zip'. The link then points to /app/api/releases/download/ followed by the product
     * uuid, '3.2.1' and that filename. Only the filename from the template is used in the link.
     */
    private void generatePublicLinks(LicensedProduct product, Element e, String version) {
        for(var url : product.getPublicFiles()) {
            var versionUrl = url.replace("__VERSION__", version);
            var filename = FileUtils.lastPathElement(versionUrl);
            
            e.appendChild(Html.div("col-12")
                    .appendChild(Html.a("/app/api/releases/download/"+product.getUuid()+"/"+version+"/"+filename)
                            .appendChild(Html.i("fa-solid", "fa-download", "me-2"))
                            .appendChild(Html.span(filename))));
            
        }
    }
    
    /**
     * Private links appear only when the license has a renewal date and the version was last
     * modified on or before it. A version modified after the renewal date gets no licensed
     * downloads. The link path uses the version's uuid and the edition code.
     */
    private void generatPrivateLinks(LicensedProduct product, Element e, ReleaseVersion version, License license, Edition edition) {
        
        if(!Objects.isNull(license.getRenewalDate()) && !version.getLastModified().after(license.getRenewalDate())) {
            for(var url : edition.getLicensedDownloads()) {
                var versionUrl = url.replace("__VERSION__", version.getName());
                var filename = FileUtils.lastPathElement(versionUrl);
                
                e.appendChild(Html.div("col-12")
                        .appendChild(Html.a("/app/api/releases/private/" + version.getUuid() + "/" + edition.getCode() + "/" + filename)
                                .appendChild(Html.i("fa-solid", "fa-download", "me-2"))
                                .appendChild(Html.span(filename))));
                
            }
            
        }
       
    }

    @Override
    public Integer weight() {
        return 0;
    }

    @Override
    public boolean wantsDisplay() {
        // Shown only to users of type CRMUser, which renderWidget's cast depends on.
        return permissionService.getCurrentUser() instanceof CRMUser;
    }

}
