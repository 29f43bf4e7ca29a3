/*
 * Renders a script's execution plan for review in a modal page and records the reviewer's
 * approval. generateAuthenticatedContent reads the stashed SshScript and parses its plan YAML with
 * AegisLoader. It fills template elements by id and writes a SHA-256 hex digest of the script text
 * into the approvalCheck field. processPost recomputes that digest from the stash. Only if the
 * posted approvedHash equals it does it store the digest as executionHash and save the script.
 * Both outcomes end by throwing UriRedirect: to the search list on approval, back to the script's
 * update page otherwise.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The generated markup below relies on Bootstrap classes such as card, badge and bg-*-subtle,
 * which is why bootstrap is among the page dependencies.
 */
@Component
@RequestPage(path = "approve-execution-plan")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "help", "i18n" })
@ModalPage
public class ApprovePlanPage extends AuthenticatedPage {

    // Only processPost writes through this, and only after the digests match.
    @Autowired
    private TenantAwareObjectDatabase<SshScript> scriptDatabase;

    // The SshScript is read from here with peekStash under SshScript.RESOURCE_KEY in
    // beforeProcess, in generateAuthenticatedContent and in processPost.
    @Autowired
    private ObjectService objectService;

    // Set in beforeProcess; the other two methods read the stash again into local variables
    // instead of using this field.
    private SshScript script;
    
	@Override
	public String getUri() {
		return "approve-execution-plan";
	}
    

    @Override
    protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException {
        super.beforeProcess(uri, request, response);
		script = objectService.peekStash(SshScript.RESOURCE_KEY, SshScript.class);
    }

