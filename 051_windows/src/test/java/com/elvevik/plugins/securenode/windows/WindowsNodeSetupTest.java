/*
 * Tests the Windows node set-up step through the WindowsUsersSection bean. settings() builds a
 * WindowsUsers that points at a host's command and PowerShell programs. validateAndSave checks
 * those settings against the host and records them in a WizardState, and finish then writes the
 * outcome into the tenant's NodeConfiguration database. In the passing case the node must be saved
 * into the same state before finish, because the shell is read back afterwards by the node's uuid.
 * Each refusal is an IllegalStateException whose message names what is missing.
 */
package com.elvevik.plugins.securenode.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.securenode.client.NodeConfiguration;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.windows.WindowsHostStandIn;

/**
 * The Windows node set-up step checks the host's command prompt, PowerShell and Active Directory
 * module, and keeps PowerShell as the node's shell.
 */
@ProgramTest
class WindowsNodeSetupTest {

	@Autowired
	WindowsUsersSection section;

	@Autowired
	TenantAwareObjectDatabase<NodeConfiguration> configurations;

	@TempDir
	Path dir;

	/**
	 * PowerShell is switched off in these settings, yet the first test still expects the node's
	 * shell to be the PowerShell program once finish has run.
	 */
	WindowsUsers settings(WindowsHostStandIn host) {
		var users = new WindowsUsers();
		users.setEnablePowershell(false);
		users.setCommandProgram(host.getCommandProgram().toString());
		users.setPowershellProgram(host.getPowershellProgram().toString());
		users.setPowershellEncoding("UTF-8");
		return users;
	}

	@Test
	void hostWithTheActiveDirectoryModulePassesAndPowerShellBecomesTheShell() throws Exception {
		// This host offers the ActiveDirectory module as well as the utility module, which is what
		// lets validation pass.
		var host = new WindowsHostStandIn(dir.resolve("dc"), "Microsoft.PowerShell.Utility", "ActiveDirectory");
		var state = new WizardState("nodeSetup");
		section.validateAndSave(settings(host), state);
		var node = new NodeConfiguration();
		node.setName("windows-node");
		state.saveObject(node);

		section.finish(state);

		assertEquals(host.getPowershellProgram().toString(),
				configurations.get(node.getUuid(), NodeConfiguration.class).getShellExecutable());
	}

	@Test
	void hostWithoutTheModuleOrWithoutPowerShellIsRefused() throws Exception {
		// Only the utility module is offered here, so validation must refuse, and its message must
		// name ActiveDirectory.
		var host = new WindowsHostStandIn(dir.resolve("workstation"), "Microsoft.PowerShell.Utility");
		var refused = assertThrows(IllegalStateException.class,
				() -> section.validateAndSave(settings(host), new WizardState("nodeSetup")));
		assertTrue(refused.getMessage().contains("ActiveDirectory"), refused.getMessage());

		var noPowershell = settings(host);
		// This file is never created in the temporary directory. The host also still lacks the
		// module, yet the message must name powershell.exe, so the missing program is what gets
		// reported in this case.
		noPowershell.setPowershellProgram(dir.resolve("missing.exe").toString());
		refused = assertThrows(IllegalStateException.class,
				() -> section.validateAndSave(noPowershell, new WizardState("nodeSetup")));
		assertTrue(refused.getMessage().contains("powershell.exe"), refused.getMessage());
	}
}
