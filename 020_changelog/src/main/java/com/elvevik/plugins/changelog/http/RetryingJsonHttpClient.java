/*
 * Wraps another JsonHttpClient and repeats a request up to maxAttempts times, sleeping on the
 * calling thread between tries. A RemoteCallException is retried only for 429, 500, 502, 503 or
 * 504, or for a 403 whose x-ratelimit-remaining is 0. Other runtime failures are retried until the
 * last attempt. Delays come from Retry-After or x-ratelimit-reset when those parse, and otherwise
 * from exponential backoff.
 */
package com.elvevik.plugins.changelog.http;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class RetryingJsonHttpClient implements JsonHttpClient {
	private final JsonHttpClient delegate;

	private final int maxAttempts;

	private final Duration baseBackoff;

	public RetryingJsonHttpClient(JsonHttpClient delegate, int maxAttempts, Duration baseBackoff) {
		this.delegate = delegate;
		// The value is clamped so at least one attempt is made; for example, 0 or -3 becomes 1.
		this.maxAttempts = Math.max(1, maxAttempts);
		this.baseBackoff = baseBackoff;
	}

	@Override
	public JsonResponse send(JsonRequest request) {
		RuntimeException last = null;
		for (int attempt = 1; attempt <= maxAttempts; attempt++) {
			try {
				return delegate.send(request);
			} catch (RemoteCallException e) {
				last = e;
				if (!shouldRetry(e, attempt)) {
					throw e;
				}
				sleep(retryDelay(e, attempt));
			} catch (RuntimeException e) {
				last = e;
				if (attempt == maxAttempts) {
					throw e;
				}
				sleep(exponentialDelay(attempt));
			}
		}
		throw last == null ? new IllegalStateException("Retry logic ended unexpectedly") : last;
	}

	private boolean shouldRetry(RemoteCallException e, int attempt) {
		// The last attempt never retries, so its exception propagates unchanged.
		if (attempt >= maxAttempts) return false;

		int status = e.statusCode();
		if (status == 429) return true; // rate limit
		if (status == 500 || status == 502 || status == 503 || status == 504) return true; // transient
		if (status == 403 && isGitHubRateLimited(e.headers())) return true; // GitHub primary rate limit
		return false;
	}

	private Duration retryDelay(RemoteCallException e, int attempt) {
		if (e.statusCode() == 429) {
			return retryAfterOrDefault(e.headers()).orElse(exponentialDelay(attempt));
		}

		if (e.statusCode() == 403 && isGitHubRateLimited(e.headers())) {
			return githubResetDelay(e.headers()).orElse(exponentialDelay(attempt));
		}

		return exponentialDelay(attempt);
	}

	private Duration exponentialDelay(int attempt) {
		// Doubles per attempt: with a 500 ms base, attempts 1, 2 and 3 wait 500 ms, 1 s and 2 s.
		long factor = 1L << Math.max(0, attempt - 1);
		return baseBackoff.multipliedBy(factor);
	}

	private Optional<Duration> retryAfterOrDefault(Map<String, List<String>> headers) {
		return firstHeader(headers, "Retry-After")
			.flatMap(value -> {
				try {
					// Only the numeric-seconds form is parsed; any other value falls back to
					// exponential backoff.
					return Optional.of(Duration.ofSeconds(Long.parseLong(value)));
				} catch (NumberFormatException e) {
					return Optional.empty();
				}
			});
	}

	private boolean isGitHubRateLimited(Map<String, List<String>> headers) {
		return firstHeader(headers, "x-ratelimit-remaining").map(value -> "0".equals(value)).orElse(false);
	}

	private Optional<Duration> githubResetDelay(Map<String, List<String>> headers) {
		return firstHeader(headers, "x-ratelimit-reset")
			.flatMap(value -> {
				try {
					long resetTime = Long.parseLong(value);
					// The reset value is epoch seconds; the delay runs until then plus one second,
					// and a reset already past is filtered out so backoff is used.
					return Optional.of(Duration.between(Instant.now(), Instant.ofEpochSecond(resetTime)).plusSeconds(1));
				} catch (NumberFormatException e) {
					return Optional.empty();
				}
			})
			.filter(delay -> !delay.isNegative());
	}

	private Optional<String> firstHeader(Map<String, List<String>> headers, final String name) {
		// Header names are matched case-insensitively and null keys are skipped; only the first
		// value of the first matching header is used.
		return headers.entrySet().stream()
			.filter(entry -> entry.getKey() != null && entry.getKey().equalsIgnoreCase(name))
			.findFirst()
			.flatMap(entry -> entry.getValue().stream().findFirst());
	}

	private void sleep(Duration duration) {
		try {
			// Negative durations are clamped to zero because Thread.sleep rejects them; an
			// interrupt is restored and rethrown unchecked.
			Thread.sleep(Math.max(0, duration.toMillis()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted during retry backoff", e);
		}
	}
}
