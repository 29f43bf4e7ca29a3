/*
 * Records that the AI response JSON is parsed into: a response with version, date and sections,
 * each section holding named entries with a short SHA, a summary and issue keys.
 */
package com.elvevik.plugins.changelog.ai.notes;

import java.util.List;

public class ChangelogResponseModels {
    
    private ChangelogResponseModels() {}
    
    public record ChangelogResponse(
            String version,
            String date,
            List<Section> sections) {
    }

    public record Section(
            String name,
            List<Entry> entries) {
    }

    public record Entry(
            String shortSha,
            String summary,
            List<String> issueKeys) {
    }
}
