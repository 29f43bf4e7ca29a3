/*
 * Serves the tenant's stored custom CSS as text/css at /app/brand/brand.css, the URL the page
 * extender links into themed pages.
 */
package com.elvevik.plugins.branding;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.session.SessionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.lang.model.UnknownEntityException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class BrandingController implements PluginController {

	@Autowired
	private SingletonObjectDatabase<BrandConfiguration> config;
	
	@Autowired
	private SessionUtils sessionUtils;

	
    @RequestMapping(value = "/app/brand/brand.css", method = RequestMethod.GET,  produces = "text/css")
    @ResponseBody
    @ResponseStatus(code =  HttpStatus.OK)
    public String doStylesheet(HttpServletRequest request, HttpServletResponse response) throws RepositoryException, UnknownEntityException, ObjectException, IOException {
    	
    	// 10 * 60 = 600, ten minutes if counted in seconds, so clients that cached the stylesheet
    	// may keep an older version that long after the CSS is edited.
    	sessionUtils.setCachable(response, 10 * 60);
    	
    	// The local variable shadows the injected field, which is why the field is reached through
    	// this.config.
    	var config = this.config.getObject(BrandConfiguration.class);
    	// Returns the stored CSS as it is. No Branding feature check is made here; the page
    	// extender adds the link only when the feature is on.
    	return config.getBrandCss();
    }
}
