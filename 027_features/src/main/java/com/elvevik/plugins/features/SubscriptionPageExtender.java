/*
 * Guards authenticated pages when licensing is not in order. For each page it extends, it checks
 * for an exceeded user count or a missing license and posts an error feedback message. It then
 * redirects to the home page unless the page is the dashboard, the home page, an authentication
 * page, or a URI in the allowed set. No page is extended when licensing is per tenant and the
 * current tenant is the system tenant.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.dashboard.pages.Dashboard;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SubscriptionPageExtender implements HtmlPageExtender {

    @Autowired
    private LicenseConfigurationService licenseService;

    @Autowired
    private UserService userService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private PageCache pageCache;

    /**
     * URIs exempt from the redirect, matched exactly against the uri argument. They are seeded in
     * the constructor and can be added to through allowPage.
     */
    Set<String> allowedPages;

    public SubscriptionPageExtender() {
        allowedPages = new HashSet<>();
        allowPage("logoff");
        allowPage("about");
        allowPage("license-upload");
        allowPage("search/users");
    }
    @Override
    public boolean isExtending(Page page, String uri) {
        if(licenseService.isLicensedPerTenant() && tenantService.isSystemTenant()) {
            return false;
        }
        return page instanceof AuthenticatedPage;
    }

    @Override
    public void processStart(Document doc, String uri, Page page) throws IOException {
        HtmlPageExtender.super.processStart(doc, uri, page);
        // The error feedback is posted whenever there is an issue, even on exempt pages, so the
        // dashboard or home page still shows it.
        if (checkForLicensingIssue()) {
            if (!(page instanceof Dashboard) &&
                    !page.getClass().equals(pageCache.getHomeClass()) && !(page instanceof AuthenticationPage) &&
                    !allowedPages.contains(uri)) {
                // Throwing the redirect stops processing of this page here.
                throw new PageRedirect(pageCache.resolvePage(pageCache.getHomeClass()));
            }
        }
    }

    private boolean checkForLicensingIssue() {
        // The user count is checked first, so when both problems apply only the tooManyUsers
        // message is posted.
        if (licenseService.hasExceededUserCount()) {
            Feedback.error("licensing", "tooManyUsers.text");
            return true;
        } else if (!licenseService.hasLicense()) {
            Feedback.error("licensing", "notLicensed.text");
            return true;
        }
        return false;
    }

    public void allowPage(String page) {
        allowedPages.add(page);
    }

}
