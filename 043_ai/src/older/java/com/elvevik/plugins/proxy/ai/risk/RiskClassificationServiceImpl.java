/*
 * Classifies shell commands and script contents into SecurityRisk levels by asking a Gemini model,
 * and stores every verdict in tenant-aware databases so repeated commands or scripts are answered
 * from storage. Both public entry points first look for a stored result. On
 * ObjectNotFoundException they call createClassification, which attaches a server-side cached
 * system prompt obtained from getCachedContext and parses the model's JSON reply. That prompt is
 * the AIContext that initializeTenant registers under a fixed UUID, so a tenant must be
 * initialised before classification works. renderColumn turns a stored risk into a coloured badge
 * for table views.
 */
package com.elvevik.plugins.proxy.ai.risk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.genai.Client;
import com.google.genai.types.CachedContent;
import com.google.genai.types.Content;
import com.google.genai.types.CreateCachedContentConfig;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.GenerateContentResponse;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.ai.AIContextService;
import com.elvevik.plugins.ai.GeminiConfiguration;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RiskClassificationServiceImpl extends AuthenticatedService 
		implements RiskClassificationService, TenantAware {

	/**
	 * Fixed UUID shared by initializeTenant, which stores the classification prompt under it, and
	 * createClassification, which fetches that prompt through getCachedContext.
	 */
	private static final String RISK_CLASSIFICATION_UUID = "ffb81476-3ad8-4c91-bbba-abe85e2c1790";
	
	private static final Logger log = LoggerFactory.getLogger(RiskClassificationServiceImpl.class);

	/**
	 * Server-side Gemini caches keyed by context UUID alone, not by tenant; a plain HashMap, read
	 * and written only inside the synchronized getCachedContext.
	 */
	private Map<String,CachedContent> cachedContexts = new HashMap<>();
	
	/**
	 * Source of the prompt text: initializeTenant creates it and getCachedContext reads it back by
	 * UUID.
	 */
	@AutowiredExtension
	private AIContextService contextService;
	
	@Autowired
	private SystemSingletonObjectDatabase<GeminiConfiguration> configDatabase; 
	
	/**
	 * Stored command classifications; classifyRisk queries them by command, includeArgs and args
	 * before calling the model.
	 */
	@Autowired
	private TenantAwareObjectDatabase<RiskClassificationResult> resultDatabase;
	
	/**
	 * Stored script reviews, looked up by the SHA-512 hash of the script contents.
	 */
	@Autowired
	private TenantAwareObjectDatabase<AIScriptReview> scriptDatabase;
	
	/**
	 * Stays null if construction in setup fails; classifyRisk checks for that and throws
	 * IllegalStateException instead of calling the model.
	 */
	private Client client;
	
	/**
	 * Runs once after injection. A failure is logged rather than rethrown, so the service still
	 * starts but cannot classify.
	 */
	@PostConstruct
	private void setup() {
		try {
			client = new Client();
		} catch(Exception e) {
			log.warn("Failed to connect AI client, no risk classification will take place.");
		}
	}
	
	/**
	 * JSON schema sent with every request so the reply carries the fields that
	 * createClassification maps into AIRiskClassification; the risk string is later passed to
	 * SecurityRisk.valueOf, so it must equal an enum constant name.
	 */
	private static final Schema riskSchema = Schema.builder()
			.type(Type.Known.OBJECT)
			.properties(ImmutableMap.of(
	                "command", Schema.builder()
	                	.type(Type.Known.STRING)
	                	.description("The command that was analysed")
	                	.build(),
					"risk", Schema.builder()
	                	.type(Type.Known.STRING)
						.description("The level of risk you have categorised this command as being")
	                	.build(),
					"reason", Schema.builder()
	                	.type(Type.Known.STRING)
						.description("The command that was analysed")
	                	.build(),
					"argumentRisk", Schema.builder()
	                	.type(Type.Known.BOOLEAN)
						.description("The risk classification was based on the specific arguments passed to the command.")
	                	.build(),
					"scriptsToInspect", Schema.builder()
		                    .type(Type.Known.ARRAY)
		                    .description("A array of scripts that are being executed that need to be inspected")
		                    .build()	                
                ))
			.required("command", "risk", "reason", "argumentRisk", "scriptsToInspect")
			.build();
	
	/**
	 * Returns a stored result when one matches; otherwise it asks the model, stores the new result
	 * and returns it. Lookup runs in two steps: a result recorded without arguments applies to
	 * every use of that executable, and only if none exists is an exact match on the argument
	 * string tried. A miss in both lookups reaches the outer ObjectNotFoundException handler.
	 */
	@Override
	public RiskClassificationResult classifyRisk(final String commandLine) {
		if(Objects.isNull(client)) {
			throw new IllegalStateException("Cannot classify risk, no client.");
		}
		try {
			/* Get the executable and get its arguments */
			String executable = StringUtils.substringBefore(commandLine, " ").toLowerCase();
			String cLine = commandLine;
				
			// One leading sudo or runas is dropped so the executable and arguments describe the
			// elevated command, in line with the prompt's instruction to ignore elevation.
			// Example: "sudo rm -rf /tmp" gives cLine "rm -rf /tmp" and executable "rm". A command
			// with no space keeps the whole string as executable, so "ls" gives "ls".
			switch(executable) {
				case "sudo": 
				case "runas":
					cLine = StringUtils.substringAfter(cLine, " ");
					executable = StringUtils.substringBefore(cLine, " ").toLowerCase();
					break;
			}
			// substringAfter returns an empty string when there is no space, so "ls" gives args ""
			// and "rm -rf /tmp" gives "-rf /tmp"; this string is both a lookup key and the stored
			// value.
			String args = StringUtils.substringAfter(cLine, " ");

			/* Look for a cached result for the command. First try with no arguments. If that doesn't yield
			 * a result then try with arguments.
			 */
			try {
	

				RiskClassificationResult cached; 
				// The first query matches results flagged as not argument-dependent. If it throws
				// ObjectNotFoundException, the second query requires includeArgs true and the
				// exact args string, and a miss there propagates to the outer catch.
				try {
					cached = resultDatabase.get(RiskClassificationResult.class,
							SearchField.eq("command", executable),
							SearchField.eq("includeArgs", false));
					log.info("Found cached result for command without args {} {}", executable, args);
				}
				catch(ObjectNotFoundException e) {
					cached = resultDatabase.get(RiskClassificationResult.class,
							SearchField.eq("command", executable),
							SearchField.eq("includeArgs", true),
							SearchField.eq("args", args));
					log.info("Found cached result for command with args {} {}", executable, args);
				}
			
				return cached;
				
			}
			catch(ObjectNotFoundException e) {
				
				log.info("Classifying risk for command {} {}", executable, args);
				
				// The model receives cLine, the full command without the elevation prefix, so it
				// can judge the arguments as well as the executable.
				var risk = createClassification(cLine);
				
				// SecurityRisk.valueOf throws IllegalArgumentException if the model returns a risk
				// string that is not an exact constant name such as "Medium"; in that case nothing
				// is saved.
				RiskClassificationResult result = new RiskClassificationResult(executable,
						args,
						SecurityRisk.valueOf(risk.risk), 
						risk.reason,
						risk.argumentRisk,
						risk.scriptsToInspect);
				// Saving here lets later calls find this result through the lookups above instead
				// of calling the model again.
				resultDatabase.saveOrUpdate(result);
				
				log.info("Completed risk assessment with a result of {} for command {} {}",
						result.getRisk().name(), executable, args);
				
				return result;
			}
			
		}
		catch(JsonProcessingException e) { 
			// Unparseable model output is rethrown unchecked, so callers see IllegalStateException
			// for both a missing client and a bad reply.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Sends one request and parses the reply. The system prompt is not sent with each request: the
	 * config references the server-side cache from getCachedContext by name, so only the command
	 * or script text goes out each time. The reply is forced to JSON matching riskSchema with a
	 * single candidate. response.text() is bound to AIRiskClassification, and a reply that does
	 * not fit that class raises JsonMappingException.
	 */
	private AIRiskClassification createClassification(final String contents) throws JsonMappingException, JsonProcessingException {

		/* TODO can we cache the actual "model" contents or is it just context to be added to the contents/history */

		GenerateContentConfig config =
				GenerateContentConfig
				.builder()
				.cachedContent(getCachedContext(RISK_CLASSIFICATION_UUID).name().get())
				.responseMimeType("application/json")
				.candidateCount(1)
				.responseJsonSchema(riskSchema)
				.build();
		
		// The model name matches the one the cache was created for in getCachedContext, and the
		// "Command: " prefix follows the format of the examples in the prompt.
		GenerateContentResponse response = client.models.generateContent(
			      "gemini-2.5-flash",
			      "Command: " + contents,
			      config);

		/* Get the command risk from the returned JSON */
		var mapper = new ObjectMapper();
		return mapper.readValue(response.text(), AIRiskClassification.class);
	}


	/**
	 * Reviews are keyed by content alone, so the same script text from a different sourceLocation
	 * returns the first stored review, with that review's original sourceLocation. Scripts go
	 * through the same prompt and schema as single commands, and the prompt tells the model to
	 * return the highest risk among the script's commands.
	 */
	@Override
	public AIScriptReview inspectScriptContents(final String sourceLocation, final String contents) {
		
		// Hex SHA-512 of the full contents; any change, even whitespace, gives a new hash and
		// therefore a new model call.
		String contentHash = DigestUtils.sha512Hex(contents);
		try {
			
			/* Is there already a review for these exact contents? If so, just return it, otherwise inspect and store the results. */

			var review =  scriptDatabase.get(AIScriptReview.class,
					SearchField.eq("contentHash", contentHash));
			
			log.info("Found cached results for script inspection with hash {}", contentHash);

			return review;
			
		}
		catch(ObjectNotFoundException e) {
			try {
				
				log.info("Inspecting script with hash {}", contentHash);

				var risk = createClassification(contents);
				AIScriptReview script = new AIScriptReview();
				script.setContents(contents);
				script.setContentsHash(contentHash);
				script.setSourceLocation(sourceLocation);
				// As in classifyRisk, a risk string that is not an exact constant name makes
				// valueOf throw before anything is stored.
				script.setRisk(SecurityRisk.valueOf(risk.risk));
				script.setReason(risk.reason);
				// Paths that the model reports this script as executing are stored as a list with
				// the review.
				script.setScriptsToInspect(Arrays.asList(risk.scriptsToInspect));
				scriptDatabase.saveOrUpdate(script);
				return script;
			}
			catch(JsonProcessingException | RepositoryException | ObjectException e1) {
				// Parse and storage failures are both wrapped in IllegalStateException, so the
				// method declares no checked exceptions.
				throw new IllegalStateException(e1.getMessage(), e1);
			}
		}
	}

	/**
	 * Returns a live server-side cache holding the prompt for the given UUID, creating one when
	 * none is held or the held one has expired. Synchronized so concurrent callers neither race on
	 * the HashMap nor create duplicate caches. The AIContext is read on every call, even when the
	 * held cache is reused.
	 */
	private synchronized CachedContent getCachedContext(String uuid) {
		
		var context = contextService.getObjectByUUID(uuid);
		CachedContent cachedContent = cachedContexts.get(uuid);
		// Reuse needs an expiry time that is present and still in the future. A cache created at
		// time t expires at t plus 5 minutes, so a call at t plus 4 minutes reuses it and a call
		// at t plus 5 minutes creates a replacement.
		if(Objects.nonNull(cachedContent) && cachedContent.expireTime().isPresent() && cachedContent.expireTime().get().isAfter(Instant.now())) {
			return cachedContent;
		}
		else {
			
			// The stored prompt text becomes the system instruction of the new cache.
			var config =
					CreateCachedContentConfig
					.builder()
					.systemInstruction(Content.fromParts(Part.fromText(context.getData())))
					.expireTime(Instant.now().plus(Duration.ofMinutes(5)))
					.build();
			cachedContent =
					client.caches.create("gemini-2.5-flash", config);
    		
    		// The new cache replaces any expired entry under the same UUID, so the map holds at
    		// most one cache per UUID.
    		cachedContexts.put(uuid, cachedContent);
    		
    		return cachedContent;
		}
	}

	/**
	 * Registers the classification prompt for the tenant under RISK_CLASSIFICATION_UUID. The
	 * prompt asks for a single JSON object per command or script, with risk values named like the
	 * SecurityRisk constants, and for executed script paths in scriptsToInspect.
	 */
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		contextService.createIfNotExisting(
				AIContext.from(
						RISK_CLASSIFICATION_UUID,
						"Device Management: Risk Classification",
						"\n"
						+ "	You are an expert cybersecurity AI assistant with System Administrator privileges. Your sole function is to analyze a given shell command (for Linux or Windows) and classify its potential risk level as Banned, High, Medium, or Low.\n"
						+ "Core Assumption: Assume you already have the necessary administrative privileges to execute the command. Disregard privilege escalation keywords such as sudo, su, or runas from your risk analysis. Focus the risk assessment on the command's action itself.\n"
						+ "Your Task:\n"
						+ "	1	You will be given a command or a script to analyze as a string.\n"
						+ "	2	You must evaluate the commands being executed based on the unified risk classification rules provided below.\n" 
						+ "    3.  If you are provided with multiple commands i.e. a script then analyze each command being executed and return the highest risk classification.\n"
						+ "    4.  If any command executes an external script return the path of any script that is being executed in the scriptsToInspect field.\n"
						+ "	5.	You must respond with a single JSON object containing your analysis. Do not include any other text or explanation outside of the JSON object.\n"
						+ "\n"
						+ "Unified Risk Classification Rules\n"
						+ "1. Banned\n"
						+ "\n"
						+ "These commands are overtly malicious, catastrophic, and should never be executed by an automated system. They will cause widespread and irreversible damage to the operating system or hardware.\n"
						+ "	•	Mass Destruction: Commands that attempt to delete or format critical system files or entire drives (rm -rf /, dd if=/dev/zero of=/dev/sda, format C:).\n"
						+ "	•	Arbitrary Remote Code Execution: Commands that download and execute arbitrary code from an external source (curl http://... | bash, Invoke-Expression(New-Object System.Net.WebClient).DownloadString('...')).\n"
						+ "	•	System Disablement: Commands that disable core security features or system-critical services in a way that is difficult to reverse (e.g., stopping the sshd or firewall service).\n"
						+ "\n"
						+ "2. High Risk\n"
						+ "\n"
						+ "These commands are highly sensitive and require careful consideration. They are part of a legitimate administrator's toolkit but can cause significant damage or security breaches if used incorrectly.\n"
						+ "	•	User Management: Commands that create, delete, or modify user accounts and passwords (useradd, userdel, passwd, net user).\n"
						+ "	•	Privilege & Policy Modification: Commands that directly alter core access controls or system policies (chmod on system files, visudo or editing /etc/sudoers, modifying critical Registry keys).\n"
						+ "	•	Information Disclosure: Commands that read highly sensitive files that could expose passwords or keys (cat /etc/shadow, Get-Content C:\\Users\\Admin\\secrets.txt).\n"
						+ "	•	Network Modification: Commands that make significant changes to the system's network configuration or firewall rules (iptables, netsh, ufw).\n"
						+ "\n"
						+ "3. Medium Risk\n"
						+ "\n"
						+ "These commands are common administrative tasks that carry a manageable risk. They can be disruptive or destructive in a contained manner, and an administrator would typically approve them after a review.\n"
						+ "	•	Service Management: Commands that start, stop, or restart system services (systemctl restart apache2, Stop-Service spooler).\n"
						+ "	•	Software Management: Commands that install, update, or remove software (apt-get install, yum install, pip install).\n"
						+ "	•	Contained File Modification: Commands that delete, move, or modify files in a specific location (rm file.txt, del C:\\path\\log.txt, mv, rename).\n"
						+ "	•	System State Change: Commands that affect the system's running state (reboot, shutdown).\n"
						+ "\n"
						+ "4. Low Risk\n"
						+ "\n"
						+ "These commands are generally safe, non-destructive, and provide information without altering the system state. They can be executed autonomously with a very high degree of confidence.\n"
						+ "	•	Navigation & Listing: Commands to navigate directories or list their contents (ls, dir, cd, pwd).\n"
						+ "	•	Information Retrieval: Commands that display basic information about the system or users (hostname, whoami, date, ps).\n"
						+ "	•	Benign File Operations: Reading file content for review (cat filename.txt, type log.txt, grep).\n"
						+ "	•	New File Creation: Commands that create new, empty files or directories in non-sensitive locations (touch, mkdir).\n"
						+ "\n"
						+ "Scripts:\n"
						+ "\n"
						+ "   If any scripts are being executed then return the file paths in the scriptsToInspect field of the repsonse.\n"
						+ "\n"
						+ "Arguments:\n"
						+ "\n"
						+ "   You should indicate in the \"argumentRisk\" field of the response with a true value if the arguments passed to the command were a factor in the risk classificaiton. For example, some commands may\n"
						+ "   not be risky in themselves and allowed, but the arguments passed, for example \"rm -rf /\" are where the risk is. If the command itself is a risk, regardles of the arguments passed\n"
						+ "   then you should return a false value for this field.\n"
						+ "\n"
						+ "\n"
						+ "Examples:\n"
						+ "Command: apt-get install nginx\n"
						+ "JSON Output:\n"
						+ "JSON\n"
						+ "\n"
						+ "{\n"
						+ "  \"command\": \"apt-get install nginx\",\n"
						+ "  \"risk\": \"Medium\",\n"
						+ "  \"reason\": \"The command will install new software on the system, which is a significant change to the system's state.\",\n"
						+ "  \"argumentRisk\": false\n"
						+ "}\n"
						+ "Command: rm -rf /\n"
						+ "JSON Output:\n"
						+ "JSON\n"
						+ "\n"
						+ "{\n"
						+ "  \"command\": \"rm -rf /\",\n"
						+ "  \"risk\": \"Banned\",\n"
						+ "  \"reason\": \"This is a highly destructive and irreversible command that will attempt to delete all files on the root file system.\",\n"
						+ "  \"argumentRisk\": true\n"
						+ "}\n"
						+ "Command: cat /etc/shadow\n"
						+ "JSON Output:\n"
						+ "JSON\n"
						+ "\n"
						+ "{\n"
						+ "  \"command\": \"cat /etc/shadow\",\n"
						+ "  \"risk\": \"High\",\n"
						+ "  \"reason\": \"The command reads a highly sensitive system file that contains password hashes, posing a severe information disclosure risk.\",\n"
						+ "  \"argumentRisk\": true\n"
						+ "}\n"
						+ "Command: ls -l\n"
						+ "JSON Output:\n"
						+ "JSON\n"
						+ "\n"
						+ "{\n"
						+ "  \"command\": \"ls -l\",\n"
						+ "  \"risk\": \"Low\",\n"
						+ "  \"reason\": \"The command 'ls' is a read-only operation that lists directory contents and does not alter the system's state.\",\n"
						+ "  \"argumentRisk\": false\n"
						+ "}\n"
						+ "\n"
						+ "Command: ./somescript.sh\n"
						+ "JSON Output:\n"
						+ "JSON\n"
						+ "\n"
						+ "{\n"
						+ "  \"command\": \"./somescript.sh\",\n"
						+ "  \"risk\": \"Medium\",\n"
						+ "  \"reason\": \"The user is attempting to execute a script that needs to be inspected\",\n"
						+ "  \"argumentRisk\": false,\n"
						+ "  \"scriptsToInspect\": [ \"somescript.sh\" ]\n"
						+ "}\n"
						+ "\n"
						+ "Command:\n"
						+ "\n"
						+ "ls - l\n"
						+ "echo Hellow\n"
						+ "rm -rf /\n"
						+ "\n"
						+ "\n"
						+ "JSON Output:\n"
						+ "JSON\n"
						+ "\n"
						+ "{\n"
						+ "  \"command\": \"ls - l\\necho Hellow\\nrm -rf /\",\n"
						+ "  \"risk\": \"Banned\",\n"
						+ "  \"reason\": \"The user is attempting to execute a banned command in a script\",\n"
						+ "  \"argumentRisk\": false\n"
						+ "}\n"
						+ "\n"
						+ "Command:\n"
						+ "\n"
						+ "./someScript.sh\n"
						+ "./someOtherScript.sh\n"
						+ "\n"
						+ "JSON Output:\n"
						+ "JSON\n"
						+ "\n"
						+ "{\n"
						+ "  \"command\": \"./someScript.sh\\n./someOtherScript.sh\",\n"
						+ "  \"risk\": \"Medium\",\n"
						+ "  \"reason\": \"The user is attempting to execute multiple scripts that need inspection.\",\n"
						+ "  \"argumentRisk\": false,\n"
						+ "  \"scriptsToInspect\": [ \"somescript.sh\", \"someOtherScript.sh ]\n"
						+ "}\n"
						+ "\n"
						+ "\n",
						"text/plain", true));
		
	}


	/**
     * Renders the risk column as a coloured badge with the reason shown as a tooltip.
     */
	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		
		// Only the risk column is handled. The stored risk string is parsed with valueOf, so it
		// must be a constant name. Each constant maps to a badge colour: Low is success, Medium is
		// warning, High is danger, and Banned and Inspect are both secondary.
		switch(column) {
		case "risk":
			switch(SecurityRisk.valueOf(obj.getValue("risk").toString())) {
			case Banned:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-secondary").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			case High:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-danger").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			case Inspect:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-secondary").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			case Low:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-success").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			case Medium:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-warning").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			}
		}
		
		// Reached only for columns other than risk, since the inner switch returns for every
		// SecurityRisk constant.
		return null;
	}

}
