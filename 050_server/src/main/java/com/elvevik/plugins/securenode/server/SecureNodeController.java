/*
 * Exposes two JSON endpoints for Secure Node clients: one reports the port of the server's Secure
 * Node SSH interface, and the other reports the registration details of the current tenant. Each
 * handler sets up the system context first and clears the user context in a finally block. The
 * context is therefore reset whether the body returns or throws.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.tenant.Registration;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.lang.model.UnknownEntityException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@Extension
public class SecureNodeController extends AuthenticatedController implements PluginController{

	@Autowired
	private SSHInterfaceService interfaceService;
	
	@Autowired
	private TenantService tenantService; 
	
	@ResponseBody
	@RequestMapping(value="/app/api/objects/secureNodes/port", method=RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(value=HttpStatus.OK)
	public RequestStatus getSecureNodePort(HttpServletRequest request, HttpServletResponse response) throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		setupSystemContext();
		try {
			return tenantService.asSystem(()->{
				// Returns the port of the first Secure Node interface in the order allObjects
				// yields them, and skips other SSH interface types. For example, with a plain SSH
				// interface on 22 and a Secure Node interface on 4022, the message is "4022".
				for(SSHInterface i : interfaceService.allObjects()) {
					if(i instanceof SecureNodeInterface) {
						return new RequestStatusImpl(true, String.valueOf(i.getPortToBind()));
					}
				}
				// Reached when no interface is a Secure Node interface, including when there are
				// no interfaces at all. The response is still HTTP 200, but it carries a failed
				// status.
				return new RequestStatusImpl(false, "Cannot find a Secure Node interface on the server!");
			});
		}
		finally {
			clearUserContext();
		}
	}
	
	@ResponseBody
	@RequestMapping(value="/app/api/objects/secureNodes/registration", method=RequestMethod.GET, produces = { MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(value=HttpStatus.OK)
	public ResourceStatus<Registration> getSecureNodeRegistration(HttpServletRequest request, HttpServletResponse response) throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		setupSystemContext();
		try {
			Tenant tenant = tenantService.getCurrentTenant();
			// The tenant's name fills the company field, and the tenant owner's name and email
			// fill the contact fields.
			Registration registration = new Registration();
			registration.setCompany(tenant.getName());
			registration.setName(tenant.getOwnerName()); 
			registration.setEmail(tenant.getOwnerEmail());
			
			return new ResourceStatus<Registration>(registration);
		}
		finally {
			clearUserContext();
		}
	}
}
