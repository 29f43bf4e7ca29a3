/*
 * Records that the generator's ObjectMapper reads the AI reply into. Their component names match
 * the property names in RESPONSE_SCHEMA. Any component may be null after parsing, which is why the
 * validator and renderer null-check the lists.
 */
package com.elvevik.plugins.changelog.ai.release;

import java.util.List;

public class ReleaseResponseModels {

    private ReleaseResponseModels() {
    }

    public record ReleaseNotesResponse(
            String version,
            String date,
            String summary,
            List<Section> sections
    ) {
    }

    public record Section(
            String name,
            List<Entry> entries
    ) {
    }

    public record Entry(
            String title,
            String description,
            List<String> relatedCommits,
            List<String> issueKeys
    ) {
    }
}
