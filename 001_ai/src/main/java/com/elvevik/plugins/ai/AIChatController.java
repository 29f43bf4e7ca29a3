/*
 * Serves two user-authenticated endpoints for bot chats. The start endpoint loads a bot by uuid,
 * asks AIChatSessionService to open a chat for it, and redirects to the chat page with the
 * returned session key. The chat endpoint sends a prompt to the session's Chat and wraps the reply
 * text in a ResourceStatus. Failures are returned as an unsuccessful status in the body rather
 * than as an HTTP error.
 */
package com.elvevik.plugins.ai;

import com.google.genai.types.GenerateContentResponse;
import com.google.genai.types.Part;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class AIChatController extends AuthenticatedController implements PluginController {

    @Autowired
    private AIChatSessionService chatSessionService;

    @Autowired
    private TenantAwareObjectDatabase<AIChatBot> botDatabase;

    @RequestMapping(value = "/app/api/ai/chat", method = RequestMethod.POST, produces = "application/json")
    @ResponseStatus(code = HttpStatus.OK)
    @ResponseBody
    @AuthenticatedContext(user = true)
    public ResourceStatus<AIChatResponse> chat(HttpServletRequest request,
            @RequestParam String prompt,
            @RequestParam(required = true) String sessionId) {

        // A blank prompt is rejected before any session lookup, so it never creates a chat.
        if (StringUtils.isBlank(prompt)) {
            return new ResourceStatus<>(false, "Prompt cannot be empty.");
        }

        try {

            // getOrCreateChat scopes the id to the current tenant and user; an unknown id gets a
            // new chat without the bot's instructions or cache.
            var response = chatSessionService.getOrCreateChat(sessionId).sendMessage(prompt);
            var text = extractText(response);

            // The session id is echoed as the client sent it, not in its scoped form.
            return new ResourceStatus<>(new AIChatResponse(sessionId, text));
        } catch (Throwable e) {
            // Any Throwable, including errors, ends as success=false with HTTP 200; a null message
            // falls back to a fixed text.
            return new ResourceStatus<>(false, StringUtils.defaultString(e.getMessage(), "Chat request failed."));
        }
    }

    @RequestMapping(value = "/app/api/ai/chat/start/{uuid}", method = RequestMethod.GET)
    @ResponseStatus(code = HttpStatus.OK)
    @AuthenticatedContext(user = true)
    public void startChat(HttpServletRequest request,
                                                    @PathVariable String uuid) throws IOException {

        var bot = botDatabase.get(uuid, AIChatBot.class);
        // The redirect is signalled by throwing; the "tenant:user:uuid" key becomes the page's
        // path segment.
        throw new UriRedirect ("/app/ui/ai-chat/" + chatSessionService.startChatBot(bot));
    }

    private String extractText(GenerateContentResponse response) {
        // Prints the number of prompt tokens served from the cache to standard output, or 0 when
        // not reported.
        response.usageMetadata().ifPresent(usage -> {
            System.out.println("Tokens from Cache: " + usage.cachedContentTokenCount().orElse(0));
        });

        String text = response.text();
        if (StringUtils.isNotBlank(text)) {
            return text;
        }

        // Fallback for responses with structured parts and no direct text helper value.
        if (response.parts() == null || response.parts().isEmpty()) {
            return "";
        }

        var combined = new StringBuilder();
        // Parts are joined with the platform line separator using each Part's toString, so
        // non-text parts appear in their string form.
        for (Part part : response.parts()) {
            if (combined.length() > 0) {
                combined.append(System.lineSeparator());
            }
            combined.append(part.toString());
        }
        return combined.toString();
    }
}
