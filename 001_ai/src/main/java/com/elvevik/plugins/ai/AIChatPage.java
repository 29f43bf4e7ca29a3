/*
 * Renders the authenticated chat page at ai-chat/{uuid}. It writes the session id and the
 * configured model name onto the body as data attributes for the page's script. When the markup
 * has a #model-name element, it also puts the model name in that element.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.db.SystemSingletonObjectDatabase;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Extension
@Component
@RequestPage(path = "ai-chat/{uuid}")
@PageDependencies(extensions = { "bootstrap", "jquery", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" })
public class AIChatPage extends AuthenticatedPage {

    @Autowired
    private SystemSingletonObjectDatabase<AiConfiguration> configDatabase;

    private String uuid;

    @Override
    public String getUri() {
        return "ai-chat";
    }

    @Override
    protected void generateAuthenticatedContent(Document document) throws IOException {

        // If the uri contains a uuid, set data-session-id for the page to use to
        // restore a known chat session.
        if (uuid != null) {
            document.selectFirst("body").attr("data-session-id", uuid);
        }

        // With no configuration or no model name, data-model is not set and #model-name keeps its
        // markup text.
        AiConfiguration config = configDatabase.getObject(AiConfiguration.class);
        if (config != null) {
            String modelName = config.getModelName();
            if (modelName != null) {
                document.selectFirst("body").attr("data-model", modelName);
                if (document.selectFirst("#model-name") != null) {
                    document.selectFirst("#model-name").text(modelName);
                }
            }
        }
    }
}
