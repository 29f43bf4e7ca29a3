package com.elvevik.plugins.sshd.setup;

import com.elvevik.api.app.App;
import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.Wizard;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A setup step that makes an SSH interface on the address and port it asks for (the default port
 * first). Where the step says so and the default port is free, it is hidden and the interface is
 * made on the default port.
 */
public abstract class InterfaceSection extends SetupSection {

	public InterfaceSection(String bundle) {
		super(bundle, CreateInterface.RESOURCE_KEY, null, 1000);
	}

	protected abstract SSHInterface createInterface(CreateInterface iface);

	/**
	 * Each interface step of a run keeps its own address and port, under its bundle.
	 */
	@Override
	public String getName() {
		return getBundle();
	}

	protected int getDefaultPort() {
		return 2222;
	}

	protected boolean isHiddenIfPortIsFree() {
		return false;
	}

	public boolean isHidden() {
		return isHiddenIfPortIsFree() && isPortFree(getDefaultPort());
	}

	static boolean isPortFree(int port) {
		try (var socket = new ServerSocket()) {
			socket.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * What the step holds, else the default address and port.
	 */
	protected CreateInterface current(WizardState state) {
		if (state.getObject(this) instanceof CreateInterface iface) {
			return iface;
		}
		var iface = new CreateInterface();
		iface.setPort(getDefaultPort());
		state.setStateObject(getName(), iface);
		return iface;
	}

	@Override
	protected void processSection(Document document, Element element, Page page) throws IOException {
		current(Wizard.getCurrentState());
		renderObjectSection(document, CreateInterface.RESOURCE_KEY);
	}

	@Override
	public void finish(WizardState state) {
		App.bean(SSHInterfaceService.class).saveOrUpdate(createInterface(current(state)));
	}
}
