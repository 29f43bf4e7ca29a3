/*
 * Supplies the secureNodes interface section to the SSH setup base class InterfaceSection, which
 * calls its hooks. createInterface turns the address and port from the CreateInterface form into a
 * SecureNodeInterface. The default port comes from a system property, and isHiddenIfPortIsFree
 * answers true.
 */
package com.elvevik.plugins.windows.connect.wizard;

import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.setup.CreateInterface;
import com.elvevik.plugins.sshd.setup.InterfaceSection;
import com.elvevik.plugins.securenode.server.SecureNodeInterface;

public class CreateInterfaceSection extends InterfaceSection {

    public CreateInterfaceSection() {
        super("secureNodes");
    }

    protected SSHInterface createInterface(CreateInterface javaObject) {
        SecureNodeInterface obj = new SecureNodeInterface();
        obj.setAddressToBind(javaObject.getAddressToBind());
        obj.setPortToBind(javaObject.getPort());
        // Every interface made here gets this same name, whatever address or port was chosen.
        obj.setName("Default Windows Connect Interface");
        return obj;
    }

    /**
     * The elvevik.windows.connect.port system property overrides the default of 2222. A
     * non-numeric value makes parseInt throw.
     */
    protected int getDefaultPort() {
        return Integer.parseInt(System.getProperty("elvevik.windows.connect.port", "2222"));
    }

    protected boolean isHiddenIfPortIsFree() {
        return true;
    }
}
