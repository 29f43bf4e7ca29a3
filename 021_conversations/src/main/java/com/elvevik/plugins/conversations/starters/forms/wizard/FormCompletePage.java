/*
 * Serves the HTML page at form-complete/{uuid} that shows a form starter's completion message.
 * generateContent loads the starter from the tenant-aware database using the uuid field, then
 * writes its message into the page.
 */
package com.elvevik.plugins.conversations.starters.forms.wizard;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.conversations.starters.forms.FormStarter;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path="form-complete/{uuid}")
@PageDependencies(
        extensions={ "jquery", "bootstrap", "fontawesome", "elvevik-utils" }
)
@PageProcessors(extensions = {"i18n"})
public class FormCompletePage extends HtmlPage {

    @Autowired
    private TenantAwareObjectDatabase<ConversationStarter> starterDatabase;

    // Read by generateContent as the starter key; nothing in this class assigns it.
    String uuid;

    @Override
    public String getUri() {
        return "form-complete";
    }

    @Override
    protected void generateContent(Document document) throws IOException {

        FormStarter starter = (FormStarter) starterDatabase.get(uuid, ConversationStarter.class);
        // jsoup's html() parses the message as markup rather than text, and selectFirst returns
        // null if the template lacks a #starterContent element.
        document.selectFirst("#starterContent").html(starter.getCompletionMessage());
    }
}
