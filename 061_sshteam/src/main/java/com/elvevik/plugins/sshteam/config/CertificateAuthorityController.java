/*
 * Serves the HTTP endpoints a host uses to enroll: the shell and PowerShell join scripts, and a
 * POST that registers the host as a Server and answers with the enabled CA public keys. join looks
 * the server up by name, and creates a new one only if the licence limit allows. It then rejects
 * fingerprints held by another server, overwrites the server's details and saves it. The reply
 * body has one public key per line.
 */
package com.elvevik.plugins.sshteam.config;

import com.elvevik.api.app.J;
import com.elvevik.api.auth.oauth2.OAuth2Requirement;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.UnauthorizedException;
import com.elvevik.plugins.features.LicenseConfigurationService;
import com.elvevik.plugins.sshteam.servers.Server;
import com.sshtools.common.util.FileUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class CertificateAuthorityController extends AuthenticatedController implements PluginController {
	
	private static final Logger log = LoggerFactory.getLogger(CertificateAuthorityController.class);
	
	@Autowired
	private CertificateAuthorityService certService; 
	
	@Autowired
	private TenantAwareObjectDatabase<Server> serverDatabase;
	
	/**
	 * Needs an OAuth2 token acting as a user with the sshteam-ca-authority scope declared by
	 * OAuth2CAScope.
	 */
	@RequestMapping(value = "/ssh/join", method = RequestMethod.POST, 
			produces = { "text/plain" })
	@OAuth2Requirement(asUser = true, value = "sshteam-ca-authority", required = true, response = true)
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
      public String join(HttpServletRequest request, HttpServletResponse response,
    		  @RequestParam String hostname, @RequestParam String ipAddress, @RequestParam String[] fingerprint, @RequestParam String name, 
    		  @RequestParam int port,
    		  @RequestParam String osFamily, @RequestParam(required = false) String tag, @RequestParam String osVersion) throws IOException, AccessDeniedException, UnauthorizedException {
    	
    	Server server = null;
    	try {
    		// A server already stored under this name is updated in place, so rejoining with the
    		// same name replaces its hostname, address, OS and fingerprints.
    		server = serverDatabase.get(Server.class, SearchField.eq("name", name));
    	} catch(ObjectNotFoundException e) {
    		
    		// Check the server limit
			if(!validateServerCount(response)) {
				log.warn("Cannot register {}. Server count has reached the maximum supported by the license", hostname);
				// validateServerCount has already sent the 406 error, so this empty body is not
				// the real reply.
				return "";
			}
    		
    		server = new Server();
    	}
    	
    	// Check fingerprints are unique
    	log.info("Checking fingerprints are unique");
    	for(String f : fingerprint) {
    		try {
        		// Each submitted fingerprint is looked up; a match on the server being joined is
        		// allowed, and ObjectNotFoundException means the fingerprint is free.
        		var existing = serverDatabase.get(Server.class, SearchField.in("fingerprint", (Object)f));
        		if(!existing.equals(server)) {
                	// Replies 409 Conflict, naming the server that already owns the fingerprint.
                	response.sendError(HttpStatus.CONFLICT.value(), String.format("The server fingerprint %s in join request is already registered by %s", f, existing.getName()));
                	return "";	
        		}
        		
        	} catch(ObjectNotFoundException e) {
        	}
    	}
    	
    	log.info("Joining server name={} hostname={} ip={} tag={} os={} {}",
    			name,
    			hostname,
    			ipAddress,
    			StringUtils.defaultIfBlank(tag, "<none>"),
    			osFamily,
    			osVersion);
    	

		server.setHostname(hostname);
		server.setIpAddress(ipAddress);
		server.setName(name);
		server.setOsFamily(osFamily);
		server.setOsVersion(osVersion);
    	// Replaces the whole fingerprint list with a mutable copy of the request array.
    	server.setFingerprints(new ArrayList<>(Arrays.asList(fingerprint)));
    	
    	if(StringUtils.isNotBlank(tag)) {
    		// Tags are only added, never removed, so tags from earlier joins stay on the server.
    		server.getTags().add(tag);
    	}
    	
    	serverDatabase.saveOrUpdate(server);
    	
    	// Only enabled CAs come back from trustedKeys; with none, the body is empty.
    	var trustedCAKeys = new StringBuffer();
    	for(var ca : certService.trustedKeys()) {
    		trustedCAKeys.append(ca.getPublicKey());
    		trustedCAKeys.append("\n");
    	}
		return trustedCAKeys.toString();
	}

	private boolean validateServerCount(HttpServletResponse response) throws IOException {
		// Check the server limit
    	var licenseService = J.b(LicenseConfigurationService.class);
    	// -1 means no limit. Only FREE (20) and PROFESSIONAL (20 in evaluation, otherwise 1000)
    	// set one; every other group is unlimited.
    	int threshold = -1;
    	switch(licenseService.getLicensedFeatureGroup()) {
    	case FREE:
    		threshold = 20;
    		break;
    	case PROFESSIONAL:
    		threshold = licenseService.isEvaluation() ? 20 : 1000;
    		break;
    	default:
    		break;
    	}
    	if(threshold > -1) {
    		// Counts all stored servers; with a limit of 20 and 20 stored, a new server is refused
    		// because 20 >= 20.
    		if(serverDatabase.count(Server.class) >= threshold) {
    			response.sendError(HttpStatus.NOT_ACCEPTABLE.value(), "Number of servers has reached the maximum supported.");
    			return false;
    		}
    	}
		return true;
	}

	private String getScript(String script, String lineEnding) throws IOException, URISyntaxException {
		// Reads the classpath script as UTF-8 and rejoins its lines with the given ending, so
		// join.ps1 gets CRLF and join.sh LF whatever the stored file uses; no ending follows the
		// last line.
		try(BufferedReader reader = new BufferedReader(
				new InputStreamReader(getClass().getResourceAsStream(FileUtils.checkStartsWithSlash(script)), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.joining(lineEnding));
		}
	}
	
	@RequestMapping(value = "/join.sh", method = RequestMethod.GET, 
			produces = { "text/plain; charset=UTF-8" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
      public String distBash(HttpServletRequest request, HttpServletResponse response) throws IOException, URISyntaxException {
		return getScript("join.sh", "\n");
	}
	
	@RequestMapping(value = "/join.ps1", method = RequestMethod.GET, 
			produces = { "text/plain; charset=UTF-8" })
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
      public String distPS1(HttpServletRequest request, HttpServletResponse response) throws IOException, URISyntaxException {

		return getScript("join.ps1", "\r\n");
	}
	
}
