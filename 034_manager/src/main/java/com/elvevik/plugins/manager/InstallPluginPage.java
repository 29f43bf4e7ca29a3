/*
 * Installs a plugin from a repository and loads it into the running plugin manager, as a modal
 * page gated by authentication. When the page is shown, and again after a successful install, the
 * repository URL and username fields are filled from the plugin manager service. A submission
 * first updates the stored repository settings if they differ from the form. It then fetches the
 * plugin archive, loads it, starts it and reports the outcome as feedback.
 */
package com.elvevik.plugins.manager;

import com.elvevik.api.plugins.PluginManagerService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.FormProcessor;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.menu.PageMenu;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.pf4j.spring.SpringPluginManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@ModalPage
@RequestPage(path = "install-plugin")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" } )
@PageProcessors(extensions = { "i18n" } )
@PageMenu(parent = "7dc19db3-0547-451f-8f7b-cf5c3e147c97", 
		  icon = "fa-puzzle-piece-simple",
		  withPermission = "tenant.read",
		  weight = 999,
		  path = "/app/ui/install-plugin", 
		  bundle = "pluginManager", 
		  i18n = "install.name")
public class InstallPluginPage extends AuthenticatedPage implements FormProcessor<InstallPluginPage.InstallForm> {
		
	static final Logger LOG = LoggerFactory.getLogger(InstallPluginPage.class);
	
	@Autowired
	private PluginManagerService pluginManagerService; 
	
	@Autowired
	private SpringPluginManager pluginManager; 
	
	public InstallPluginPage() {
		super();
	}
	
	@Override
	public String getUri() {
		return "install-plugin";
	}

	@Override
	public Class<InstallForm> getFormClass() {
		return InstallForm.class;
	}

	@Override
	public boolean processForm(Document document, InstallForm form) throws Exception {
		
		
		// Two expected failures become error feedback instead of exceptions: an
		// IllegalArgumentException means the artifact could not be resolved, and an
		// UncheckedIOException caused by NoSuchFileException means no such plugin exists. Any
		// other UncheckedIOException is rethrown.
		try {
			// Only reconfigure the repository when the URL or username changed
			if(!form.getRepositoryUrl().equals(pluginManagerService.getRepositoryUrl()) ||
					!form.getRepositoryUsername().equals(pluginManagerService.getRepositoryUsername())) {
				pluginManagerService.setRepository(
						form.getRepositoryUrl(), 
						form.getRepositoryUsername(), 
						form.getRepositoryPassword().toCharArray()); 
			}
			
	
			// Returns the path of the fetched plugin archive, which is then handed to the plugin
			// manager.
			Path pluginZip = pluginManagerService.installOrUpdate(
					form.getGroupId(), 
					form.getArtifactId(), false);
	
			LOG.info("Loading plugin {}", pluginZip);
			// The id returned by loading is required to start the plugin, so loading must happen
			// first.
			String pluginId = pluginManager.loadPlugin(pluginZip);
	
			LOG.info("Starting plugin {}", pluginZip);
			pluginManager.startPlugin(pluginId);
				
			Feedback.info("pluginManager", "info.pluginInstalled", form.getArtifactId()); 
			// Refills the fields so the page shows the repository settings now stored.
			setupFields(document);
		}
		catch(IllegalArgumentException iae) {
			Feedback.error("pluginManager", "error.failedToResolve", form.getArtifactId()); 
		} catch (UncheckedIOException nsfe) {
			if(nsfe.getCause() instanceof NoSuchFileException) {
				Feedback.error("pluginManager", "error.noSuchPlugin", form.getArtifactId());
			}
			else {
				throw nsfe;
			}
		}
		
		// Returns false on success and on each handled error alike.
		return false;

	}

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		setupFields(document);
	}
	
   // Expects elements with the ids repositoryUsername and repositoryUrl in the document; the
   // password field is left unfilled.
   protected void setupFields(Document document) {
		
		document.select("#repositoryUsername").first().attr("value", pluginManagerService.getRepositoryUsername());
		document.select("#repositoryUrl").first().attr("value", pluginManagerService.getRepositoryUrl());
   }

   // Submitted values that processForm reads; its type is exposed through getFormClass.
   public interface InstallForm {
	   
	   String getGroupId();
	   String getArtifactId();
	   String getRepositoryUrl();
	   String getRepositoryUsername();
	   String getRepositoryPassword();
   }
}
