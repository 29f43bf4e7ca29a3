/*
 * Renders a dashboard widget holding a POST form that sends a required question text area to
 * /app/api/dashboard/ask, followed by a send button labelled from the licensing bundle. The form
 * is built detached, filled with the input and button, then appended to the given content element.
 */
package com.elvevik.plugins.features;

import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.renderers.form.TextAreaFormInput;
import com.elvevik.plugins.dashboard.DashboardWidget;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;

@Extension
public class AskAnyQuestionDashboardWidget implements DashboardWidget {

    @Override
    public String getIcon() {
        return "fa-comment-question";
    }

    @Override
    public String getBundle() {
        return "licensing";
    }

    @Override
    public String getName() {
        return "askQuestion";
    }

    @Override
    public void renderWidget(Document doc, Element content) {

        TextAreaFormInput text = new TextAreaFormInput("question", "question", "licensing", 3);

        var form = new Element("form").attr("method", "POST").attr("action", "/app/api/dashboard/ask");

        text.renderInput(form, "", new String[0]);

        // Depends on renderInput having produced an element with id question; jsoup's selectFirst
        // returns null otherwise, and setting the attribute would then throw.
        form.selectFirst("#question").attr("required", "true");

        Element submit = Html.button("btn", "btn-primary")
                .appendChild(Html.i("fa-solid", "fa-share", "me-1"))
                .appendChild(Html.i18n("licensing", "sendNow.text"));

        form.appendChild(submit);

        content.appendChild(form);

    }

    @Override
    public Integer weight() {
        return 0;
    }

    @Override
    public boolean wantsDisplay() {
        return false;
    }
}
