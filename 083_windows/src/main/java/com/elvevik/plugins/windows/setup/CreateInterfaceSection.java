/*
 * Plugin extension that supplies the secureNodeInterface setup section. The section makes a
 * SecureNodeInterface bound to the address and port taken from the CreateInterface form. The
 * interface always gets the same fixed name, and isHiddenIfPortIsFree answers true. The default
 * port is 2222 unless the elvevik.windows.connect.port system property sets another.
 */
package com.elvevik.plugins.windows.setup;

import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.setup.CreateInterface;
import com.elvevik.plugins.sshd.setup.InterfaceSection;
import com.elvevik.plugins.securenode.server.SecureNodeInterface;

import org.pf4j.Extension;

@Extension
public class CreateInterfaceSection extends InterfaceSection {

    public CreateInterfaceSection() {
        super("secureNodeInterface");
    }

    protected SSHInterface createInterface(CreateInterface javaObject) {
        // Only address, port and name are set here; every other setting keeps whatever a new
        // SecureNodeInterface starts with.
        SecureNodeInterface obj = new SecureNodeInterface();
        obj.setAddressToBind(javaObject.getAddressToBind());
        obj.setPortToBind(javaObject.getPort());
        obj.setName("Default Windows Connect Interface");
        return obj;
    }
    
    protected boolean isHiddenIfPortIsFree() {
        return true;
    }

    /**
     * The elvevik.windows.connect.port system property overrides the default of 2222. A
     * non-numeric value makes parseInt throw.
     */
    protected int getDefaultPort() {
        return Integer.parseInt(System.getProperty("elvevik.windows.connect.port", "2222"));
    }
}
