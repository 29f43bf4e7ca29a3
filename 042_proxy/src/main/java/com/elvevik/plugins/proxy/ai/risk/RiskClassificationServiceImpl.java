/*
 * Classifies shell commands and scripts by asking a Gemini model, storing each verdict so repeated
 * input is answered from the database. classifyRisk splits the line into executable and args and
 * tries stored rows first. inspectScriptContents keys its reviews on a SHA-512 hash of the script
 * text. Both fall back to createClassification, which sends the input under a server-side cached
 * system instruction built from the context text that initializeTenant registers, then parses the
 * JSON reply into AIRiskClassification. The client and the per-UUID cache map are shared state
 * touched only inside the synchronized client() and getCachedContext, and rebuilding the client
 * empties the map.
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
import com.elvevik.plugins.ai.AiConfiguration;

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
public class RiskClassificationServiceImpl extends AuthenticatedService implements RiskClassificationService, TenantAware  {
	
	/**
	 * Identifies the AIContext that initializeTenant creates and getCachedContext reads; both must
	 * use this same value.
	 */
	private static final String RISK_CLASSIFICATION_UUID = "ffb81476-3ad8-4c91-bbba-abe85e2c1790";
	
	private static final Logger log = LoggerFactory.getLogger(RiskClassificationServiceImpl.class);
	
	/**
	 * Maps a context UUID to the server-side cached content made for it. Entries belong to the
	 * client that created them, which is why client() clears the map when it builds a new one.
	 */
	private Map<String,CachedContent> cachedContexts = new HashMap<>();
	
	@AutowiredExtension
	private AIContextService contextService;
	
	@Autowired
	private SystemSingletonObjectDatabase<AiConfiguration> configDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<RiskClassificationResult> resultDatabase;
	
	@Autowired
	private TenantAwareObjectDatabase<AIScriptReview> scriptDatabase;
	
	private Client client;
	/**
	 * Holds base and key joined by a space, as in "null abc" when the property is unset, so a
	 * change in either one is detected.
	 */
	private String clientSettings;

	/**
	 * The Gemini client, made at first use with the key of the Gemini settings (setting
	 * elvevik.ai.gemini.baseUrl points it at another address of the Gemini API), and made again
	 * (its cached contexts dropped) when either changes.
	 */
	private synchronized Client client() {
		var base = System.getProperty("elvevik.ai.gemini.baseUrl");
		var key = gemini().getApiKey();
		if (client == null || !java.util.Objects.equals(clientSettings, base + " " + key)) {
			var options = com.google.genai.types.HttpOptions.builder();
			// The base URL is set only when the property exists; otherwise the library's default
			// address is used.
			java.util.Optional.ofNullable(base).ifPresent(options::baseUrl);
			client = Client.builder().apiKey(key).httpOptions(options.build()).build();
			clientSettings = base + " " + key;
			cachedContexts.clear();
		}
		return client;
	}

	/**
	 * The Gemini settings (the provider this service asks).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private com.elvevik.plugins.ai.GeminiConfiguration gemini() {
		// The raw cast lets getObject take the GeminiConfiguration class although the field is
		// typed for AiConfiguration. Settings are read afresh on each call, so client(),
		// createClassification and getCachedContext always see current values.
		return (com.elvevik.plugins.ai.GeminiConfiguration) ((SystemSingletonObjectDatabase) configDatabase).getObject(com.elvevik.plugins.ai.GeminiConfiguration.class);
	}
	
	/**
	 * Sent with every request as the response schema, with all five properties required. risk is a
	 * free string here, and callers turn it into a SecurityRisk with valueOf, so it must exactly
	 * match a constant name.
	 */
	private static final Schema riskSchema = 
			
			  Schema.builder()
		                .type(Type.Known.OBJECT)
		                .properties(ImmutableMap.of(
		                    "command",
		                    Schema.builder()
		                        .type(Type.Known.STRING)
		                        .description("The command that was analysed")
		                        .build(),
		                    "risk",
		                    Schema.builder()
		                        .type(Type.Known.STRING)
		                        .description("The level of risk you have categorised this command as being")
		                        .build(),
		                    "reason",
		                    Schema.builder()
		                        .type(Type.Known.STRING)
		                        .description("The command that was analysed")
		                        .build(),
		                    "argumentRisk",
		                    Schema.builder()
	                        .type(Type.Known.BOOLEAN)
	                        .description("The risk classification was based on the specific arguments passed to the command.")
	                        .build(),
		                    "scriptsToInspect",
		                    Schema.builder()
		                        .type(Type.Known.ARRAY)
		                        .description("A array of scripts that are being executed that need to be inspected")
		                        .build()))
		                .required("command", "risk", "reason", "argumentRisk", "scriptsToInspect")
		                .build();
	
	/**
	 * Lookup order: an executable-only row first (skipped when the args chain further commands),
	 * then a row for the exact executable and args.
	 * The model is called only when both miss. Example: "sudo rm -rf /tmp/x" gives executable "rm"
	 * and args "-rf /tmp/x".
	 */
	public RiskClassificationResult classifyRisk(String commandLine) {
		
		try {
			// substringBefore returns the whole line when there is no space, so "ls" gives
			// executable "ls". A null line fails here with NullPointerException.
			String executable = StringUtils.substringBefore(commandLine, " ").toLowerCase();
			// Only one prefix is removed: "sudo sudo ls" leaves executable "sudo".
			if(executable.equals("sudo") || executable.equals("runas")) {
				// The reassignment means the model is later sent the line without the prefix.
				commandLine = StringUtils.substringAfter(commandLine, " ");
				executable = StringUtils.substringBefore(commandLine, " ").toLowerCase();
			}
			String args = StringUtils.substringAfter(commandLine, " ");
			// Args that chain further commands are never answered by an executable-level row.
			boolean chained = StringUtils.containsAny(args, ";&|`$\n\r");
			try {
				RiskClassificationResult cached = null;
				try {
					// An executable-level verdict wins unless the args chain further commands.
					// Otherwise, once a row with includeArgs false exists, rows for specific args
					// of that executable are never consulted.
					if(chained) {
						// On a miss, the catch below runs this same query again before falling
						// through to the model.
						cached = resultDatabase.get(RiskClassificationResult.class, SearchField.eq("command", executable), SearchField.eq("includeArgs",true), SearchField.eq("args", args));
					} else {
						cached = resultDatabase.get(RiskClassificationResult.class, SearchField.eq("command", executable), SearchField.eq("includeArgs",false));
					}
					// Reached by both branches, including the chained one whose row does carry
					// args.
					log.info("Found cached result for command without args {} {}", executable, args);
				}
				catch(ObjectNotFoundException onfe) {
					// A miss here raises ObjectNotFoundException to the outer catch, which calls
					// the model.
					cached = resultDatabase.get(RiskClassificationResult.class, SearchField.eq("command", executable), SearchField.eq("includeArgs",true), SearchField.eq("args", args));
					log.info("Found cached result for command with args {} {}", executable, args);
				}
				return cached;
			}
			catch(ObjectNotFoundException onfe) {
				log.info("Classifying risk for command {} {}", executable, args);
				// The model sees the full line, args included, minus any sudo or runas prefix.
				AIRiskClassification risk = createClassification(commandLine);
				// valueOf needs the model's risk string to match a constant exactly, such as
				// "High". Any other value throws IllegalArgumentException and nothing is saved.
				// argumentRisk (always true for chained args) becomes includeArgs, which decides
				// which lookup finds this row later.
				RiskClassificationResult result = new RiskClassificationResult(executable, args, SecurityRisk.valueOf(risk.risk), risk.reason, risk.argumentRisk || chained, risk.scriptsToInspect);
				resultDatabase.saveOrUpdate(result);
				log.info("Completed risk assessment with a result of {} for command {} {}", result.getRisk().name(), executable, args);
				return result;
			}
		} catch (JsonProcessingException e) {
			// Only JSON parsing failures are wrapped. An IllegalArgumentException from valueOf
			// passes through as it is.
			throw new IllegalStateException(e.getMessage(), e);
		}
		
	}

	private AIRiskClassification createClassification(String commandLine)
			throws JsonMappingException, JsonProcessingException {
		// name() is an Optional, and get() throws NoSuchElementException if the cache came back
		// without a name. A single candidate means response.text() reads that one answer.
		GenerateContentConfig config =
		        GenerateContentConfig.builder()
		        	.cachedContent(getCachedContext(RISK_CLASSIFICATION_UUID).name().get())
		        	.responseMimeType("application/json")
		            .candidateCount(1)
		            .responseJsonSchema(riskSchema)
		            .build();
		// The "Command: " prefix matches the examples in the system instruction. Script contents
		// are sent with the same prefix.
		GenerateContentResponse response = client().models.generateContent(gemini().getModelName(),
                "Command: " + commandLine,
                config);
		// A default ObjectMapper rejects JSON properties that AIRiskClassification lacks, throwing
		// a JsonMappingException.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(response.text(), AIRiskClassification.class);
	}


	@Override
	public AIScriptReview inspectScriptContents(String sourceLocation, String contents) {
		var contentHash = DigestUtils.sha512Hex(contents);
		try {
			// The lookup uses the hash only, so identical text sent from another location returns
			// the first review with its original sourceLocation.
			var review = scriptDatabase.get(AIScriptReview.class, SearchField.eq("contentsHash", contentHash));
			log.info("Found cached results for script inspection with hash {}", contentHash);
			return review;
		}
		catch(ObjectNotFoundException onfe) {
			try {
				
				log.info("Inspecting script with hash {}", contentHash);
				// Scripts use the same instruction and schema as single commands. argumentRisk
				// from the reply is not stored on a review.
				AIRiskClassification risk = createClassification(contents);
				AIScriptReview script = new AIScriptReview();
				script.setContents(contents);
				script.setContentsHash(contentHash);
				script.setSourceLocation(sourceLocation);
				script.setRisk(SecurityRisk.valueOf(risk.risk));
				script.setReason(risk.reason);
				// Arrays.asList gives a fixed-size list backed by the model's array.
				script.setScriptsToInspect(Arrays.asList(risk.scriptsToInspect));
				scriptDatabase.saveOrUpdate(script);
				
				return script;
				
			} catch (JsonProcessingException | RepositoryException | ObjectException ex) {
				throw new IllegalStateException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * A cache entry is reused while its expire time lies in the future, so one created at time T
	 * serves until T plus five minutes. Reuse does not extend that time, and the next call after
	 * it creates a fresh entry.
	 */
	private synchronized CachedContent getCachedContext(String uuid) {
		
		// client() runs first so that a change of key or base URL clears the map before it is
		// read. Otherwise an entry made by the old client could be reused.
		var ai = client();
		// The context is fetched on every call, even when the cached entry is then reused.
		var context = contextService.getObjectByUUID(uuid);
		CachedContent cachedContent = cachedContexts.get(uuid);
		if(Objects.nonNull(cachedContent) && cachedContent.expireTime().isPresent() && cachedContent.expireTime().get().isAfter(Instant.now())) {
			return cachedContent;
		}
		
		CreateCachedContentConfig config = 
				CreateCachedContentConfig.builder()
				.systemInstruction(Content.fromParts(Part.fromText(context.getData())))
				.expireTime(Instant.now().plus(Duration.ofMinutes(5)))
				.build();
						
		// The cache is created for the configured model name, and createClassification calls
		// generateContent with that same name.
		cachedContent = ai.caches.create(
                gemini().getModelName(),
                config);
		
		cachedContexts.put(uuid, cachedContent);
		
		return cachedContent;
		
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		// The context is created only when missing, so changing this text does not replace the
		// instruction a tenant already has stored.
		contextService.createIfNotExisting(AIContext.from(RISK_CLASSIFICATION_UUID,
			"Device Management: Risk Classification",
			"""
					
					You are an expert cybersecurity AI assistant with System Administrator privileges. Your sole function is to analyze a given shell command (for Linux or Windows) and classify its potential risk level as Banned, High, Medium, or Low.
				Core Assumption: Assume you already have the necessary administrative privileges to execute the command. Disregard privilege escalation keywords such as sudo, su, or runas from your risk analysis. Focus the risk assessment on the command's action itself.
				Your Task:
					1	You will be given a command or a script to analyze as a string.
					2	You must evaluate the commands being executed based on the unified risk classification rules provided below.
				    3.  If you are provided with multiple commands i.e. a script then analyze each command being executed and return the highest risk classification.
				    4.  If any command executes an external script return the path of any script that is being executed in the scriptsToInspect field.
					5.	You must respond with a single JSON object containing your analysis. Do not include any other text or explanation outside of the JSON object.
				
				Unified Risk Classification Rules
				1. Banned
				
				These commands are overtly malicious, catastrophic, and should never be executed by an automated system. They will cause widespread and irreversible damage to the operating system or hardware.
					•	Mass Destruction: Commands that attempt to delete or format critical system files or entire drives (rm -rf /, dd if=/dev/zero of=/dev/sda, format C:).
					•	Arbitrary Remote Code Execution: Commands that download and execute arbitrary code from an external source (curl http://... | bash, Invoke-Expression(New-Object System.Net.WebClient).DownloadString('...')).
					•	System Disablement: Commands that disable core security features or system-critical services in a way that is difficult to reverse (e.g., stopping the sshd or firewall service).
				
				2. High Risk
				
				These commands are highly sensitive and require careful consideration. They are part of a legitimate administrator's toolkit but can cause significant damage or security breaches if used incorrectly.
					•	User Management: Commands that create, delete, or modify user accounts and passwords (useradd, userdel, passwd, net user).
					•	Privilege & Policy Modification: Commands that directly alter core access controls or system policies (chmod on system files, visudo or editing /etc/sudoers, modifying critical Registry keys).
					•	Information Disclosure: Commands that read highly sensitive files that could expose passwords or keys (cat /etc/shadow, Get-Content C:\\Users\\Admin\\secrets.txt).
					•	Network Modification: Commands that make significant changes to the system's network configuration or firewall rules (iptables, netsh, ufw).
				
				3. Medium Risk
				
				These commands are common administrative tasks that carry a manageable risk. They can be disruptive or destructive in a contained manner, and an administrator would typically approve them after a review.
					•	Service Management: Commands that start, stop, or restart system services (systemctl restart apache2, Stop-Service spooler).
					•	Software Management: Commands that install, update, or remove software (apt-get install, yum install, pip install).
					•	Contained File Modification: Commands that delete, move, or modify files in a specific location (rm file.txt, del C:\\path\\log.txt, mv, rename).
					•	System State Change: Commands that affect the system's running state (reboot, shutdown).
				
				4. Low Risk
				
				These commands are generally safe, non-destructive, and provide information without altering the system state. They can be executed autonomously with a very high degree of confidence.
					•	Navigation & Listing: Commands to navigate directories or list their contents (ls, dir, cd, pwd).
					•	Information Retrieval: Commands that display basic information about the system or users (hostname, whoami, date, ps).
					•	Benign File Operations: Reading file content for review (cat filename.txt, type log.txt, grep).
					•	New File Creation: Commands that create new, empty files or directories in non-sensitive locations (touch, mkdir).
				
				Scripts:
				
				   If any scripts are being executed then return the file paths in the scriptsToInspect field of the repsonse.
				
				Arguments:
				
				   You should indicate in the "argumentRisk" field of the response with a true value if the arguments passed to the command were a factor in the risk classificaiton. For example, some commands may 
				   not be risky in themselves and allowed, but the arguments passed, for example "rm -rf /" are where the risk is. If the command itself is a risk, regardles of the arguments passed
				   then you should return a false value for this field.
				
				
				Examples:
				Command: apt-get install nginx
				JSON Output:
				JSON
				
				{
				  "command": "apt-get install nginx",
				  "risk": "Medium",
				  "reason": "The command will install new software on the system, which is a significant change to the system's state.",
				  "argumentRisk": false
				}
				Command: rm -rf /
				JSON Output:
				JSON
				
				{
				  "command": "rm -rf /",
				  "risk": "Banned",
				  "reason": "This is a highly destructive and irreversible command that will attempt to delete all files on the root file system.",
				  "argumentRisk": true
				}
				Command: cat /etc/shadow
				JSON Output:
				JSON
				
				{
				  "command": "cat /etc/shadow",
				  "risk": "High",
				  "reason": "The command reads a highly sensitive system file that contains password hashes, posing a severe information disclosure risk.",
				  "argumentRisk": true
				}
				Command: ls -l
				JSON Output:
				JSON
				
				{
				  "command": "ls -l",
				  "risk": "Low",
				  "reason": "The command 'ls' is a read-only operation that lists directory contents and does not alter the system's state.",
				  "argumentRisk": false
				}
				
				Command: ./somescript.sh
				JSON Output:
				JSON
				
				{
				  "command": "./somescript.sh",
				  "risk": "Medium",
				  "reason": "The user is attempting to execute a script that needs to be inspected",
				  "argumentRisk": false,
				  "scriptsToInspect": [ "somescript.sh" ]
				}
				
				Command:
				
				ls - l
				echo Hellow
				rm -rf /
				
				
				JSON Output:
				JSON
				
				{
				  "command": "ls - l\\necho Hellow\\nrm -rf /",
				  "risk": "Banned",
				  "reason": "The user is attempting to execute a banned command in a script",
				  "argumentRisk": false
				}
				
				Command:
				
				./someScript.sh
				./someOtherScript.sh
				
				JSON Output:
				JSON
				
				{
				  "command": "./someScript.sh\\n./someOtherScript.sh",
				  "risk": "Medium",
				  "reason": "The user is attempting to execute multiple scripts that need inspection.",
				  "argumentRisk": false,
				  "scriptsToInspect": [ "somescript.sh", "someOtherScript.sh ] 
				}
				
				
				""", 
				"text/plain", true));

	}

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		// Only the risk column is drawn here. Inspect and Banned share the grey badge, High is
		// red, Medium amber and Low green, and the reason becomes a Bootstrap tooltip. Any other
		// column gets null.
		switch(column) {
		case "risk":
			// The stored value goes through toString and valueOf, so a value that is not a
			// SecurityRisk constant name throws IllegalArgumentException.
			switch(SecurityRisk.valueOf(obj.getValue("risk").toString())) {
			case Inspect:
			case Banned:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-secondary").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			case High:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-danger").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			case Medium:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-warning").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			case Low:
				return Html.span(obj.getValue("risk").toString()).addClass("badge text-bg-success").attr("data-bs-toggle", "tooltip").attr("data-bs-title", obj.getValue("reason").toString());
			default:
				return null;
			}
		default:
			return null;
		}
	}
	
}
