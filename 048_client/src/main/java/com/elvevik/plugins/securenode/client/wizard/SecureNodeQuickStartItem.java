/*
 * Quick setup entry, always enabled, that links to the secure node wizard page and takes its text
 * from the quickStart.text key of the secureNodes bundle.
 */
package com.elvevik.plugins.securenode.client.wizard;

import com.elvevik.api.ui.QuickSetupItem;

import org.pf4j.Extension;

@Extension
public class SecureNodeQuickStartItem implements QuickSetupItem {

    @Override
    public String getBundle() {
        return "secureNodes";
    }

    @Override
    public String getI18n() {
        return "quickStart.text";
    }

    @Override
    public String getLink() {
        return "/app/ui/wizards/secureNode";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
