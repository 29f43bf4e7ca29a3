/*
 * Stand-in for a Windows host's command prompt and PowerShell (cmd.exe and powershell.exe), for
 * the Windows node set-up's checks: installs two small shell scripts in a folder. The PowerShell
 * one answers "Get-Module -ListAvailable | ConvertTo-Json" with the modules it is given, as JSON;
 * the command prompt one runs what it is given.
 */
package stubs.windows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WindowsHostStandIn {

	private final Path cmd;
	private final Path powershell;

	/**
	 * @param modules the PowerShell modules the host has (e.g. ActiveDirectory)
	 */
	public WindowsHostStandIn(Path folder, String... modules) throws IOException {
		Files.createDirectories(folder);
		cmd = script(folder.resolve("cmd.exe"), "exec sh -c \"$*\"");
		var json = Stream.of(modules).map(m -> "{\"Name\":\"" + m + "\",\"Version\":\"1.0\"}")
				.collect(Collectors.joining(",", "[", "]"));
		powershell = script(folder.resolve("powershell.exe"), "case \"$*\" in\n*Get-Module*) printf '%s\\n' '" + json
				+ "' ;;\n*) echo \"The term '$*' is not recognized\" >&2; exit 1 ;;\nesac");
	}

	private static Path script(Path path, String body) throws IOException {
		Files.writeString(path, "#!/bin/sh\n" + body + "\n");
		path.toFile().setExecutable(true);
		return path;
	}

	public Path getCommandProgram() {
		return cmd;
	}

	public Path getPowershellProgram() {
		return powershell;
	}
}
