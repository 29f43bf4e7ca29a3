/*
 * Contract for checking a client's reCAPTCHA response token. The result carries the pass decision,
 * token validity, the returned risk score and a reason string.
 */
package com.elvevik.plugins.recaptcha;

public interface RecaptchaEnterpriseService {

    /**
     * Immutable value; in the shown implementation passed is true only when tokenValid is true.
     */
    class AssessmentResult {
        private final boolean passed;
        private final boolean tokenValid;
        private final double score;
        private final String reason;

        public AssessmentResult(boolean passed, boolean tokenValid, double score, String reason) {
            this.passed = passed;
            this.tokenValid = tokenValid;
            this.score = score;
            this.reason = reason;
        }

        public boolean isPassed() { return passed; }
        public boolean isTokenValid() { return tokenValid; }
        public double getScore() { return score; }
        public String getReason() { return reason; }
    }

    AssessmentResult assessToken(String token, String remoteIp, String userAgent);
}
