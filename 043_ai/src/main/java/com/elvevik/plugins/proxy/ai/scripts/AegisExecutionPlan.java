/*
 * Immutable records mirroring the execution-plan YAML, which AegisLoader converts into and
 * ApprovePlanPage renders. @JsonProperty maps snake_case keys such as step_id and
 * allowed_primitives onto camelCase components, while unannotated components bind under their own
 * names.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record AegisExecutionPlan(
        Metadata metadata, List<Step> steps,
        @JsonProperty("security_boundaries") SecurityBoundaries securityBoundaries,
        @JsonProperty("human_summary") String humanSummary) {
    public record Metadata(String name, String description, @JsonProperty("risk_level") String riskLevel, String platform) {}

    /**
     * stepId is a primitive int, so a plan step with no step_id binds as 0 rather than null.
     */
    public record Step(@JsonProperty("step_id") int stepId, String description, String intent,
            @JsonProperty("allowed_primitives") List<String> allowedPrimitives) {}

    public record SecurityBoundaries(
            List<String> binaries,
            List<FilesystemAccess> filesystem,
            List<NetworkAccess> network) {}

    public record FilesystemAccess(
            String path,
            List<String> permissions,
            String description) {}

    public record NetworkAccess(
            String type,
            String description,
            @JsonProperty("allowed_targets") List<String> allowedTargets) {}
}
