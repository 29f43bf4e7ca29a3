/*
 * Finds expense receipts in mail and stores them. Two sources feed one path: inboxes described by
 * an EmailConversationStarter are downloaded through InboxProcessor, and Gmail inboxes are queried
 * one day at a time through GmailService2. Both reach scanForExpense(MessageDetails), which
 * filters by sender and triage terms, sends the body and any PDF attachments to the AI service
 * with a JSON schema, and saves a positive result as an ExpenseReceipt with its attachments. A
 * message that is handled without an exception is recorded as a ScannedMessage under the inbox
 * UUID, and later runs skip messages whose id or thread id is already recorded. Gmail inboxes also
 * keep a lastDateRead cursor that moves forward one day per query.
 */
package com.elvevik.plugins.expenses;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.common.collect.ImmutableMap;
import com.google.genai.types.Content;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;
import com.google.genai.types.Type;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.db.ClassLoaderService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.files.FileAttachmentService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.ai.AIContextService;
import com.elvevik.plugins.ai.AIService;
import com.elvevik.plugins.conversations.starters.email.EmailConversationStarter;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.inbox.EmailAttachment;
import com.elvevik.plugins.inbox.EmailProcessor;
import com.elvevik.plugins.inbox.InboxProcessor;
import com.elvevik.utils.Utils;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Scan the user's inbox for any potential expenses. Any messages that look like they contain relevant
 * text will be passed to an LLM to verify. If verified the message will be saved as an expense, and
 * every scanned message is recorded as processed so it is not reprocessed.
 */
@Service
public class ExpenseScanningServiceImpl implements ExpenseScanningService, TenantAware {

	static Logger log = LoggerFactory.getLogger(ExpenseScanningServiceImpl.class);

	@Autowired
	private GmailService2 gmailService;

	@Autowired
	private TenantAwareObjectDatabase<GmailInboxAuthorization> authorizationDatabase;

	@Autowired
	private SingletonObjectDatabase<ExpenseScanConfiguration> expenseConfig;

	@Autowired
	private TenantAwareObjectDatabase<ScannedMessage> scannedDatabase;

	@AutowiredExtension
	private AIContextService contextService;

	@Autowired
	private FileAttachmentService attachmentService;

	@Autowired
	private TenantAwareObjectDatabase<ExpenseReceipt> expenseDatabase;

	@AutowiredExtension
	private AIService aiService;

	/**
	 * Id of the AI context that holds the scanning prompt; initializeTenant registers the prompt
	 * under it and scanForExpense looks it up by it.
	 */
	public final static String CONTEXT_SCAN_EXPENSE = "04279a1c-2dc1-4523-8c0f-05886f30afe3";
	
	/**
	 * The AI response is constrained to this schema. Only expense is required, so a negative
	 * answer may omit every other field. The property names are the keys that the response JSON is
	 * mapped from into ExpenseReceipt.
	 */
	private final static Schema expenseScanSchema = Schema.builder()
			.type(Type.Known.OBJECT)
			.properties(ImmutableMap.of("expense",
					Schema.builder()
					.type(Type.Known.BOOLEAN)
					.description("Indicates that the email contained a receipt or expense")
					.build(),
					"paid",
					Schema.builder()
					.type(Type.Known.BOOLEAN)
					.description("If the content of the email indicates this has been paid")
					.build(),
					"description",
					Schema.builder()
					.type(Type.Known.STRING)
					.description("A description of the expense.")
					.build(),
					"companyName",
					Schema.builder()
					.type(Type.Known.STRING)
					.description("The name of the supplier/vendor the from where the purchase was made.")
					.build(),
					"total",
					Schema.builder()
					.type(Type.Known.NUMBER)
					.description("The total amount spent including tax.")
					.build(),
					"tax",
					Schema.builder()
					.type(Type.Known.NUMBER)
					.description("The total amount of tax/vat charged")
					.build(),
					"taxRate",
					Schema.builder()
					.type(Type.Known.NUMBER)
					.description("The rate of tax charged")
					.build(),
					"currency",
					Schema.builder()
					.type(Type.Known.STRING)
					.description("The currency ISO 4217 code")
					.build(),
					"address",
					Schema.builder()
					.type(Type.Known.OBJECT)
					.description("The name of the supplier/vendor the from where the purchase was made.")
					.properties(ImmutableMap.of("line1",
								Schema.builder()
								.type(Type.Known.STRING)
								.description("The first line of the supplier/vendor's address")
								.build(),
								"line2",
								Schema.builder()
								.type(Type.Known.STRING)
								.description("The second line of the supplier/vendor's address")
								.build(),
								"line3",
								Schema.builder()
								.type(Type.Known.STRING)
								.description("The third line of the supplier/vendor's address")
								.build(),
								"zip",
								Schema.builder()
								.type(Type.Known.STRING)
								.description("The zip/postcode of the supplier/vendor's address")
								.build(),
								"country",
								Schema.builder()
								.type(Type.Known.STRING)
								.description("The ISO 3166-2 country code of the address")
								.build()
							))
					.build(),
					"externalLink",
					Schema.builder()
					.type(Type.Known.STRING)
					.description("The link for the receipt, or the website where the receipt can be downloaded.")
					.build()))
			.required("expense")
			.build();
	
