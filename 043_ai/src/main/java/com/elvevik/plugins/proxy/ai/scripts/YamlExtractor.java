/*
 * Pulls the body of the first fenced block out of a model reply. A block tagged yaml is preferred,
 * then any fenced block, and otherwise the whole trimmed reply is used.
 */
package com.elvevik.plugins.proxy.ai.scripts;

public class YamlExtractor {

    public static String extract(String aiResponse) {
        String startTag = "```yaml";
        String endTag = "```";
        int start = aiResponse.indexOf(startTag);
        if (start == -1) {
            startTag = "```";
            start = aiResponse.indexOf(startTag);
        }

        if (start != -1) {
            // The search starts past the opening tag, so "```yaml\nk: v\n```" gives start 0 and a
            // tag length of 7, and the result is "k: v".
            int end = aiResponse.indexOf(endTag, start + startTag.length());
            if (end != -1) {
                return aiResponse.substring(start + startTag.length(), end).trim();
            }
        }
        // Fallback: no complete markdown block found, use the whole response
        return aiResponse.trim();
    }
}
