/*
 * Lets a user review one draft knowledge context and approve or skip it, working through a queue
 * of draft UUIDs kept per HTTP session. Rendering fills the form from the context named by uuid.
 * Submission saves the edited draft as the context's data when authorized, drops the UUID from the
 * queue and redirects. The queue is stored in the session under QUEUE_KEY. It is built once, on
 * first use, from all contexts flagged as drafts, and each submission shrinks it.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.FormProcessor;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.menu.PageMenu;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Extension
@Component
@RequestPage(path = "knowledge-authorize/{uuid}")
@PageDependencies(extensions = {"bootstrap", "fontawesome", "elvevik-utils", "elvevik-forms"})
@PageProcessors(extensions = {"i18n"})
@PageMenu(parent = "aiContext",
        bundle = "aiContext",
        i18n = "authorize.name",
        icon = "fa-check",
        path = "/app/ui/knowledge-authorize/{uuid}",
        withPermission = "aiContext.update",
        weight = 200)
public class KnowledgeAuthorizePage extends AuthenticatedPage
        implements FormProcessor<KnowledgeAuthorizePage.AuthorizeForm> {

    private static final String QUEUE_KEY = "aiContext.draftQueue";

    @Autowired
    private AIContextService contextService;

    private String uuid;

    @Override
    public String getUri() {
        return "knowledge-authorize";
    }

    @Override
    public Class<AuthorizeForm> getFormClass() {
        return AuthorizeForm.class;
    }

    @Override
    protected void generateAuthenticatedContent(Document document) throws IOException {
        if (uuid == null) {
            Feedback.error("aiContext", "error.missingUuid");
            return;
        }
        // Called before the lookup so that opening the page seeds the session queue before any
        // submission relies on it.
        ensureQueue();
        AIContext ctx = contextService.getObjectByUUID(uuid);
        if (ctx == null) {
            Feedback.error("aiContext", "error.contextNotFound");
            return;
        }
        document.selectFirst("input[name=uuid]").attr("value", ctx.getUuid());
        document.selectFirst("form#authorize-form")
                .attr("action", "/app/ui/knowledge-authorize/" + ctx.getUuid());
        document.selectFirst("#ctx-title").attr("jad:arg0", ctx.getName());

        // The existing-data and reasoning blocks stay hidden unless the context has that value;
        // removing the d-none class makes them visible.
        if (ctx.getData() != null) {
            document.selectFirst("#existing-data").text(ctx.getData());
            document.selectFirst("#existing-block").removeClass("d-none");
        }
        if (ctx.getUpdatedDraft() != null) {
            document.selectFirst("#updatedDraft").text(ctx.getUpdatedDraft());
        }
        if (ctx.getReasoning() != null) {
            document.selectFirst("#reasoning-raw").text(ctx.getReasoning());
            document.selectFirst("#reasoning-block").removeClass("d-none");
        }
    }

    @Override
    public boolean processForm(Document document, AuthorizeForm form) throws Exception {
        // Every path ends by throwing UriRedirect, so the boolean result is never returned and the
        // action decides where the browser goes.
        List<String> queue = ensureQueue();
        String current = form.getUuid();
        String action = form.getAction();

        if ("authorize".equals(action) || "authorizeNext".equals(action)) {
            AIContext ctx = contextService.getObjectByUUID(current);
            if (ctx == null) {
                Feedback.error("aiContext", "error.contextNotFound");
            } else {
                // The text submitted in the form becomes the data, so edits made on the page are
                // kept. Clearing the draft fields also takes the context out of queues built later
                // by the draft query.
                ctx.setData(form.getUpdatedDraft());
                ctx.setUpdatedDraft(null);
                ctx.setDraft(Boolean.FALSE);
                contextService.saveOrUpdate(ctx);
                Feedback.success("aiContext", "info.authorized");
            }
        }

        // The UUID is removed for every action, including failed lookups and unrecognised actions,
        // so the same item is not offered again in this session.
        queue.remove(current);
        saveQueue(queue);

        // With queue [a, b, c], current a and action skip, a is removed, the queue becomes [b, c]
        // and the browser goes to b. With plain authorize, or when the queue is empty, it goes to
        // the search list instead.
        boolean goNext = "authorizeNext".equals(action) || "skip".equals(action);
        if (goNext) {
            String next = nextUuid(queue);
            if (next != null) {
                throw new UriRedirect("/app/ui/knowledge-authorize/" + next);
            }
        }
        throw new UriRedirect("/app/ui/search/aiContext");
    }

    private List<String> ensureQueue() {
        HttpServletRequest request = Request.get();
        // Without a current request there is no session, so a fresh empty list is returned and
        // nothing is stored.
        if (request == null) return new java.util.ArrayList<>();
        HttpSession session = request.getSession();
        Object existing = session.getAttribute(QUEUE_KEY);
        // A list already in the session is reused as it is, and its elements are taken to be
        // strings without checking.
        if (existing instanceof List<?> list) {
            @SuppressWarnings("unchecked")
            List<String> typed = (List<String>) list;
            return typed;
        }
        List<String> drafts = contextService.streamAll(SearchField.eq("draft", true))
                .map(UUIDEntity::getUuid)
                .toList();
        // A mutable copy is stored because Stream.toList returns an unmodifiable list, and
        // processForm removes entries from the queue.
        session.setAttribute(QUEUE_KEY, new java.util.ArrayList<>(drafts));
        return (List<String>) session.getAttribute(QUEUE_KEY);
    }

    private void saveQueue(List<String> queue) {
        HttpServletRequest request = Request.get();
        if (request != null) request.getSession().setAttribute(QUEUE_KEY, queue);
    }

    // Queue order decides which item comes next: the first remaining UUID, or null when none are
    // left.
    private String nextUuid(List<String> queue) {
        return queue.isEmpty() ? null : queue.get(0);
    }

    interface AuthorizeForm {
        String getUuid();
        String getUpdatedDraft();
        String getAction();
    }
}
