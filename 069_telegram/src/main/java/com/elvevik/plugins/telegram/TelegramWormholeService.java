/*
 * Bridges the Telegram Bot API and the message bus in both directions. tenantStarted starts a
 * polling loop for each enabled bot and again whenever a bot is saved while enabled. Each loop
 * long-polls getUpdates with the offset kept in activeBotUuids, turns each update that carries a
 * message into a CHAT message on the bus, then advances and persists the offset. The loop repeats
 * every five seconds until the bot is no longer enabled, then clears its entries in both maps.
 * onMessage sends bus messages addressed to a bot back to Telegram through sendMessage.
 */
package com.elvevik.plugins.telegram;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.messaging.Message;
import com.elvevik.api.app.messaging.MessageBus;
import com.elvevik.api.app.messaging.MessageSubscriber;
import com.elvevik.api.app.messaging.MessageType;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.events.EventService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

@Service
public class TelegramWormholeService implements TenantAware, MessageSubscriber {

    private static final Logger log = LoggerFactory.getLogger(TelegramWormholeService.class);

    /**
     * Thread-safe map: Key is TelegramBot UUID, Value is the current offset.
     */
    private final Map<String, AtomicInteger> activeBotUuids = new ConcurrentHashMap<>();
    /**
     * Subscription per bot UUID, removed together with the offset entry when the loop terminates.
     */
    private final Map<String, Disposable> activeLoops = new ConcurrentHashMap<>();

    Executor executor = Executors.newCachedThreadPool();

    @Autowired
    private PersonalObjectDatabase<TelegramBot> repository;

    @Autowired
    private SchedulerService schedulerService;
    
    @Autowired
    private EventService eventService;
    
    @Autowired
    private TenantService tenantService;

    /**
     * The Bot API's address: setting (system property) elvevik.telegram.apiUrl, read at each call.
     */
    static String apiUrl() {
        return System.getProperty("elvevik.telegram.apiUrl", "https://api.telegram.org");
    }

    public static final String TELEGRAM_PLATFORM = "TELEGRAM";
    
    @Autowired
    private MessageBus frameworkMessageRegistry;
    
    /**
     * Opens a terminal link for a specific bot.
     */
    public synchronized void startBotLoop(Tenant tenant, TelegramBot bot) {
        // The offset entry is added before subscribing, and the method is synchronized, so a
        // second start for the same bot (from tenantStarted and a save event) returns here.
        if (activeBotUuids.containsKey(bot.getUuid())) {
        	log.debug("Bot {} is already patrolling the wormhole.", bot.getName());
            return;
        }
        
        log.info("Opening terminal for bot: {}", bot.getName());
        // Offset is one past the stored id: if lastUpdateId is 41, the first request asks for
        // offset 42, so update 41 is not delivered again.
        activeBotUuids.put(bot.getUuid(), new AtomicInteger(bot.getLastUpdateId() + 1));
        
        // Each cycle runs one poll, waits five seconds, and resubscribes; takeUntil checks the
        // database after every cycle and ends the loop once the bot is disabled or gone. doFinally
        // runs on completion, error or cancellation, so a later save can start the bot again.
        Disposable loop = fetchUpdates(tenant, bot)
                .delayElement(Duration.ofSeconds(5))
                .repeat()
                .takeUntil(p -> !isBotStillEnabled(tenant, bot))
                .doFinally(signal -> {
                    activeBotUuids.remove(bot.getUuid());
                    activeLoops.remove(bot.getUuid());
                    log.info("Terminal closed for bot: {}", bot.getName());
                })
                .subscribe();
        
        activeLoops.put(bot.getUuid(), loop);
    }

    private boolean isBotStillEnabled(Tenant tenant, TelegramBot bot) {
    	// Matches the owner's enabled bots by token rather than UUID, inside the tenant's context;
    	// a count of zero stops the loop.
    	return tenantService.executeAs(tenant, () -> repository.getPersonalObjectCount(TelegramBot.class, 
				bot.getOwner(), 
				SearchField.eq("enabled", true), 
				SearchField.eq("token", bot.getToken())) > 0);
    }

    private Mono<TelegramBot> fetchUpdates(Tenant tenant, TelegramBot bot) {
        // Deferred so the current offset is read again on every repeat instead of once when the
        // pipeline is built.
        return Mono.defer(() -> {
            int currentOffset = activeBotUuids.get(bot.getUuid()).get();
            
            if(log.isDebugEnabled()) {
            	log.debug("--- FRESH POLL --- Bot: {} | Offset: {}", bot.getName(), currentOffset);
            }

            // Long poll: the server holds the request up to 20 seconds while no updates arrive.
            return WebClient.create(apiUrl()).get()
                    .uri(uriBuilder -> uriBuilder
                            .path("/bot" + bot.getToken() + "/getUpdates")
                            .queryParam("offset", currentOffset)
                            .queryParam("timeout", 20)
                            .build())
                    .retrieve()
                    .bodyToMono(TelegramResponse.class)
                    .flatMap(response -> {
                        // A failed, null or empty result leaves the offset and the stored id
                        // untouched.
                        if (response.isOk() && response.getResult() != null && !response.getResult().isEmpty()) {
                            List<TelegramUpdate> updates = response.getResult();
                            // Taken from the last element: ids 42, 43, 45 give nextOffset 46.
                            int nextOffset = updates.get(updates.size() - 1).getUpdateId() + 1;
                            
                            // Update memory and process
                            activeBotUuids.get(bot.getUuid()).set(nextOffset);
                            
                            // Handled one after another on the polling thread; each dispatch
                            // switches into the tenant.
                            for (TelegramUpdate update : updates) {
                                handleSingleUpdate(tenant, bot, update);
                            }
                            
                            // Persist the last processed update id
                            TelegramBot current = repository.getObjectByUUID(TelegramBot.class, bot.getUuid());
                            if (current != null) {
                                // Stores 45 in the example, so a restart computes offset 46.
                                current.setLastUpdateId(nextOffset - 1);
                                repository.saveOrUpdate(current);
                            }
                        }
                        // Always completes empty; thenReturn below then supplies the element that
                        // takeUntil inspects.
                        return Mono.empty();
                    });
        })
        .onErrorResume(e -> {
            // Any failure in the request, decoding, dispatch or save is logged and followed by
            // five more seconds of waiting, and the loop continues. The in-memory offset keeps
            // whatever value it had reached, so a failed request is retried with the same offset.
            log.error("Wormhole Error: {}", e.getMessage());
            return Mono.delay(Duration.ofSeconds(5)).then(); // Cooling off on error
        })
        .thenReturn(bot);
    }

