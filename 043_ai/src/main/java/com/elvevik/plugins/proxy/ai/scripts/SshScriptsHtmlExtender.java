/*
 * Adds an AI script-generator entry point to the SSH script create and update pages. isExtending
 * accepts a page only when its URI has one of those two prefixes and the "Agentic SSH Scripts"
 * feature is enabled. afterDocumentExtensions then places a link beside the script field and
 * appends to the body the Bootstrap modal that the link opens. In the modal, a form posts the
 * user's description as userPrompt to the form's action path.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;

@Extension
public class SshScriptsHtmlExtender implements HtmlPageExtender {

    @AutowiredExtension
    private FeatureEnablementService featureService;

    @Override
    public boolean isExtending(Page page, String uri) {
        // These are prefix checks, so "update/sshScripts/42" matches too. Because of &&, the
        // feature lookup runs only for matching URIs, and the flag name must equal the registered
        // feature key exactly.
        return
                (uri.startsWith("create/sshScripts") || uri.startsWith("update/sshScripts")) && featureService.isEnabled("Agentic SSH Scripts");
    }

    @Override
    public void afterDocumentExtensions(Document doc, Page htmlPage) throws IOException {

        // Climbs two levels above the #script element and appends the link to that container. If
        // the page has no #script element, selectFirst returns null and this line throws. The
        // link's data-bs-target must equal the modal id appended below.
        doc.selectFirst("#script").parent().parent().appendChild(

                        Html.a("#", "float-end form-text text-primary").attr("data-bs-toggle", "modal").attr("data-bs-target", "#scriptGeneratorModal").appendChild(
                                Html.i("fa-magic-wand-sparkles fa-solid me-1")
                        ).appendChild(
                                Html.i18n("sshScripts", "generate.text")
                        )
        );

        // The modal is appended to body rather than beside the field, so scriptGenForm does not
        // nest inside whatever holds #script. The submit button sits in the footer, and its form
        // attribute ties it to scriptGenForm by id.
        doc.selectFirst("body").append("""
                \t\t\t\t<div class="modal fade" id="scriptGeneratorModal" tabindex="-1" aria-labelledby="scriptGeneratorModalLabel" aria-hidden="true">
                  <div class="modal-dialog modal-dialog-centered modal-lg">
                    <div class="modal-content border-secondary-subtle shadow">
                
                      <div class="modal-header bg-body-secondary">
                        <h5 class="modal-title fw-bold text-body-emphasis" id="scriptGeneratorModalLabel">
                          <i class="bi bi-robot me-2"></i>Aegis Script Architect
                        </h5>
                        <button type="button" class="btn-close" data-bs-dismiss="modal" aria-label="Close"></button>
                      </div>
                
                      <div class="modal-body p-4">
                        <form id="scriptGenForm" method="POST" action="/app/api/scripts/generate">
                          <div class="mb-3">
                            <label for="userPrompt" class="form-label text-secondary small fw-bold text-uppercase">Describe your goal</label>
                            <textarea
                              class="form-control bg-body-tertiary text-body-emphasis border-secondary-subtle"
                              id="userPrompt"
                              name="userPrompt"
                              rows="5"
                              placeholder="e.g., Generate a bash script to check disk space on Linux servers and alert if usage exceeds 80%."
                              required></textarea>
                            <div class="form-text mt-2 text-secondary">
                              The AI will generate a script based on your requirements, you will then need to review and authorize the script policy before it is ready to be used against your devices.
                            </div>
                          </div>
                          <div class="modal-footer bg-body-tertiary border-top">
                        <button type="button" class="btn btn-outline-secondary px-4" data-bs-dismiss="modal">Cancel</button>
                        <button type="submit" form="scriptGenForm" class="btn btn-primary px-4 fw-bold">
                          <span class="spinner-border spinner-border-sm d-none" role="status" aria-hidden="true"></span>
                          Generate Script
                        </button>
                      </div>
                        </form>
                      </div>
                    </div>
                  </div>
                </div>
                """);

    }

}
