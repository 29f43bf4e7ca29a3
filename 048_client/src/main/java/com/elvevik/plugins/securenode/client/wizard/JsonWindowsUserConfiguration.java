/*
 * Bean that carries a Windows user import configuration as JSON. It adds an enabled flag, node
 * references, import flags, import groups and a schedule string to the fields inherited from
 * JsonUUIDResource.
 */
package com.elvevik.plugins.securenode.client.wizard;

import com.elvevik.api.repository.UUIDReference;

import java.util.Collection;

public class JsonWindowsUserConfiguration extends JsonUUIDResource {;

    boolean enabled;
    /**
     * Nodes referenced by UUID; the field stays null until set, so readers must handle null.
     */
    Collection<UUIDReference> nodes;
    /**
     * Dynamic and scheduled import are independent flags, and nothing here ties importSchedule to
     * scheduledImport.
     */
    boolean dynamicImport;
    boolean scheduledImport;
    /**
     * Group names to import; the setter keeps the caller's collection itself rather than a copy.
     */
    Collection<String> importGroups;
    String importSchedule;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Collection<UUIDReference> getNodes() {
        return nodes;
    }

    public void setNodes(Collection<UUIDReference> nodes) {
        this.nodes = nodes;
    }

    public boolean isDynamicImport() {
        return dynamicImport;
    }

    public void setDynamicImport(boolean dynamicImport) {
        this.dynamicImport = dynamicImport;
    }

    public boolean isScheduledImport() {
        return scheduledImport;
    }

    public void setScheduledImport(boolean scheduledImport) {
        this.scheduledImport = scheduledImport;
    }

    public Collection<String> getImportGroups() {
        return importGroups;
    }

    public void setImportGroups(Collection<String> importGroups) {
        this.importGroups = importGroups;
    }

    public String getImportSchedule() {
        return importSchedule;
    }

    public void setImportSchedule(String importSchedule) {
        this.importSchedule = importSchedule;
    }

}
