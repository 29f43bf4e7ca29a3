/*
 * Drives a remote Windows PowerShell session over SSH to manage and read Active Directory
 * accounts. The constructor opens a shell channel on the given client and defines helper
 * PowerShell functions in it, which later calls depend on. Mutating methods build a command from
 * escaped arguments and check its exit code; on failure they read $error back to build the
 * exception message. Query methods pipe results through ConvertTo-Json and parse the shell's
 * output stream with Jackson, through a logging, charset-decoding reader. All methods share the
 * one ExpectShell, so session state such as the defined functions and $error carries between
 * calls.
 */
package com.elvevik.plugins.windows.users;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.SshClient;
import com.sshtools.client.shell.ExpectShell;
import com.sshtools.client.shell.ShellProcess;
import com.sshtools.client.shell.ShellTimeoutException;
import com.sshtools.common.logger.Log;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshPowershell {

	static Logger log = LoggerFactory.getLogger(SshPowershell.class);
	
	/**
	 * Callback that receives this wrapper, so a caller can run several operations against the same
	 * session through runScript.
	 */
	@FunctionalInterface
	public interface PowershellScript {
		
		public void executeScript(SshPowershell powershell) throws IOException, SshException;
	}
	
	SessionChannelNG session;
	ExpectShell psh;
	ShellProcess process;
	SshClient ssh;
	/**
	 * Default encoding, replaced by the constructor argument; getReader uses it to decode the JSON
	 * output of queries.
	 */
	String characterEncoding = "ISO-8859-1";
	
	/**
	 * Opens the shell and defines the JAD-* helper functions once for this instance; every method
	 * that calls a JAD-* function relies on this having completed.
	 */
	public SshPowershell(SshClient client, String characterEncoding) throws SshException, ShellTimeoutException, IOException { 
		
		ssh = client;
		this.characterEncoding = characterEncoding;
		
		session = client.openSessionChannel();
		// The shell must be started on the channel before ExpectShell is built on top of it.
		session.startShell();
		psh = ExpectShell.ExpectShellBuilder.create().withSession(session).withOS(ExpectShell.OS.POWERSHELL).build();
		
		try {
			// Binds a directory entry with the given credentials and prints True when the bound
			// entry has a name; verifyPassword only looks for "True" in the output.
			psh.executeWithExitCode("Function JAD-VerifyPassword { param($username,$password) (new-object directoryservices.directoryentry \"\",$username,$password).psbase.name -ne $null }");
			// Collects member SIDs from every group into one HashSet, so a user in several groups
			// counts once; groups A {u1,u2} and B {u2,u3} give 3. A group whose lookup throws is
			// skipped by catch/continue.
			psh.executeWithExitCode("Function JAD-GetDistinctMemberCount { param([string[]]$GroupNames, [string]$Server='localhost') $U = [System.Collections.Generic.HashSet[string]]::new(); foreach ($G in $GroupNames) { try { $DN = (Get-ADGroup -Identity $G -Server $Server).DistinguishedName; $S = [adsisearcher]\"(memberOf:1.2.840.113556.1.4.1941:=$DN)\"; $S.PageSize = 1000; $S.PropertiesToLoad.Add('objectsid')|Out-Null; $R = $S.FindAll(); foreach ($Item in $R) { [void]$U.Add((New-Object System.Security.Principal.SecurityIdentifier($Item.Properties.objectsid[0], 0)).Value) }; $R.Dispose() } catch { continue } }; return $U.Count }");
			// Count functions
			psh.executeWithExitCode("Function JAD-GetIncCount { param([string[]]$G, [datetimeoffset]$D, [string]$S='localhost') $c=0; foreach($n in $G){ try { $m = Get-ADReplicationAttributeMetadata -Object (Get-ADGroup $n -Server $S).DistinguishedName -Server $S -ShowAllLinkedValues | Where-Object {$_.AttributeName -eq 'member' -and $_.LastOriginatingChangeTime -ge $D.UtcDateTime}; $c+=($m|Measure-Object).Count } catch{continue} }; return $c }");

			// We iterate distinct changes; 'action' is determined by whether the user is currently in the group object.
			// If not, it is likely a removal.
			psh.executeWithExitCode("Function JAD-GetIncData { param([string[]]$G, [datetimeoffset]$D, [string[]]$P, [string]$S) $r=[System.Collections.Generic.List[Object]]::new(); foreach($n in $G){ try { $grp = Get-ADGroup $n -Server $S -Properties member; $m = Get-ADReplicationAttributeMetadata -Object $grp.DistinguishedName -Server $S -ShowAllLinkedValues | Where-Object {$_.AttributeName -eq 'member' -and $_.LastOriginatingChangeTime -ge $D.UtcDateTime}; foreach($ch in $m){ $uID=$ch.AttributeValue; $isAdd = $grp.member -contains $uID; try { $u=Get-ADUser -Identity $uID -Server $S -Properties $P } catch { $u=@{DistinguishedName=$uID; status='Removed'} }; $r.Add([PSCustomObject]@{g=$n;action=$(if($isAdd){'ADD'}else{'DEL'});user=$u}) } } catch{continue} }; return $r | ConvertTo-Json -Compress -Depth 5 }");


			// --- FUNCTION DEFINITIONS ---
			psh.executeWithExitCode("Function JAD-GetFullSyncUsers { " +
			    "param([Parameter(Mandatory=$true)][string[]]$G,[Parameter(Mandatory=$true)][string[]]$P,[Parameter(Mandatory=$true)][string]$S) " +
			    "$u=[System.Collections.Generic.HashSet[string]]::new(); " +
			    "foreach($n in $G){ " +
			    "try { " +
			    "$dn=(Get-ADGroup $n -Server $S).DistinguishedName; " +
			    "$sh=[adsisearcher]\"(memberOf:1.2.840.113556.1.4.1941:=$dn)\"; " +
			    "$sh.SearchRoot=[ADSI]\"LDAP://$S\"; $sh.PageSize=1000; " +
			    "$sh.PropertiesToLoad.Add('objectsid')|Out-Null; " +
			    "foreach($r in $sh.FindAll()){ [void]$u.Add((New-Object System.Security.Principal.SecurityIdentifier($r.Properties.objectsid[0],0)).Value) } " +
			    "} catch{continue} }; " +
			    "foreach($id in $u){ Get-ADUser -Identity $id -Server $S -Properties $P } }");
			// Full sync returning each user together with the requested groups it belongs to
			psh.executeWithExitCode("Function JAD-GetFullSyncWithGroups { param([Parameter(Mandatory=$true)][string[]]$G,[Parameter(Mandatory=$true)][string[]]$P,[Parameter(Mandatory=$true)][string]$S) $u=@{}; foreach($n in $G){ try { $dn=(Get-ADGroup $n -Server $S).DistinguishedName; $sh=[adsisearcher]\"(memberOf:1.2.840.113556.1.4.1941:=$dn)\"; $sh.SearchRoot=[ADSI]\"LDAP://$S\"; $sh.PageSize=1000; foreach($r in $sh.FindAll()){ $sid=(New-Object System.Security.Principal.SecurityIdentifier($r.Properties.objectsid[0],0)).Value; if(-not $u.ContainsKey($sid)){ $u[$sid] = @{user=$null; groups=@($n)} } else { $u[$sid].groups += $n } } } catch{continue} }; foreach($sid in $u.Keys){ $u[$sid].user = Get-ADUser -Identity $sid -Server $S -Properties $P }; return $u.Values | ConvertTo-Json -Compress -Depth 5 }");

			return;
		} catch (Throwable e) {
			session.close();
			throw new IOException(e.getMessage(),e);
		} 
	}
	
	public SshConnection getConnection() {
		return ssh.getConnection();
	}
	
	/**
	 * Ends the remote shell by sending exit; any error is swallowed so close never throws.
	 */
	public void close() {
		try {
			psh.executeCommand("exit");
		} catch (Throwable e) {
		}
	}
	
	public void runScript(PowershellScript script) throws IOException, SshException {
		script.executeScript(this);
	}
	
	/**
	 * Each map entry becomes a PowerShell parameter named after the enum constant, in the form
	 * -<name> "<escaped value>" followed by a space.
	 */
	public void createUser(String userPrincipalName, String password, Map<ADUserAttribute,String> otherAttributes) throws SshException, PowershellException {
		
		StringBuffer attrs = new StringBuffer();
		for(Map.Entry<ADUserAttribute, String> e : otherAttributes.entrySet()) {
			attrs.append("-");
			attrs.append(e.getKey().name());
			attrs.append(" \"");
			attrs.append(escapeDoubleQuoted(e.getValue()));
			attrs.append("\" ");
		}
		
		// $error is cleared first so getLastError reports only this command's errors; the UPN is
		// single-quoted and the password double-quoted, each escaped for its quoting style.
		String cmd = String.format("$error.clear();New-ADUser -UserPrincipalName '%s' -Accountpassword (ConvertTo-SecureString -AsPlainText \"%s\" -Force) -Enabled $True %s", escapeSingleQuoted(userPrincipalName), escapeDoubleQuoted(password), attrs.toString());
		int exitCode = psh.executeWithExitCode(cmd);
		if(exitCode != 0) {
			// A non-zero exit code turns the error line for New-ADUser, or the whole $error text,
			// into the exception message.
			throw new PowershellException(findCommandError("New-ADUser", getLastError()));
		}
	}
	
	/**
	 * Resets the password, then sets the change-at-next-logon flag to the given value; the flag
	 * command only runs if the reset succeeded.
	 */
	public void setPassword(String identity, String password, boolean changeAtNextLogin) throws SshException, PowershellException, IOException {
		String cmd = String.format("$error.clear(); Set-ADAccountPassword -Identity '%s' -Reset -NewPassword (ConvertTo-SecureString -AsPlainText \"%s\" -Force)", escapeSingleQuoted(identity), escapeDoubleQuoted(password));
		int exitCode = psh.executeWithExitCode(cmd);
		if(exitCode != 0) {
			throw new PowershellException(findCommandError("Set-ADAccountPassword", getLastError()));
		}
		changePasswordChangeRequiredFlag(identity, changeAtNextLogin);
	}
	
	public void verifyPassword(String identity, String password) throws PowershellException, SshException {
		// Both arguments are escaped for double-quoted strings; any output without "True",
		// including error text, is rejected.
		String cmd = String.format("$error.clear(); JAD-VerifyPassword \"%s\" \"%s\"", escapeDoubleQuoted(identity), escapeDoubleQuoted(password));
		String output = psh.executeWithOutput(cmd);
		
		if(!output.contains("True")) {
			throw new PowershellException("Bad username or password!");
		}
	}
	
	/**
	 * An empty group collection returns 0 without contacting the host; -S binds to the function's
	 * Server parameter by PowerShell's unique prefix matching.
	 */
	public Long countUsers(Collection<String> groupNames, String domainController) throws PowershellException, SshException {
		if(groupNames.isEmpty())
			return 0L;
			
		String countCmd = String.format("$error.clear(); JAD-GetDistinctMemberCount -GroupNames %s -S '%s'", quoteAndCommaSeparate(groupNames), escapeSingleQuoted(domainController));
		String result = psh.executeWithOutput(countCmd);
		// The raw output must read as a number, otherwise the exception carries that output.
		if(!NumberUtils.isCreatable(result))
			throw new PowershellException("Cannot parse output from JAD-GetDistinctMemberCount: " + result);
		return Long.parseLong(result.trim());
	}
	
	public Long countUpdatedUsers(Collection<String> groupNames, Date lastSyncDate, String domainController) throws SshException {
		if(groupNames.isEmpty())
			return 0L;
			
		// lastSyncDate goes in as a UTC ISO instant that the function casts to datetimeoffset.
		String countCmd = String.format("$error.clear(); JAD-GetIncCount -G %s -D '%s' -S '%s'", quoteAndCommaSeparate(groupNames), formatForPowerShell(lastSyncDate), escapeSingleQuoted(domainController));
		String command = psh.executeWithOutput(countCmd).trim();
		String result = psh.executeWithOutput(command);
		if(!NumberUtils.isCreatable(result))
			throw new PowershellException("Cannot parse output from JAD-GetDistinctMemberCount: " + result);
		return Long.parseLong(result.trim());
	}
	
	/**
	 * Returns one ADChange per changed membership entry, streamed from the JSON that
	 * JAD-GetIncData emits; an empty group collection sends no command.
	 */
	public Iterator<ADChange> getUpdatedUsers(Collection<String> groupNames, Date lastSyncDate, String domainController) throws SshException, IOException {
		if(groupNames.isEmpty())
			return Collections.emptyIterator();
		
		String properties = generateAttributeList();
		String groups = quoteAndCommaSeparate(groupNames);
		String date = formatForPowerShell(lastSyncDate);
		return executeAndIterateUsers( String.format("$error.clear(); JAD-GetIncData -G %s -D '%s' -P %s -S '%s'", groups, date, properties, escapeSingleQuoted(domainController)), ADChange.class);
	}
	
	/**
	 * Uses the grouped full-sync function, so each item carries the user and the requested groups
	 * it was found through.
	 */
	public Iterator<ADFullSyncItem> getAllUsers(Collection<String> groupNames, String domainController) throws SshException, IOException {
		if(groupNames.isEmpty())
			return Collections.emptyIterator();

		String properties = generateAttributeList();
		String groups = quoteAndCommaSeparate(groupNames);
		return executeAndIterateUsers(String.format("$error.clear(); JAD-GetFullSyncWithGroups -G %s -P %s -S '%s'", groups, properties, escapeSingleQuoted(domainController)), ADFullSyncItem.class);
	}
	
	/**
	 * Converts to UTC; ISO_INSTANT writes a Z-suffixed timestamp, with fractional seconds only
	 * when they are non-zero.
	 */
	public String formatForPowerShell(Date d) {
		OffsetDateTime utcTime = d.toInstant().atOffset(ZoneOffset.UTC);
		return utcTime.format(DateTimeFormatter.ISO_INSTANT);
	}
	
	/**
	 * Builds a PowerShell array literal for string[] parameters: Admins and O'Brien give
	 * 'Admins','O''Brien'. An empty collection gives an empty string, which is why callers return
	 * early on empty input.
	 */
	private String quoteAndCommaSeparate(Collection<String> groupNames) {
		StringBuilder b = new StringBuilder();
		for(String groupName: groupNames) {
			if(b.length() > 0)
				b.append(",");
			b.append(String.format("'%s'", escapeSingleQuoted(groupName)));
		}
		return b.toString();
	}
	
	/* Escapes a value for use inside a double-quoted PowerShell string */
	private static String escapeDoubleQuoted(String value) {
		// Null passes through, and String.format then writes it as the text null.
		if(value == null)
			return null;
		// Backticks are escaped first so the backticks added for quotes and dollars are not
		// doubled again; a"$b becomes a`"`$b.
		return value.replace("`", "``").replace("\"", "`\"").replace("$", "`$");
	}
	
	/* Escapes a value for use inside a single-quoted PowerShell string */
	private static String escapeSingleQuoted(String value) {
		if(value == null)
			return null;
		// Inside single quotes PowerShell only treats the quote itself as special, and doubling it
		// is its escape: O'Neil becomes O''Neil.
		return value.replace("'", "''");
	}
	
	/**
	 * Supplying the old password makes this a change by the user rather than an administrative
	 * reset, unlike setPassword.
	 */
	public void changePassword(String identity, String oldPassword, String newPassword) throws SshException, PowershellException {
		String cmd = String.format("$error.clear(); Set-ADAccountPassword -Identity '%s' -OldPassword (ConvertTo-SecureString -AsPlainText \"%s\" -Force) -NewPassword (ConvertTo-SecureString -AsPlainText \"%s\" -Force)", escapeSingleQuoted(identity), escapeDoubleQuoted(oldPassword), escapeDoubleQuoted(newPassword));
		int exitCode = psh.executeWithExitCode(cmd);
		if(exitCode != 0) {
			throw new PowershellException(findCommandError("Set-ADAccountPassword", getLastError()));
		}
	}
	
	
	/**
	 * Same pattern as the other single-cmdlet operations: clear $error, run, and on non-zero exit
	 * extract the cmdlet's error line.
	 */
	public void unlockAccount(String identity) throws SshException, PowershellException {
		String cmd = String.format("$error.clear(); Unlock-ADAccount -Identity '%s'", escapeSingleQuoted(identity));
		int exitCode = psh.executeWithExitCode(cmd);
		if(exitCode != 0) {
			throw new PowershellException(findCommandError("Unlock-ADAccount", getLastError()));
		}
	}
	
	public void enableUser(String identity) throws SshException, PowershellException {
		String cmd = String.format("$error.clear(); Enable-ADAccount -Identity '%s'", escapeSingleQuoted(identity));
		int exitCode = psh.executeWithExitCode(cmd);
		if(exitCode != 0) {
			throw new PowershellException(findCommandError("Enable-ADAccount", getLastError()));
		}
	}
	
	public void disableUser(String identity) throws SshException, PowershellException {
		String cmd = String.format("$error.clear(); Disable-ADAccount -Identity '%s'", escapeSingleQuoted(identity));
		int exitCode = psh.executeWithExitCode(cmd);
		if(exitCode != 0) {
			throw new PowershellException(findCommandError("Disable-ADAccount", getLastError()));
		}
	}
	
	public void disablePasswordChangeRequired(String username) throws SshException, PowershellException {
		changePasswordChangeRequiredFlag(username, false);
	}
	
	public void enabledPasswordChangeRequired(String username) throws SshException, PowershellException {
		changePasswordChangeRequiredFlag(username, true);
	}
	
	/**
	 * String.valueOf gives true or false, so the $ prefix yields $true or $false, and the colon
	 * form binds that value to the switch.
	 */
	private void changePasswordChangeRequiredFlag(String identity, boolean value) throws SshException, PowershellException {
		String cmd = String.format("$error.clear(); Set-ADUser -Identity '%s' -ChangePasswordAtLogon:$%s", escapeSingleQuoted(identity), String.valueOf(value));
		int exitCode = psh.executeWithExitCode(cmd);
		if(exitCode != 0) {
			throw new PowershellException(findCommandError("Set-ADUser", getLastError()));
		}
	}

	/**
	 * Scans the $error text for the first line starting with the cmdlet name and returns what
	 * Utils.after gives for that line and ':', trimmed. If no line matches, or reading fails, the
	 * whole error text is returned.
	 */
	private String findCommandError(String command, String lastError) {
		try {
			try(BufferedReader reader = new BufferedReader(new StringReader(lastError))) {
				String line;
				while((line = reader.readLine()) != null) {
					if(line.startsWith(command)) {
						return Utils.after(line, ':').trim();
					}
				}
			}
		} catch (IOException e) {
		}
		return lastError;
	}

	/**
	 * Because commands clear $error first, this normally holds only the errors of the most recent
	 * command.
	 */
	public String getLastError() throws SshException {
		return psh.executeWithOutput("$error");
	}
	
	public Iterator<ADUser> getUsers() throws SshException, IOException {
		// ConvertTo-Json without -Compress produces multi-line output, which the streaming parser
		// reads the same way.
		return executeAndIterateUsers(String.format("Get-ADUser -Filter * -Property %s | ConvertTo-Json", generateAttributeList()), ADUser.class);
	}
	
	public Iterator<ADUser> getRecentlyCreatedUsers(int hours) throws SshException, IOException {
		// The cutoff is computed on the remote host as its current time minus the given hours.
		return executeAndIterateUsers(String.format("$date = ((Get-Date).AddHours(-%d)); Get-ADUser -Filter {whenCreated -gt $date} -Property %s | ConvertTo-Json", hours, generateAttributeList()), ADUser.class);
	}
	
	public Iterator<ADUser> getUsersWithPasswordExpiringIn(int days) throws SshException, IOException {
		// The window runs from midnight days ago to midnight days-1 ago; with days=3,
		// PasswordLastSet must fall on the calendar day three days before today.
		return executeAndIterateUsers(String.format("$start = ((Get-Date).AddDays(-%d)).Date; $end = ((Get-Date).AddDays(-%d)).Date; Get-ADUser -Filter {Enabled -eq $true -and PasswordNeverExpires -eq $false -and PasswordLastSet -ne '$null' -and PasswordLastSet -ge $start -and PasswordLastSet -lt $end} -Property %s | ConvertTo-Json", days, days - 1, generateAttributeList()), ADUser.class);
	}
	
	public Iterator<ADGroup> getGroups() throws SshException, IOException {
		return executeAndIterateUsers("Get-ADGroup -Filter * | ConvertTo-Json", ADGroup.class);
	}
	
	/**
	 * ConvertTo-Json writes nothing for no results, a bare object for one and an array for
	 * several, so all three shapes are handled. In the single and empty cases the process is
	 * waited for before returning; for an array only the first element is read here and the rest
	 * is read lazily by JsonIterator.
	 */
	protected <T extends ADObject> Iterator<T> executeAndIterateUsers(String command, Class<T> clz) throws SshException, IOException {
		

		ShellProcess process = psh.executeCommand(command);
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		// The parser reads the shell process output directly, through the logging stream and the
		// configured charset.
		JsonParser jsonParser = mapper.getFactory().createParser(getReader(process.getInputStream()));
		try {

			jsonParser.nextToken();
		} catch (JsonParseException e) {
			/* No results, end of stream probably */
			return Collections.emptyIterator();
		}
		// Anything other than an array or an object as the first token is treated as invalid
		// output.
		if (jsonParser.currentToken() != JsonToken.START_ARRAY) {
			if (jsonParser.currentToken() == JsonToken.START_OBJECT) {
				/* One result */
				T value = mapper.readValue(jsonParser, clz);
				process.waitFor();
				return Collections.singletonList(value).iterator();
			}
			throw new IOException("Invalid data returned");
		} else if (jsonParser.nextToken() == JsonToken.END_ARRAY) {
			/* Empty result */
			process.waitFor();
			return Collections.emptyIterator();
		}
		T nextUser = mapper.readValue(jsonParser, clz);
		// The process is only waited for once the iterator reaches END_ARRAY.
		return new JsonIterator<>(nextUser, jsonParser, mapper, process, clz);

	}
	
	private Reader getReader(InputStream inputStream) {
		// Charset.forName throws if characterEncoding names an unknown charset.
		return new InputStreamReader(wrapStream(inputStream), Charset.forName(characterEncoding));
	}

	private InputStream wrapStream(InputStream inputStream) {
		return new LoggingInputStream(inputStream, "Powershell");
	}

	/**
	 * Holds a one-element lookahead: next reads the following array element before handing out the
	 * current one, so hasNext only checks the list. For [a,b] the constructor holds a; the first
	 * next reads b and returns a; the second sees END_ARRAY, waits for the process and returns b.
	 */
	class JsonIterator<T extends ADObject> implements Iterator<T> {
		List<T> objects = new ArrayList<>();
		JsonParser parser;
		ObjectMapper mapper;
		boolean ended;
		ShellProcess process;
		Class<T> type;

		JsonIterator(T firstobject, JsonParser parser, ObjectMapper mapper, ShellProcess process, Class<T> type) {
			this.objects.add(firstobject);
			this.parser = parser;
			this.mapper = mapper;
			this.process = process;
			this.type = type;
		}

		@Override
		public boolean hasNext() {
			return !objects.isEmpty();
		}

		@Override
		public T next() {

			if (objects.isEmpty()) {
				throw new NoSuchElementException();
			}
			try {
				if (!ended) {
					// Once END_ARRAY is seen, ended stays true and the parser is not read again;
					// remaining buffered objects are still returned.
					ended = parser.nextToken() == JsonToken.END_ARRAY;
					if (ended) {
						process.waitFor();
					} else {
						objects.add(mapper.readValue(parser, type));
					}
				}
				return objects.remove(0);
			} catch (Throwable e) {
				// Attempt to close the Json parser
				try {
					parser.close();
				} catch (IOException e1) {
				}
				// Iterator.next cannot throw checked exceptions, so parse and process failures are
				// wrapped after trying to close the parser.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

	}
	
	public Iterator<ADUser> getUsersByGroup(ADGroup group) throws SshException, IOException {
		// -Recursive expands nested groups; the DN is escaped for the double-quoted identity
		// argument.
		return executeAndIterateUsers(String.format("Get-ADGroupMember -Identity \"%s\" -Recursive | Get-ADUser -Property %s | ConvertTo-Json", escapeDoubleQuoted(group.getDn()), generateAttributeList()), ADUser.class);
	}
	
	/**
	 * DN identities use -Identity; others match either userPrincipalName or SAMAccountName through
	 * a filter.
	 */
	public ADUser getUser(String identity, IdentityType type) throws SshException, IOException {
		String filter;
		if(type == IdentityType.DN)
			filter = String.format("-Identity '%s'", escapeSingleQuoted(identity));
		else {
			// The value sits in single quotes inside a double-quoted filter, so quotes are doubled
			// for the inner string and then backtick-escaped for the outer one.
			String value = escapeDoubleQuoted(escapeSingleQuoted(identity));
			filter = String.format(" -Filter \"userPrincipalName -eq '%s' -or SAMAccountName -eq '%s'\"", value, value);
		}
		ShellProcess process = psh.executeCommand(String.format("Get-ADUser %s -Properties %s | ConvertTo-Json", filter, generateAttributeList()));
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		try {
			JsonParser jsonParser = mapper.getFactory().createParser(getReader(process.getInputStream()));
			// Several matches give a JSON array, which is rejected here because exactly one object
			// is expected.
			if(jsonParser.nextToken() != JsonToken.START_OBJECT)
				throw new IllegalStateException("Expected content to be an object");
			return mapper.readValue(jsonParser, ADUser.class);
		} catch (JsonParseException e) {
			/* User wasn't found */
			throw new IllegalStateException("No user for " + identity, e);
		} finally {
			// The process is waited for on every path, including when parsing fails.
			process.waitFor();
		}
	}
	
	/**
	 * Same lookup and parsing steps as getUser, returning the result as ADGroup.
	 */
	public ADGroup getGroup(String identity, IdentityType type) throws SshException, IOException {
		String filter;
		if(type == IdentityType.DN)
			filter = String.format("-Identity '%s'", escapeSingleQuoted(identity));
		else {
			String value = escapeDoubleQuoted(escapeSingleQuoted(identity));
			filter = String.format(" -Filter \"userPrincipalName -eq '%s' -or SAMAccountName -eq '%s'\"", value, value);
		}
		ShellProcess process = psh.executeCommand(String.format("Get-ADGroup %s -Properties %s | ConvertTo-Json", filter, generateAttributeList()));
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		try {
			JsonParser jsonParser = mapper.getFactory().createParser(getReader(process.getInputStream()));
			if(jsonParser.nextToken() != JsonToken.START_OBJECT)
				throw new IllegalStateException("Expected content to be an object");
			return mapper.readValue(jsonParser, ADGroup.class);
		} catch (JsonParseException e) {
			/* Group wasn't found */
			throw new IllegalStateException("No user for " + identity);
		} finally {
			process.waitFor();
		}
	}
	
	/**
	 * Three fixed property names followed by every ADUserAttribute constant name, comma-separated
	 * without quotes, for -Property or -Properties.
	 */
	private String generateAttributeList() {
		StringBuffer buf = new StringBuffer();
		buf.append("Enabled,msDS-PrincipalName,msDS-UserPasswordExpiryTimeComputed");
		for(ADUserAttribute attr : ADUserAttribute.values()) {
			buf.append(",");
			buf.append(attr.name());
		}
		return buf.toString();
	}

	/**
	 * Passes bytes through unchanged while logging each completed line of text read, prefixed with
	 * the given label.
	 */
	public class LoggingInputStream extends FilterInputStream {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private final String prefix;

		public LoggingInputStream(InputStream in, String prefix) {
			super(in);
			this.prefix = prefix;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				processByte(b);
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int result = super.read(b, off, len);
			if (result != -1) {
				for (int i = 0; i < result; i++) {
					// Masking with 0xFF turns the signed byte into 0 to 255, so processByte
					// compares and writes it like a single read.
					processByte(b[off + i] & 0xFF);
				}
			}
			return result;
		}

		private void processByte(int b) {
			// If it's a newline character or carriage return, log the line
			if (b == '\n' || b == '\r') {
				// A CRLF pair logs once, since the second terminator meets an empty buffer.
				if (buffer.size() > 0) {
					Log.info(prefix + ": " + buffer.toString());
					buffer.reset();
				}
			} else {
				buffer.write(b); // Accumulate characters for the current line
			}
		}

		@Override
		public void close() throws IOException {
			// Text after the last line terminator is logged once the underlying stream is closed.
			super.close();
			// Flush any remaining buffered data if not empty
			if (buffer.size() > 0) {
				Log.info(prefix + ": " + buffer.toString());
				buffer.reset();
			}
		}
	}
}
