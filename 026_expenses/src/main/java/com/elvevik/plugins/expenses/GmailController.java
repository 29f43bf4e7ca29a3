/*
 * Web endpoints that connect Gmail accounts and start expense scans. authorize redirects to the
 * consent URL. The callback exchanges the returned code for tokens, reads the account's email and
 * name, and stores or updates a GmailInboxAuthorization for that email with the new refresh token.
 * The other endpoints load an inbox by UUID and pass it to ExpenseScanningService: one returns the
 * number of expenses found for a single day, and two run a Gmail scan or an inbox-starter scan
 * under a system context.
 */
package com.elvevik.plugins.expenses;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.plugins.conversations.starters.email.EmailConversationStarter;

import java.io.IOException;
import java.util.Map;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@Extension
public class GmailController extends AuthenticatedController {

	@Autowired
	private GmailService2 gmailService;
	
	@Autowired
	private TenantAwareObjectDatabase<GmailInboxAuthorization> authorizationDatabase;

	@Autowired
	private TenantAwareObjectDatabase<EmailConversationStarter> starterDatabase;

	@Autowired
	private ExpenseScanningService scanningService;

	@GetMapping("/app/api/gmail/authorize")
	public RedirectView authorize() throws IOException {
		return new RedirectView(gmailService.getAuthorizationUrl());
	}

	/**
	 * Handles the OAuth 2.0 callback from Google
	 */
	@GetMapping("/app/api/gmail/callback")
	public String handleOAuth2Callback(@RequestParam String code, Model model) {
		try {
			// Exchange authorization code for tokens
			TokenResponse tokenResponse = gmailService.exchangeCodeForToken(code);
			// The scanning service later turns this refresh token into a credential, so
			// re-authorizing an existing email replaces its token in place.
			String refreshToken = tokenResponse.getRefreshToken();
			
			// Get user information
			Map<String, String> userInfo = gmailService.getUserInfo(tokenResponse);
			
			model.addAttribute("userEmail", userInfo.get("email"));
			model.addAttribute("userName", userInfo.get("name"));
			
			GmailInboxAuthorization auth;
			try {
				// An existing record for the same email is reused, so its UUID, cursor and
				// scanned-message history stay attached; ObjectNotFoundException means this is a
				// first-time connection.
				auth = authorizationDatabase.get(GmailInboxAuthorization.class, SearchField.eq("email", userInfo.get("email")));
			} catch (ObjectNotFoundException e) {
				auth = new GmailInboxAuthorization();
			}
			auth.setEmail(userInfo.get("email"));
			auth.setName(userInfo.get("name"));
			auth.setRefreshToken(refreshToken);
			authorizationDatabase.saveOrUpdate(auth);
			
			model.addAttribute("message", "Authorization successful! You can now use the /read-in-background endpoint to access your mail without re-authorizing.");
			
			return "success.html";
			
		} catch (IOException e) {
			e.printStackTrace();
			model.addAttribute("message", "Authorization failed: " + e.getMessage());
			return "error.html";
		}
	}


	/**
	 * Trigger a scan for expenses
	 * 
	 */
	@GetMapping("/app/api/scan/{uuid}")
	@ResponseBody
	public RequestStatus scaneMails(@PathVariable String uuid)  throws IOException {
		// The lookup happens outside the try, so its errors propagate instead of becoming a failed
		// status.
		var inbox = authorizationDatabase.get(uuid, GmailInboxAuthorization.class);
		try {
			// The status text is the number of expenses saved for one day; passing isNew as true
			// queries read and unread mail alike.
			return new RequestStatusImpl(true, String.valueOf(scanningService.scanDailyMessages(inbox, true)));
		} catch(Throwable t) {
			t.printStackTrace();
			return new RequestStatusImpl(false, t.getMessage());
		}
	}

	@GetMapping("/read-gmail/{uuid}")
	@AuthenticatedContext(system = true)
	public void readGmailInBackground(@PathVariable String uuid) throws IOException {
		var inbox = authorizationDatabase.get(uuid, GmailInboxAuthorization.class);
		// Runs the day-by-day loop up to scanBeforeDate within this request.
		scanningService.scanMessages(inbox, true);
	}

	@GetMapping("/read-inbox/{uuid}")
	@AuthenticatedContext(system = true)
	public void readInboxInBackground(@PathVariable String uuid) throws IOException {
		var inbox = starterDatabase.get(uuid, EmailConversationStarter.class);
		// Passes the starter to the InboxProcessor-based scan, which downloads its messages and
		// scans those not yet recorded for this starter.
		scanningService.scanMessages(inbox, true);
	}

}
