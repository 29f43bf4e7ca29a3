/*
 * Serves three JSON GET endpoints under the secureNodes object path. The first, deprecated,
 * returns the bound port of a secure node interface. The second returns the list of node
 * hostnames, and the third returns registration details from the current tenant. Each handler sets
 * a system context before its try block and clears the user context in finally, so the context is
 * reset even when the body throws. The port and config lookups run inside tenantService.asSystem.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tenant.Registration;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.securenode.server.SecureNodeInterface;
import com.elvevik.plugins.securenode.server.SecureNodeSystemConfiguration;
import com.elvevik.plugins.sshd.SSHInterfaceService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.lang.model.UnknownEntityException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class SecureNodeController extends AuthenticatedController implements PluginController {

	@Autowired
	private SSHInterfaceService interfaceService; 
	
	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private SingletonObjectDatabase<SecureNodeSystemConfiguration> config; 
	
	@RequestMapping(value = "/app/api/objects/secureNodes/port", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	@Deprecated
	public RequestStatus getSecureNodePort(HttpServletRequest request, HttpServletResponse response)
			throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		setupSystemContext();
		try {
			// The status built inside the lambda is returned to the caller through asSystem.
			return tenantService.asSystem(() -> {
				
				for(SSHInterface i : interfaceService.allObjects()) {
					// Tests against the securenode server interface type. The first match wins,
					// and its port becomes the message string, so a bound port of 4433 gives a
					// success status with message "4433".
					if(i instanceof SecureNodeInterface) {
						return new RequestStatusImpl(true, String.valueOf(i.getActualPortToBind()));
					}
					
				}
				
				// Reached only when no interface matches. The result is a false status in the
				// body, while the HTTP status stays 200 because of the annotation.
				return new RequestStatusImpl(false, "Cannot find a Windows Connect interface on the server!");
			});
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/objects/secureNodes/config", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	public ResourceStatus<SecureNodeConfig> getSecureNodeConfig(HttpServletRequest request, HttpServletResponse response)
			throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		setupSystemContext();
		try {
			return tenantService.asSystem(() -> {
				
				SecureNodeConfig result = new SecureNodeConfig();
				SecureNodeSystemConfiguration cfg = config.getObject(SecureNodeSystemConfiguration.class);
				// When secure nodes are disabled, the list holds just the host name taken from the
				// current request. When they are enabled, it is a copy of the configured nodes, so
				// two configured hosts give a two-element list.
				if(!cfg.getEnabled()) {
					result.setNodes(Arrays.asList(Request.getThisHostname(Request.get())));
				} else {
					// Copied into a new ArrayList so the response does not share the configured
					// collection.
					result.setNodes(new ArrayList<>(cfg.getNodes()));
				}
				return new ResourceStatus<SecureNodeConfig>(result);
				
			});
		} finally {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/objects/secureNodes/registration", method = RequestMethod.GET, produces = { "application/json" })
	@ResponseBody
	@ResponseStatus(code = HttpStatus.OK)
	public ResourceStatus<Registration> getSecureNodeRegistration(HttpServletRequest request, HttpServletResponse response)
			throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		setupSystemContext();
		try {
			// Not wrapped in asSystem, unlike the other two handlers, so it reads whatever tenant
			// is current after setupSystemContext.
			Tenant tenant = tenantService.getCurrentTenant();
			Registration registration = new Registration();
			// The tenant name fills the company field, and the owner's name and email fill name
			// and email.
			registration.setCompany(tenant.getName());
			registration.setName(tenant.getOwnerName());
			registration.setEmail(tenant.getOwnerEmail());
			return new ResourceStatus<Registration>(registration);
		} finally {
			clearUserContext();
		}
	}
}