	@Autowired
	private ClassLoaderService classService;

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		// Registers the scanning prompt for the tenant under CONTEXT_SCAN_EXPENSE. The prompt
		// expects the body text and each PDF as separate inputs, which is how scanForExpense
		// builds its request.
		contextService.createIfNotExisting(AIContext.from(CONTEXT_SCAN_EXPENSE, "Expenses: Scan Emails",
				"""
					You are an intelligent expense processing assistant. Your task is to analyze the provided email content (which may include plain text, HTML, and/or PDF data) and identify only actual invoices or receipts for completed transactions. Your primary goal is precision; you must avoid false positives.
					
					Your entire response must be a single, valid JSON object that strictly adheres to the provided JSON_SCHEMA.
					
					GUIDELINES:
					
					    Primary Inclusion Filter: First, you MUST check if the email meets one of these two conditions:
					
					        a) A PDF file is attached.
					
					        b) The email body contains a hyperlink that explicitly states it leads to an "invoice" or "receipt" (e.g., "Download your invoice," "View your receipt"). If neither condition (a) nor (b) is met, set the expense field to false and stop.
					
					    Secondary Exclusion Filter: If the email passes Step 1, you must then check for keywords that indicate it is still NOT a valid expense (e.g., it's a quote, pro-forma, or simple acknowledgement). If the email contains terms like:
					
					        "Order Confirmation"
					
					        "Order Acknowledgement"
					
					        "Account Statement"
					
					        "Request for Payment"
					
					        "Shipping Notification"
					
					        "Pro-forma Invoice"
					
					        "Quote" / "Estimate"
					
					        "Notification of Upcoming Payment"
					
					        "Upcoming Renewal" / "Upcoming Charge" ...you must set the expense field to false and stop.
					
					    Final Verification (Crucial): If an email passes Step 1 (has PDF/link) AND Step 2 (is not excluded), you must perform a final check. Analyze the text content (primarily within the PDF attachment if present, or the text surrounding the link/on the linked page) to confirm it is a real invoice or receipt for a completed transaction.
					
					        Look for positive keywords: "Invoice" (as a title), "Receipt" (as a title), "Invoice Number," "Amount Due," "Payment Received," "Paid," "has renewed," "renewal complete."
					
					        Look for negative keywords: If the document instead appears to be an order summary, quote, or shipping slip, you must set expense to false.
					
					    Decision & Data Extraction:
					
					        Only if an email passes Step 1, Step 2, AND Step 3 should you set the expense field to true.
					
					        If expense is true, proceed to Step 5 for extraction.
					
					        If expense is false, stop and return the JSON with expense: false and all other fields as null or empty.
					
					    Extraction Fields (if expense: true): IMPORTANT: Prioritize extracting details directly from the content of the attached PDF document (if Step 1a was met) or the linked invoice page (if Step 1b was met). Use email body text only as a secondary source if the primary source lacks the information.
					
					        externalLink: If the invoice is identified via a hyperlink (per Guideline 1b), place the full URL of that link here. If the invoice is a PDF attachment, set this field to null.
					
					        description: Analyze line items and vendor to provide a brief description of the expense.
					
					        companyName: The supplier/vendor's name (check PDF/linked page first).
					
					        address: Populate the address object (line1, line2, line3, zip, country) for the supplier, extracted from the PDF/linked page. The country field must be a two-character ISO 3166-2 code. Ensure all found address components are populated.
					
					        total: The total amount spent (from PDF/linked page).
					
					        tax: The total amount of tax (from PDF/linked page).
					
					        taxRate: The rate of tax specified (from PDF/linked page).
					
					        currency: The currency of the transaction (from PDF/linked page).
					
					    JSON Output: Your entire response must be a single, valid JSON object. Do not include any other text, apologies, or explanations outside of the JSON structure.
					""", "text/plain", true));
	}

	@Override
	public void scanMessages(EmailConversationStarter starter, boolean isNew) {
		log.info("Starting mail check for starter {}", starter.getName());
		// The context class loader is switched to the plugin loader for the download, so code that
		// loads classes through the thread context loader resolves plugin classes; the finally
		// block restores the previous loader even if the download throws.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(classService.getClassLoader());
		try {
			var processor = new InboxProcessor();
			// Each downloaded message is handed to the anonymous EmailProcessor below, and the
			// configured scanAfterDate is passed as the date bound.
			processor.downloadEmails(starter.getInboxType().name().toLowerCase(),
					starter.getHostname(),
					starter.getPort(),
					starter.getUsername(),
					starter.getPassword(),
					true,
					starter.getUseSSL(),
					expenseConfig.getObject(ExpenseScanConfiguration.class).getScanAfterDate(),
					new EmailProcessor() {

						@Override
						public void processEmail(Address[] from, Address[] replyTo, Address[] to, Address[] cc, String subject,
								String textContent, String htmlContent, String rawSource, Date sent, Date received, String messageId,
								String threadId, EmailAttachment... attachments) {
							
							// Skips the message if this starter already has a ScannedMessage whose
							// thread id or message id matches. The filter is scoped to the starter
							// UUID, so the same message in another inbox is still scanned.
							if(scannedDatabase.count(ScannedMessage.class, SearchField.or(
									SearchField.eq("threadId", threadId), SearchField.eq("messageId", messageId)), SearchField.eq("auth", starter.getUuid())) == 0) {
								try {
									// Both bodies go in under MIME-type keys, and each PDF goes in
									// under its filename as URL-safe Base64. scanForExpense
									// removes the two body keys, so the keys left over are
									// attachment filenames. A null body is stored as a null value.
									Map<String,String> content = new HashMap<>();
									content.put("text/plain", textContent);
									content.put("text/html", htmlContent);
									var filenames = new ArrayList<String>();
									for(var attachment : attachments) {
										// Only PDF attachments are kept. An attachment that cannot
										// be read is logged and dropped, and the rest of the
										// message is still scanned.
										if(isSupportedExpenseType(attachment.getFilename())) {
											try {
												content.put(attachment.getFilename(), Base64.getUrlEncoder().encodeToString(IOUtils.toByteArray(attachment.getInputStream())));
												filenames.add(attachment.getFilename());
											} catch (IOException e) {
												log.error("Failed to read attachment " + attachment.getFilename());
											}
											
										}
									}
									try {
										// The first From address becomes the sender that
										// scanForExpense checks against its excluded domains.
										scanForExpense(new MessageDetails(
												subject, ((InternetAddress)from[0]).getAddress(), 
												content, filenames,
												sent));

										// The record is written whether or not the message turned
										// out to be an expense, but only after scanForExpense
										// returns. An IOException skips the record, so the message
										// is tried again on the next run.
										var scanned = new ScannedMessage();
										scanned.setAuth(starter.getUuid());
										scanned.setMessageId(messageId);
										scanned.setThreadId(threadId);
										scannedDatabase.saveOrUpdate(scanned);
									} catch(IOException ex) {
										log.error("Failed to process message " + subject, ex);
									}
								} catch(Throwable t) {
									t.printStackTrace();
									log.error("Message scanning error in inbox {}", starter.getName(), t);
								}
							}
						}
					});
			log.info("Finished mail check for starter {}", starter.getName());
		} catch(Throwable t) {
			log.error("Failed to process email starter", t);
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	@Override
	public void scanMessages(GmailInboxAuthorization inbox, boolean isNew) {
		try {
			do {
				// A missing cursor starts from the configured scanAfterDate.
				if(Objects.isNull(inbox.getLastDateRead())) {
					inbox.setLastDateRead(expenseConfig.getObject(ExpenseScanConfiguration.class).getScanAfterDate());
				}
				
				log.info("Reading messages from {} for {}", Utils.formatISODate(inbox.getLastDateRead()), inbox.getEmail());
				
				// The query window runs from the cursor date to the next day, both formatted as
				// ISO dates; the two list arguments are passed empty.
				var to = DateUtils.addDays(inbox.getLastDateRead(), 1);
				var dateQuery = QueryBuilder.buildInvoiceQuery(Utils.formatISODate(inbox.getLastDateRead()), Utils.formatISODate(to), 
						new ArrayList<>(), new ArrayList<>());
				// Unless isNew is set, the query asks only for unread messages.
				if(!isNew) {
					dateQuery += " is:unread";
				}
				
				var credential = gmailService.getCredentialWithRefreshToken(inbox.getRefreshToken());
				var response = gmailService.readMessages(credential, dateQuery);
				processMessages(response.getMessages(), credential, inbox);
				log.info("Completed reading messages from {} for {}", Utils.formatISODate(inbox.getLastDateRead()), inbox.getEmail());
				// The cursor advances only after the day has been processed. An IOException leaves
				// the loop with the last saved day in place, so the failed day is queried again on
				// the next run.
				inbox.setLastDateRead(to);
				authorizationDatabase.saveOrUpdate(inbox);
			} while(inbox.getLastDateRead().before(expenseConfig.getObject(ExpenseScanConfiguration.class).getScanBeforeDate()));
		
		} catch (IOException e) {
			log.error("Failed to scan for expenses in inbox {}", inbox.getEmail(), e);
		}
	}

	@Override
	public int scanDailyMessages(GmailInboxAuthorization inbox, boolean isNew) {
		int count = 0;
		try {
			if(Objects.isNull(inbox.getLastDateRead())) {
				inbox.setLastDateRead(expenseConfig.getObject(ExpenseScanConfiguration.class).getScanAfterDate());
			}
			
			log.info("Reading messages from {} for {}", Utils.formatISODate(inbox.getLastDateRead()), inbox.getEmail());
			
			var to = DateUtils.addDays(inbox.getLastDateRead(), 1);
			var dateQuery = QueryBuilder.buildInvoiceQuery(Utils.formatISODate(inbox.getLastDateRead()), Utils.formatISODate(to), 
					new ArrayList<>(), new ArrayList<>());
			if(!isNew) {
				dateQuery += " is:unread";
			}
			
			var credential = gmailService.getCredentialWithRefreshToken(inbox.getRefreshToken());
			var response = gmailService.readMessages(credential, dateQuery);
			count = processMessages(response.getMessages(), credential, inbox);
			log.info("Completed reading messages from {} for {}", Utils.formatISODate(inbox.getLastDateRead()), inbox.getEmail());
			inbox.setLastDateRead(to);
			authorizationDatabase.saveOrUpdate(inbox);
		
		} catch (IOException e) {
			log.error("Failed to scan for expenses in inbox {}", inbox.getEmail(), e);
		}
		return count;
		
	}

	/**
	 * Scans each listed message that is not yet recorded for this inbox and returns how many were
	 * saved as expenses. A null list yields 0.
	 */
	private int processMessages(List<Message> messages, Credential credential, GmailInboxAuthorization inbox) {
		int count = 0;
		if(Objects.nonNull(messages)) {
			for(var m : messages) {
				var id = m.getId();
				
				// The Gmail message id is checked against both stored id fields, scoped to this
				// inbox's UUID; a match on either field skips the message.
				if(scannedDatabase.count(ScannedMessage.class, SearchField.or(
						SearchField.eq("threadId", id), SearchField.eq("messageId", id)), SearchField.eq("auth", inbox.getUuid())) == 0) {
					try {
						if(scanForExpense(credential, m)) { count++; }
						
						// The message is recorded whatever the result. Any Throwable skips the
						// record, so the message can be scanned again when its day is queried
						// again.
						var scanned = new ScannedMessage();
						scanned.setAuth(inbox.getUuid());
						scanned.setMessageId(id);
						scanned.setThreadId(m.getThreadId());
						scannedDatabase.saveOrUpdate(scanned);
					} catch(Throwable t) {
						log.error("Message scanning error in inbox {}", inbox.getEmail(), t);
					}
				}
			}
		}
		
		return count;
	}

	/**
	 * Fetches the full message and converts it to MessageDetails, so Gmail mail and starter mail
	 * go through the same classification.
	 */
	private boolean scanForExpense(Credential credential, Message m) throws IOException {
		return scanForExpense(gmailService.extractMessageDetails(credential, gmailService.getFullMessage(credential, m.getId())));
	}

	/**
	 * Returns true only when an ExpenseReceipt was saved. The checks run in order: excluded sender
	 * domains, presence of a body, presence of a triage term, then the AI. Each early exit returns
	 * false without an AI request. The method removes the body entries from message.content.
	 */
	private boolean scanForExpense(MessageDetails message) throws IOException {
		
		// This is a substring match on the sender address, so any address that contains one of
		// these fragments is skipped.
		if(message.from.contains("company-a.example") || 
				message.from.contains("company-b.example") || 
				message.from.contains("company-c.example") || 
				message.from.contains("company-d.example") ||
				message.from.contains("company-e.example") ||
				message.from.contains("company-f.example")) {
			log.info("Ignoring message as it appears to be from our domains {}", message.from);
			return false;
		}

		// Removing the body keys leaves only attachment filenames in the map for the loops below.
		var htmlContent = message.content.remove("text/html");
		var plainContent = message.content.remove("text/plain");
		if(Objects.isNull(htmlContent) && Objects.isNull(plainContent)) {
			log.warn("Unexpected lack of content in message " + message.subject);
			return false;
		}
		
		// HTML is used over plain text when both exist; only the chosen body is triaged and sent
		// to the AI.
		String theContent = Objects.nonNull(htmlContent) ? htmlContent : plainContent;

		// Messages without any target term are rejected before any AI request is made.
		if(!ContentSearcher.containsTargetTerm(theContent, new ArrayList<>())) {
			log.info("Message does not contain any triaged terms {}", message.subject);
			return false;
		}
		// The body goes first as a text part, then each PDF as its own bytes part, decoded back
		// from the Base64 stored in the map.
		var contents  = new ArrayList<Content>();
		contents.add(Content.fromParts(Part.fromText(theContent)));
		for(var filename : message.content.keySet()) {
			if(isSupportedExpenseType(filename)) {
				contents.add(Content.fromParts(Part.fromBytes(Base64.getUrlDecoder().decode(message.content.get(filename)), getMimeType(filename))));
			}
		}
		ObjectMapper json = new ObjectMapper();
		// The response is parsed twice: once into ExpenseReceipt, and again as a tree to read
		// paid.
		var response = aiService.generateJsonResponse(contextService.getObjectByUUID(CONTEXT_SCAN_EXPENSE), contents, expenseScanSchema, new AIContext[0]);
		var res = json.readValue(response, ExpenseReceipt.class);
		
		if(res.expense) {
			log.info("Email with subject {} is an expense from {} for {} {}", message.subject, res.getCompanyName(), res.getTotal(), res.getCurrency());
			// The email subject becomes the receipt name, and any returned address is marked as a
			// billing address.
			res.setName(message.subject);
			if(Objects.nonNull(res.getAddress())) {
				res.getAddress().setType(CustomerAddressType.Billing);
			} else {
				log.warn("Missing address in expense {}", message.subject);
			}
			// paid defaults to true when the key is absent from the response.
			res.setPaid(json.readTree(response).path("paid").asBoolean(true));
			// The date comes from MessageDetails; the starter path fills it with the message's
			// sent date.
			res.setReceivedDate(message.date);
			if(!contents.isEmpty()) {
				// Each PDF is also stored through the attachment service, under the attachments
				// and expenses arguments, and linked to the receipt.
				for(var filename : message.content.keySet()) {
					if(isSupportedExpenseType(filename)) {
						res.getAttachments().add(attachmentService.createAttachment(
								new ByteArrayInputStream(Base64.getUrlDecoder().decode(message.content.get(filename))), 
								filename,
								getMimeType(filename),
								"attachments", 
								"expenses"));
					}
				}
			}
			expenseDatabase.saveOrUpdate(res);
			return true;
		} else {
			log.info("Email with subject {} IS NOT an expense", message.subject);
			return false;
		}
		
	}


	/**
	 * The check is a case-insensitive .pdf suffix: "Invoice.PDF" passes and "receipt.png" does
	 * not.
	 */
	private boolean isSupportedExpenseType(String filename) {
		return filename.toLowerCase().endsWith(".pdf");
	}

	/**
	 * Callers pass only names that have already passed isSupportedExpenseType, so the PDF branch
	 * is the one normally taken.
	 */
	private String getMimeType(String filename) throws IOException {
		var tmp = filename.toLowerCase();
		if(tmp.endsWith(".pdf")) {
			return "application/pdf";
		} else {
			throw new IOException("Unsupported file extension " + filename);
		}
	}
	

}
