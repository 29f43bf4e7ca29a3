/*
 * Describes a server record that the platform's template annotations turn into a listed,
 * menu-linked object with read-only network and OS details. It adds address, hostname, port, OS
 * and fingerprint fields to the name, tags and UUID handling inherited from its base class.
 * getResourceKey returns the same constant the object definition uses, so both refer to one
 * resource key.
 */
package com.elvevik.plugins.sshteam.servers;

import com.elvevik.api.repository.TaggedAndNamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.ui.menu.PageMenu;

import java.util.Collection;

@ObjectDefinition(resourceKey = Server.RESOURCE_KEY)
@TableView(defaultColumns = { "hostname", "ipAddress", "osFamily", "osVersion", "tags" })
@PageMenu(icon = "fa-server", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7")
@TableAction(
        bundle = "sshServers",
        resourceKey = "openSession",
        window = TableAction.Window.BLANK,
        target = TableAction.Target.ROW,
        url = "/app/devices/connect/{uuid}",
        icon="fa-rectangle-terminal")
public class Server extends TaggedAndNamedUUIDEntity {

    private static final long serialVersionUID = 6525461691744180638L;

    public static final String RESOURCE_KEY = "sshServers";

    // Read-only in the template, with IPv4 and IPv6 validators grouped under one @Validators
    // annotation.
    @ObjectField(type = FieldType.TEXT, readOnly = true)
    @Validators ({
        @Validator(type = ValidationType.IPV4),
        @Validator(type = ValidationType.IPV6)
    })
    private String ipAddress;
    
    @ObjectField(type = FieldType.TEXT, readOnly = true)
    @Validator(type = ValidationType.HOSTNAME)
    private String hostname;
    
    // When no value is supplied, the template default is 22, the usual SSH port.
    @ObjectField(type = FieldType.INTEGER, readOnly = true, defaultValue = "22")
    private Integer port;
    
    @ObjectField(type = FieldType.TEXT, readOnly = true)
    private String osFamily;
    
    @ObjectField(type = FieldType.TEXT, readOnly = true)
    private String osVersion;

    // Holds several fingerprint strings for one server and is declared unique.
    @ObjectField(type = FieldType.TEXT, readOnly = true, unique = true)
    private Collection<String> fingerprint;

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(String osFamily) {
        this.osFamily = osFamily;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public Collection<String> getFingerprint() {
        return fingerprint;
    }

    // Replaces the whole collection reference rather than adding to the existing one.
    public void setFingerprints(Collection<String> fingerprint) {
        this.fingerprint = fingerprint;
    }
}