    private Mono<Void> processUpdates(Tenant tenant, TelegramBot bot, List<TelegramUpdate> updates) {
        // Persists the highest id on the given bot first, then hands the updates to the executor
        // and returns without waiting for them.
        if (updates.isEmpty()) return Mono.empty();

        int highestUpdateId = updates.get(updates.size() - 1).getUpdateId();
        
        // Sync to DB first
        bot.setLastUpdateId(highestUpdateId);
        repository.saveOrUpdate(bot);

        // Slide into new thread pool for processing
        executor.execute(() -> {
            for (TelegramUpdate update : updates) {
                handleSingleUpdate(tenant, bot, update);
            }
        });

        return Mono.empty();
    }

    private void handleSingleUpdate(Tenant tenant, TelegramBot bot, TelegramUpdate update) {
    	
    	// Runs inside the bot's tenant so the bus dispatch has that tenant's context. Updates
    	// without a message are skipped.
    	if (update.getMessage() == null) {
    		return;
    	}
    	tenantService.executeAs(tenant, () -> {
	    	
	    	// Telegram details passed along so subscribers can identify the chat and message.
	    	Map<String, Object> metadata = new HashMap<>();
	    	metadata.put("chatId", update.getMessage().getChat().getId());
	    	metadata.put("messageId", update.getMessage().getMessageId());
	    	metadata.put("updateId", update.getUpdateId());
	    	metadata.put("firstName", update.getMessage().getChat().getFirstName());
	    	metadata.put("type", update.getMessage().getChat().getType());

	        // The chat id becomes the message's string identifier; onMessage later sends replies
	        // to message.sourceId() as chat_id.
	        frameworkMessageRegistry.dispatch(new Message(MessageType.CHAT, 
	        		String.valueOf(update.getMessage().getChat().getId()), 
	        		bot.getUuid(), 
	        		bot.getOwner(), 
	        		TELEGRAM_PLATFORM, 
	        		metadata,
	        		update.getMessage().getText(),
	        		false, 
	        		this
	        ));
    	});
    	
    }
    
    @Override
    public void tenantStarted(Tenant tenant) {
           
    	// At tenant start, begins a loop for each bot that is currently enabled.
    	schedulerService.runLocallyNow(() -> {
    		for(TelegramBot tb :  repository.allObjects(TelegramBot.class, SearchField.eq("enabled", true))) {
    			startBotLoop(tenant, tb);
    		}
    	});
    	
    	// Each save of an enabled bot tries to start its loop; the duplicate guard turns this into
    	// a no-op for bots already running. Disabling is noticed by takeUntil after the next poll.
    	eventService.saved(TelegramBot.class ,event -> {
    		TelegramBot savedBot = event.getObject();
    		if (isBotStillEnabled(tenant, savedBot)) {
    			startBotLoop(tenant, savedBot);
    		}
    	});
    }

	@Override
	public Integer getOrder() {
		return Integer.MAX_VALUE;
	}

	@Override
	public void onMessage(Message message) {
		try {
			// The recipient id is read as the bot's UUID; if no bot is found, the next line throws
			// and the catch below logs it.
			TelegramBot bot = repository.getObjectByUUID(TelegramBot.class, message.receipientId());
			String url = apiUrl() + "/bot" + bot.getToken() + "/sendMessage";
			
			log.info("Sending message to Telegram. Chat ID: {}, Text: {}", 
					message.sourceId(), message.payload());
			
			// Use a Map to ensure JSON string values are correctly quoted
			Map<String, String> payload = Map.of(
				"chat_id", message.sourceId(),
				"text", escapeMarkdownV2(message.payload()),
				"parse_mode", "MarkdownV2"
			);

			String json = new ObjectMapper().writeValueAsString(payload);

			// Use Java 11+ HttpClient Post
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(url))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json))
				.build();
			
			// Blocking call on the caller's thread; a non-2xx status is only logged, not raised.
			HttpResponse<?> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() >= 200 && response.statusCode() < 300) {
				log.info("Message sent to Telegram successfully. Response: {}", response.body());
			} else {
				log.error("Failed to send message to Telegram. Status Code: {}, Response: {}", 
						response.statusCode(), response.body());
			}
		} catch (Exception e) {
			// Every failure is swallowed here, so the bus never sees a send error.
			e.printStackTrace();
			log.error("Failed to send message to Telegram: {}", e.getMessage());
		}
	}
	
	/**
	 * Escapes all special Markdown V2 characters required by Telegram.
	 * @param text The raw text.
	 * @return Text with backslashes added before special characters.
	 */
	public String escapeMarkdownV2(String text) {
	    // Prepends a backslash to each MarkdownV2 special character
	    return text.replaceAll("([_\\*\\!\\[\\]\\(\\)~`>#\\+\\-=\\|\\{\\}\\.\\!])", "\\\\$1");
	}
}
