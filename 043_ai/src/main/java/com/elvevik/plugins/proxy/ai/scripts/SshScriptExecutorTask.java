/*
 * Scheduler task that runs one SSH script against each device carrying the script's tag. It first
 * tells the service the script has started, then queues a shell task on each device's connection.
 * Inside that task the tenant is restored and a shell is opened, switched to su where required.
 * The script's lines are then run and the outcome is published as an SshScriptSuccess or
 * SshScriptError event. Connection and shell failures are caught per device and published as error
 * events.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.elvevik.api.events.EventService;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.sshtools.client.shell.ExpectShell;
import com.sshtools.client.shell.ShellProcess;
import com.sshtools.client.shell.ShellTimeoutException;
import com.sshtools.client.tasks.ShellTask;
import com.sshtools.common.ssh.SshException;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.TaskConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TaskConfig(affinity = Affinity.ANY)
public class SshScriptExecutorTask implements TenantTask {

	private static final long serialVersionUID = -55368912438092295L;

	static Logger log = LoggerFactory.getLogger(SshScriptExecutorTask.class);

	@Autowired
	private SshScriptService scriptService;

	@Autowired
	private SSHDeviceService deviceService;

	@Autowired
	private EventService eventService;

	@Autowired
	private TenantService tenantService;

	SshScript script;

	SshScriptExecutorTask(SshScript script) {
		this.script = script;
	}

	@Override
	public void execute() throws Exception {
		log.info("Executing SSH script {} with tag {}", script.getName(),
				script.getTag());
		// Called before any device runs, so the next trigger is already scheduled even if a device
		// fails.
		scriptService.scriptStarted(script);
		for (SSHDevice device : deviceService.getDevicesWithTag(script.getTag())) {
			executeScript(device);
		}
	}

	private void executeScript(SSHDevice device) {
		// The callback below may run on another thread, so the current tenant is captured here and
		// restored around it with executeAs.
		Tenant tenant = tenantService.getCurrentTenant();
		final var con = deviceService.createConnector(device);
		try {
			ShellTask task = ShellTask.ShellTaskBuilder.create().withConnection(con.getConnection()).onTask((t, session) -> {
				tenantService.executeAs(tenant, () -> {

					try {
						var output = new StringBuilder();

						var b = ExpectShell.ExpectShellBuilder.create().withTask(t);
						if(script.getTargetPlatform() == TargetPlatform.POWERSHELL) {
							b.withOS(ExpectShell.OS.POWERSHELL);
						}
						var shell = b.build();
						
						// Every shell opened is pushed here; push adds to the front, so the
						// finally loop exits the su shell before the base shell.
						var open = new ArrayDeque<ExpectShell>();
						open.push(shell);
						try {

							// su is applied only on BASH targets; a PowerShell script with the SU
							// level runs in the plain shell.
							if (script.getTargetPlatform() == TargetPlatform.BASH) {
								if (script.getExecutionLevel() == ExecutionLevel.SU) {
									shell = shell.su(script.getSuCommand(), script.getPassword());
									open.push(shell);
								}
							}
							
							boolean success = true;
							if(script.isAgentic()) {
								executeAgenticScript(script, t);
							}
							else {
								success = executePlatformScript(script, shell, output);
							}
	
							// The output collected so far, including that of a failing command,
							// goes into the published event.
							if(success)
								logSuccess(device, output.toString());
							else
								logError(device, output.toString());
						} finally {
							for (var s : open)
								s.exit();
						}
					} catch (Throwable e) {
						// Any Throwable inside the callback, including one raised while exiting
						// the shells, is recorded as an error event for this device.
						logError(device, e);
					}
				});
			}).build();
			// The built task is handed to the device's connection; connector and task-building
			// failures are reported as an error event.
			con.getConnection().addTask(task);
		} catch (SshException | IOException e) {
			logError(device, e);
		}
	}

	/**
	 * Runs the script's commands, one a line (blank lines and comments skipped), at the script's
	 * level, keeping what they print; false where a command fails, and the rest is not run.
	 */
	private boolean executePlatformScript(SshScript sshScript, ExpectShell shell, StringBuilder output)
			throws SshException, ShellTimeoutException, IOException {
		// \\R matches any line break, so LF, CRLF and CR scripts split the same way.
		for (var line : sshScript.getScript().split("\\R")) {
			if (line.isBlank() || line.trim().startsWith("#")) {
				continue;
			}
			var process = executeNextCommand(shell, line);
			// Each command's whole output is read before its exit code is checked. With three
			// lines where the second exits 1, the output holds what the first two printed and
			// false is returned.
			output.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			if (process.getExitCode() != 0) {
				return false;
			}
		}
		return true;
	}
	
	private void executeAgenticScript(SshScript sshScript, ShellTask t) {
		
	}

	private ShellProcess executeNextCommand(ExpectShell shell, String command) throws SshException, ShellTimeoutException, IOException {
		// SUDO runs each command through sudo with the script password; every other level,
		// including SU where the shell is already switched, runs the command directly.
		switch (script.getExecutionLevel()) {
		case SUDO: {
			return shell.sudo(command, script.getPassword());
		}
		default:
			return shell.executeCommand(command, true);
		}

	}
	
	private void logSuccess(SSHDevice device, String output) {
		eventService.publishEvent(new SshScriptSuccess(device, script, output));
	}
	
	private void logError(SSHDevice device, Throwable e) {
		eventService.publishEvent(new SshScriptError(device, script, e));
	}
	
	private void logError(SSHDevice device, String output) {
		eventService.publishEvent(new SshScriptError(device, script, output));
	}

}
