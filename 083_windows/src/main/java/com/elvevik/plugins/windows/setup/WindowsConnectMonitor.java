/*
 * Setup monitor that raises an alert while no secure nodes are recorded. query reads the row count
 * from SecureNodeService on each call. It returns a SETUP alert when the count is zero and an
 * empty Optional otherwise. The alert offers a download button that redirects to
 * WindowsConnectDownloadPage, and it can be dismissed forever.
 */
package com.elvevik.plugins.windows.setup;

import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.plugins.securenode.server.SecureNodeService;
import com.elvevik.plugins.windows.connect.WindowsConnectDownloadPage;

import java.util.Optional;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class WindowsConnectMonitor implements Monitor  {

    @Autowired
    private SecureNodeService nodeService;
    
    @Autowired
    private PageCache pageCache;

    public Optional<Alert> query() {
     
        // A count of 1 or more yields no alert, so the alert stops appearing once the first node
        // is stored.
        if(nodeService.countTable() == 0) {
            return Optional.of(
                new Alert.Builder()
                    .icon("fa-windows").iconGroup("fa-brands")
                    .bundle("windowsUser")
                    .resourceKey("alert.windowsConnect")
                    .type(AlertType.SETUP)
                    .dismission(Alert.Dismission.FOREVER)
                    .action("alert.windowsConnect.download", "fa-download", () -> {
                        // The redirect works by throwing PageRedirect; the page is resolved from
                        // the cache each time the button is pressed.
                        throw new PageRedirect(pageCache.getPage(WindowsConnectDownloadPage.class));
                    }, "btn-success")
                .build()
            );
        }
        
        return Optional.empty();
    }
}
