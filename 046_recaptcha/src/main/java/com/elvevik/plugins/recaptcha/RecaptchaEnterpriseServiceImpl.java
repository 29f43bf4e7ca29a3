/*
 * Checks a token by creating an assessment over HTTP. assessToken rejects a blank token at once,
 * reads the singleton configuration and fills in defaults. It posts token, site key, expected
 * action, IP and user agent as JSON, then reads validity, score and reasons from the reply. A
 * token passes when it is valid and its score reaches the minimum. Incomplete configuration, I/O
 * failures and interrupts surface as IllegalStateException rather than as a failed result.
 */
package com.elvevik.plugins.recaptcha;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.db.SingletonObjectDatabase;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecaptchaEnterpriseServiceImpl implements RecaptchaEnterpriseService {

    /**
     * One HTTP client and one mapper are shared by every call on this bean.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private SingletonObjectDatabase<RecaptchaEnterpriseConfiguration> configDatabase;

    @Override
    public AssessmentResult assessToken(String token, String remoteIp, String userAgent) {
        // A null or blank token is reported invalid with score 0 and reason missing-token, before
        // configuration is read.
        if (isBlank(token)) {
            return new AssessmentResult(false, false, 0.0, "missing-token");
        }

        RecaptchaEnterpriseConfiguration cfg = configDatabase.getObject(RecaptchaEnterpriseConfiguration.class);

        // Incomplete configuration throws instead of failing the token, so it propagates out of
        // doForm rather than showing a message.
        if (isBlank(cfg.getProjectId()) || isBlank(cfg.getSiteKey()) || isBlank(cfg.getApiKey())) {
            throw new IllegalStateException("reCAPTCHA Enterprise configuration is incomplete");
        }

        // A null minimum becomes 0.5 and a blank action becomes login, matching the
        // configuration's declared defaults.
        double minScore = cfg.getMinimumScore() == null ? 0.5 : cfg.getMinimumScore();
        String expectedAction = isBlank(cfg.getExpectedAction()) ? "login" : cfg.getExpectedAction();

        try {
            // Both values are URL-encoded because they go into the path and the query string.
            // Setting elvevik.recaptcha.url names another assessment service than Google's.
            String url = String.format(
                    System.getProperty("elvevik.recaptcha.url", "https://recaptchaenterprise.googleapis.com")
                    + "/v1/projects/%s/assessments?key=%s",
                    URLEncoder.encode(cfg.getProjectId(), StandardCharsets.UTF_8),
                    URLEncoder.encode(cfg.getApiKey(), StandardCharsets.UTF_8)
            );

            // Map.of rejects null values, so a null remote IP or user agent raises
            // NullPointerException here, before any request is sent.
            Map<String, Object> payload = Map.of(
                    "event", Map.of(
                            "token", token,
                            "siteKey", cfg.getSiteKey(),
                            "expectedAction", expectedAction,
                            "userIpAddress", remoteIp,
                            "userAgent", userAgent
                    )
            );

            String body = mapper.writeValueAsString(payload);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            // Every status code is parsed the same way. A body without tokenProperties.valid
            // yields tokenValid false and score 0, and a non-JSON body makes readTree throw an
            // IOException.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            JsonNode root = mapper.readTree(response.body());

            // path returns a missing node instead of null, so absent fields fall back to false,
            // 0.0 and an empty reason.
            boolean tokenValid = root.path("tokenProperties").path("valid").asBoolean(false);
            double score = root.path("riskAnalysis").path("score").asDouble(0.0);
            String reason = root.path("riskAnalysis").path("reasons").isMissingNode() ? ""
                    : joinReasons(root.path("riskAnalysis").path("reasons"));

            // With minimum 0.5, a valid token scoring 0.7 passes, a valid one scoring 0.3 fails,
            // and an invalid token fails at any score.
            boolean passed = tokenValid && score >= minScore;
            return new AssessmentResult(passed, tokenValid, score, reason);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag before wrapping, so code further up can still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("reCAPTCHA Enterprise call was interrupted", ie);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to call reCAPTCHA Enterprise", e);
        }
    }

    private boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * An array's element texts are joined with commas, so elements A and B give "A,B". Any other
     * node gives its text, or an empty string.
     */
    private String joinReasons(JsonNode reasonsNode) {
        if (!reasonsNode.isArray()) {
            return reasonsNode.asText("");
        }
        return toStream(reasonsNode).collect(Collectors.joining(","));
    }

    /**
     * Elements are copied into a list because JsonNode is iterable but offers no stream; each
     * becomes its text, or an empty string.
     */
    private Stream<String> toStream(JsonNode array) {
        List<String> list = new ArrayList<>();
        array.forEach(node -> list.add(node.asText("")));
        return list.stream();
    }
}
