/*
 * Wizard section for importing Windows users that warns before rendering when no Windows
 * connection is open. processSection queues a warning from the windowsUserConfiguration bundle if
 * connectionService reports no connection. It then still renders through the parent, so the
 * section is shown either way. The section is created with weight 0.
 */
package com.elvevik.plugins.windows.connect.wizard;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.windows.users.WindowsConnectionService;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class FilterUsersSection extends ImportWindowsUsersSection {
    
    /**
     * Injected field, filled only when the instance is wired, as ImportWindowsUsersWizard does
     * with App.wire.
     */
    @Autowired
    private WindowsConnectionService connectionService;
    
    public FilterUsersSection() {
        super("windowsUserConfiguration", 0);
    }
    
    @Override
    protected void onValidate(UUIDEntity object, WizardState state) {
        super.onValidate(object, state);
        throw new IllegalStateException("This is not implemented!\u00b1!");
    }
 
    @Override
    protected void processSection(Document document, Element templateElement, Page page) throws IOException {
        
        if(!connectionService.isConnected()) {
            Feedback.warning("windowsUserConfiguration", "importNotConnected.text");
        }
        
        super.processSection(document, templateElement, page);
    }
}
