/*
 * Runs as a scheduled tenant task that turns the GitRelease it carries into markdown notes, stores
 * them as an artifact and records progress on the persisted release. Execution marks the release
 * RUNNING, then picks the orchestrator by notes type and saves the text as a text/markdown
 * artifact. It then marks the release COMPLETED with the artifact's UUID, and any exception
 * instead marks it FAILED and is rethrown. Status changes go through markStatus, which reloads the
 * release by UUID rather than saving the carried object.
 */
package com.elvevik.plugins.changelog.task;

import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.plugins.changelog.ai.notes.ChangelogNotestOrchestrator;
import com.elvevik.plugins.changelog.ai.release.ReleaseNotesOrchestrator;
import com.elvevik.plugins.changelog.entity.ArtifactData;
import com.elvevik.plugins.changelog.entity.GitRelease;
import com.elvevik.plugins.changelog.entity.ReleaseNoteType;
import com.elvevik.plugins.changelog.entity.ReleaseStatus;
import com.elvevik.plugins.changelog.service.ArtifactService;
import com.elvevik.plugins.changelog.service.GitReleaseService;
import com.sshtools.gardensched.Affinity;
import com.sshtools.gardensched.TaskConfig;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * GenerateBetweenTagsTask is a tenant task that generates release notes or a
 * changelog for a git release between two tags, stores the result as a
 * markdown artifact and updates the release status accordingly.
 */
@TaskConfig(key = "generateBetweenTags", affinity = Affinity.ANY, bundle = "changelog")
@TenantTaskConfig(allowRunNow = true)
public class GenerateBetweenTagsTask implements TenantTask {

    private static final long serialVersionUID = 1960477055807456862L;
    private static final Logger log = LoggerFactory.getLogger(GenerateBetweenTagsTask.class);

    /**
     * Must be set through setGitRelease before execute runs, because the task reads its UUID, tags
     * and notes type from it.
     */
    private GitRelease gitRelease;

    /**
     * Collaborators are injected by Spring into the task instance rather than carried with
     * gitRelease.
     */
    @Autowired
    private GitReleaseService releaseService;

    @Autowired
    private ArtifactService artifactService;

    @Autowired
    private ReleaseNotesOrchestrator releaseNotesOrchestrator;
    
    @Autowired
    private ChangelogNotestOrchestrator changelogNotestOrchestrator;

    @Override
    public void execute() throws Exception {
        var jobId = gitRelease.getUuid();
        var repository = gitRelease.getRepository();
        var baseTag = gitRelease.getBaseTag();
        var targetTag = gitRelease.getTargetTag();
        var releaseNoteType = gitRelease.getNotesType();
        log.info("GenerateBetweenTagsTask starting (jobId={}) — repository={} baseTag={} targetTag={} releaseNoteType={}",
                jobId, repository, baseTag, targetTag, releaseNoteType);

        try {
            markRunning();
            // Generate actual notes via orchestrator
            byte[] bytes = null;
            var notesType = gitRelease.getNotesType();
            // Any notes type other than RELEASE_NOTES, null included, takes the changelog branch.
            if (notesType == ReleaseNoteType.RELEASE_NOTES) {
                var notes = releaseNotesOrchestrator.generate(gitRelease);
                // An empty Optional makes orElseThrow throw NoSuchElementException, which the
                // catch below turns into a FAILED status.
                bytes = notes.orElseThrow().getBytes(StandardCharsets.UTF_8);
            } else {
                var changelog = changelogNotestOrchestrator.generate(gitRelease);
                bytes = changelog.orElseThrow().getBytes(StandardCharsets.UTF_8);
            }
            // For a RELEASE_NOTES job with UUID abc the artifact is named release_notes-abc.md.
            var namePart = gitRelease.getNotesType().name().toLowerCase();
            var artifact = artifactService.createFromBytes(bytes, "%s-%s.md".formatted(namePart, jobId), "text/markdown");
            markComplete(artifact);
            log.info("GenerateBetweenTagsTask completed successfully (jobId={})", jobId);
        } catch (Exception e) {
            log.error("GenerateBetweenTagsTask failed (jobId={}): {}", jobId, e.getMessage(), e);
            markFailed();
            // Rethrowing after marking FAILED lets the scheduler see the failure as well.
            throw e;
        }
    }

    public GitRelease getGitRelease() {
        return gitRelease;
    }

    public void setGitRelease(GitRelease gitRelease) {
        this.gitRelease = gitRelease;
    }
    
    private void markFailed() {
        markStatus(ReleaseStatus.FAILED);
    }

    private void markComplete(ArtifactData  artifact) {
        markStatus(ReleaseStatus.COMPLETED, artifact);
    }

    private void markRunning() {
        markStatus(ReleaseStatus.RUNNING);
    }

    private void markStatus(ReleaseStatus status) {
        markStatus(status, null);
    }

    /**
     * Loads the current record by UUID and writes only the status and, when an artifact is given,
     * its reference; if no record exists the change is dropped without error.
     */
    private void markStatus(ReleaseStatus status, ArtifactData artifact) {
        var uuid = gitRelease.getUuid();
        var r = releaseService.getObjectByUUID(uuid);
        if(r!=null) {
            r.setStatus(status);
            if(artifact!=null) {
                r.setArtifactReference(artifact.getUuid());
            }
            // Persist
            releaseService.saveOrUpdate(r);
        }
    }
}
