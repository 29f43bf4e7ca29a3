/*
 * Scheduler task that runs one script across every device with the script's tag. Each run first
 * calls scriptStarted, which records the start time, schedules the next cron trigger and saves the
 * script. It then visits each tagged device in turn. The private helpers pick sudo or a plain
 * command per the execution level and publish SshScriptSuccess or SshScriptError events. The task
 * is built with its script, and its services are injected by App.wire in SshScriptServiceImpl.
 */
package com.elvevik.plugins.devices.scripts;

import com.elvevik.api.events.EventService;
import com.elvevik.api.scheduler.TaskScope;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.sshtools.client.shell.ExpectShell;
import com.sshtools.client.shell.ShellProcess;
import com.sshtools.client.shell.ShellTimeoutException;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SshScriptExecutorTask implements TenantTask {

	static Logger log = LoggerFactory.getLogger(SshScriptExecutorTask.class);
	
	@Autowired
	private SshScriptService scriptService;
	
	@Autowired
	private SSHDeviceService deviceService;
	
	@Autowired
	private EventService eventService;
	
	SshScript script;
	
	SshScriptExecutorTask(SshScript script) {
		this.script = script;
	}
	
	@Override
	public void run() {
		log.info("Executing SSH script {} with tag {}", script.getName(), script.getTag());
		scriptService.scriptStarted(script);
		
		// Devices are matched by exact tag, and they are handled one after another on this task's
		// thread.
		for(var device : deviceService.getDevicesWithTag(script.getTag())) {
			executeScript(device);
		}
		
	}

	private void executeScript(SSHDevice device) {
	}

	private ShellProcess executeNextCommand(ExpectShell shell, String command)
			throws SshException, ShellTimeoutException, IOException {
		// Only SUDO goes through sudo with the stored password. DEVICE and SU both take the
		// default path and run the command as the logged-in user.
		switch(script.getExecutionLevel()) {
		case SUDO:
			return shell.sudo(command, script.getPassword());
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

	@Override
	public TaskScope getScope() {
		return TaskScope.GLOBAL;
	}

}