    @Override
    protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {

        super.generateAuthenticatedContent(document);

        // Any exception below, from a null stashed script to YAML that loadPlan rejects, reaches
        // the catch at the end. The page is then returned with only the elements filled before it.
        try {
            var script = objectService.peekStash(SshScript.RESOURCE_KEY, SshScript.class);
            var loader = new AegisLoader();
            // loadPlan parses with SnakeYAML's SafeConstructor under alias and nesting limits,
            // then maps the tree onto the plan records.
            var plan = loader.loadPlan(script.getExecutionPlan());
            // The form posts this hash back so approval is bound to the script content shown
            var newHash = DigestUtils.sha256Hex(script.getScript());
            // The digest covers only the script text. Editing the plan alone leaves it unchanged,
            // while changing one character of the script yields a different 64-character hex
            // value.
            var approvalCheck = document.getElementById("approvalCheck");
            if(Objects.nonNull(approvalCheck)) {
                approvalCheck.attr("value", newHash);
            }
            // An empty YAML document loads as null and stops here, but the approval digest has
            // already been written.
            if(Objects.isNull(plan)) {
                return;
            }

            var cancel = document.getElementById("cancelUrl");
            // Cancel goes back to the update page for this script, for example
            // /app/ui/update/sshScripts/ followed by its uuid.
            cancel.attr("href", String.format("/app/ui/update/%s/%s", SshScript.RESOURCE_KEY, script.getUuid()));

            var metadata = plan.metadata();
            if(Objects.nonNull(metadata)) {
                // Metadata is written with text(), not HTML, and a missing value becomes an empty
                // string.
                var nameEl = document.getElementById("metadata-name");
                if(Objects.nonNull(nameEl)) nameEl.text(emptyIfNull(metadata.name()));

                var platformEl = document.getElementById("metadata-platform");
                if(Objects.nonNull(platformEl)) platformEl.text(emptyIfNull(metadata.platform()));

                var descEl = document.getElementById("metadata-description");
                if(Objects.nonNull(descEl)) descEl.text(emptyIfNull(metadata.description()));
                
                var riskEl = document.getElementById("metadata-riskLevel");
                if(Objects.nonNull(riskEl)) {
                    var riskLevel = metadata.riskLevel();
                    // The level is upper-cased before matching. low gives info, Medium gives
                    // warning, any other value such as high gives danger, and a missing level
                    // gives secondary.
                    var riskClass = Objects.isNull(riskLevel) ? "secondary" : getRiskClassName(riskLevel.toUpperCase());
                    // %1$s reuses the single argument three times; with info the list includes
                    // bg-info-subtle, text-info-emphasis and border-info, replacing the template's
                    // classes.
                    var className = String.format("badge rounded-pill px-3 py-2 border text-uppercase fw-bolder bg-%1$s-subtle text-%1$s-emphasis border-%1$s", riskClass);
                    riskEl.attr("class", className);
                    riskEl.text(emptyIfNull(riskLevel));
                }
            }

            var summaryEl = document.getElementById("human-summary-text");
            if(Objects.nonNull(summaryEl)) summaryEl.text(emptyIfNull(plan.humanSummary()));

            var stepsContainer = document.getElementById("steps");
            if(Objects.nonNull(stepsContainer)) {
                // Template children are cleared, so a null steps list leaves an empty container.
                stepsContainer.empty();
                if(Objects.nonNull(plan.steps())) {
                    for(var step : plan.steps()) {
                        var stepCard = stepsContainer.appendElement("div").addClass("card mb-3 bg-body-tertiary border-0 border-start border-3 border-secondary shadow-sm");
                        var stepCardBody = stepCard.appendElement("div").addClass("card-body");
                        var stepHeader = stepCardBody.appendElement("div").addClass("d-flex justify-content-between align-items-center mb-2");
                        // For example, step_id 2 with description Backup renders as Step 2:
                        // Backup.
                        stepHeader.appendElement("span").addClass("fw-bold text-body-emphasis").text(String.format("Step %d: %s", step.stepId(), emptyIfNull(step.description())));
                        var stepIntent = stepCardBody.appendElement("p").addClass("small text-secondary mb-3");
                        stepIntent.appendElement("strong").text("Intent:");
                        stepIntent.appendText(" " + emptyIfNull(step.intent()));
                        // The dark box appears only when at least one primitive is listed, one
                        // monospace line per primitive.
                        if(Objects.nonNull(step.allowedPrimitives()) && !step.allowedPrimitives().isEmpty()) {
                            var primitivesContainer = stepCardBody.appendElement("div").addClass("bg-dark p-2 rounded");
                            for(var pirm : step.allowedPrimitives()) {
                                primitivesContainer.appendElement("div").addClass("font-monospace text-info small primitive-line").text(pirm);
                            }
                        }
                    }
                }
            }

            var securityBoundaries = plan.securityBoundaries();
            if(Objects.nonNull(securityBoundaries)) {
                var binariesEl = document.getElementById("securityBoundaries-binaries");
                if(Objects.nonNull(binariesEl)) {
                    binariesEl.empty();
                    if(Objects.nonNull(securityBoundaries.binaries())) {
                        for(var b : securityBoundaries.binaries()) {
                            binariesEl.appendElement("span").addClass("badge font-monospace border bg-body-secondary text-body-emphasis").text(b);
                        }      
                    }
                }

                var fsEl = document.getElementById("securityBoundaries-filesystem");
                if(Objects.nonNull(fsEl)) {
                    fsEl.empty();
                    if(Objects.nonNull(securityBoundaries.filesystem())) {
                        for(var fs : securityBoundaries.filesystem()) {
                            var fsRow = fsEl.appendElement("tr");
                            fsRow.appendElement("td").addClass("font-monospace").text(fs.path());
                            var permContainer = fsRow.appendElement("td");
                            if(Objects.nonNull(fs.permissions()) && !fs.permissions().isEmpty()) {
                                for(var perm : fs.permissions()) {
                                    permContainer.appendElement("span").addClass("badge bg-success-subtle text-success me-1").text(perm);
                                }
                            } else {
                                permContainer.text("-");
                            }
                            fsRow.appendElement("td").addClass("text-secondary").text(fs.description());
                        }
                    }
                    // The table is dropped when no rows were added, which covers both a null and
                    // an empty filesystem list.
                    if(fsEl.childrenSize() == 0) {
                        fsEl.remove();
                    }
                }

                var netEl = document.getElementById("securityBoundaries-network");
                if(Objects.nonNull(netEl)) {
                    // Unlike the filesystem table, this element is cleared only when entries
                    // exist. With none, its template children stay, and it is removed only if it
                    // had no children to begin with.
                    if(Objects.nonNull(securityBoundaries.network()) && !securityBoundaries.network().isEmpty()) {
                        netEl.empty();
                        for(var net : securityBoundaries.network()) {
                            var netContainer = netEl.appendElement("div").addClass("p-2 border rounded bg-body-secondary small mb-2");
                            var netContainerHeader = netContainer.appendElement("div").addClass("d-flex justify-content-between align-items-center");
                            netContainerHeader.appendElement("span").addClass("text-body-secondary").text(emptyIfNull(net.description()));
                            netContainerHeader.appendElement("span").addClass("badge bg-secondary text-uppercase").text(emptyIfNull(net.type()));
                            if(Objects.nonNull(net.allowedTargets()) && !net.allowedTargets().isEmpty()) {
                                var targetsEl = netContainer.appendElement("div").addClass("mt-2 d-flex flex-wrap gap-2");
                                for(var target : net.allowedTargets()) {
                                    targetsEl.appendElement("span").addClass("badge font-monospace bg-body text-body").text(target);
                                }
                            }
                        }
                    }
                    if(netEl.childrenSize() == 0) {
                        netEl.remove();
                    }
                }
            }

        } catch (Exception e) {
            // The stack trace goes to standard error; the user gets no feedback message from this
            // path.
            e.printStackTrace();
        }
    }

    private String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    // Expects an upper-cased level and matches it exactly, so only LOW and MEDIUM avoid danger.
    private Object getRiskClassName(String maxRiskLevel) {
        return switch (maxRiskLevel) {
            case "LOW" -> "info";
            case "MEDIUM" -> "warning";
            default -> "danger";
        };
    }

    @Override
    protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {

        // approvedHash carries the digest that rendering put into approvalCheck.
        var approvedHash = request.getParameter("approvedHash");
        var script = objectService.peekStash(SshScript.RESOURCE_KEY, SshScript.class);
        // The digest is recomputed from the script as stashed now. If the text changed after the
        // page was shown, even by one line, the two differ and approval is refused.
        var newHash = DigestUtils.sha256Hex(script.getScript());
        if(approvedHash.equals(newHash)) {
            script.setExecutionHash(newHash);
            scriptDatabase.saveOrUpdate(script);
            Feedback.success(SshScript.RESOURCE_KEY, "script.approved", script.getName());
            // Throwing UriRedirect ends the post, so nothing after the save runs.
            throw new UriRedirect("/app/ui/search/" + SshScript.RESOURCE_KEY);
        } else {
            Feedback.error(SshScript.RESOURCE_KEY, "script.notApproved", script.getName());
            throw new UriRedirect("/app/ui/update/"+SshScript.RESOURCE_KEY+"/" + script.getUuid());
        }
    }
}
