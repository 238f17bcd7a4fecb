package com.zalbefen.cs.utility;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

import reactor.util.retry.Retry;

public class RetryHelper {

    private static final Logger logger = LoggerFactory.getLogger(RetryHelper.class);

    /**
     * maxAttempts counts the first call, so there are up to 11 retries. The default policy retries
     * any exception. Delays double from 7 s and are capped by the policy's default 30 s maximum:
     * 7, 14, 28, then 30 each time, about 289 s of waiting in the worst case.
     */
    public static <T> T executeWithRetry(RetryCallback<T, RuntimeException> retryCallback) {
        RetryTemplate retryTemplate = new RetryTemplate();

        // Configure the retry policy for maximum attempts
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(12); // Retry up to 12 times
        retryTemplate.setRetryPolicy(retryPolicy);

        // Configure the backoff policy for exponential backoff
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        backOffPolicy.setInitialInterval(7000); // Initial delay of 7 seconds
        backOffPolicy.setMultiplier(2.0); // Double the interval after each attempt
        retryTemplate.setBackOffPolicy(backOffPolicy);

        return retryTemplate.execute(retryCallback);
    }
    
    /**
     * Adaptive retry with exponential backoff and failure logging.
     *
     * @param maxAttempts    Maximum number of retry attempts.
     * @param initialBackoff Initial backoff duration.
     * @param maxBackoff     Maximum backoff duration.
     * @return Configured Retry instance.
     */
    public static Retry adaptiveRetry0(int maxAttempts, Duration initialBackoff, Duration maxBackoff) {
        // Rejects settings where the first delay would exceed the cap.
        if (initialBackoff.compareTo(maxBackoff) > 0) {
            throw new IllegalArgumentException("Initial backoff must be less than or equal to max backoff");
        }
        // Reactor counts retries, not attempts, so maxAttempts 15 allows 16 subscriptions. Delays
        // double from initialBackoff up to maxBackoff, with Reactor's default jitter. After the
        // last retry, a retry-exhausted error carrying the final failure is emitted.
        return Retry.backoff(maxAttempts, initialBackoff)
                .maxBackoff(maxBackoff)
                .doBeforeRetry(retrySignal -> logger.warn("Retrying due to: {}", retrySignal.failure()));
    }
    
    /**
     * Same policy as adaptiveRetry0, but the log shows a 1-based attempt number and only the
     * failure message.
     */
    public static Retry adaptiveRetry(int maxAttempts, Duration initialBackoff, Duration maxBackoff) {
        if (initialBackoff.compareTo(maxBackoff) > 0) {
            throw new IllegalArgumentException("Initial backoff must be less than or equal to max backoff");
        }
        return Retry.backoff(maxAttempts, initialBackoff)
                .maxBackoff(maxBackoff)
                .doBeforeRetry(retrySignal -> {
                    // totalRetries is 0 before the first retry, so the first log line reads #1.
                    int attempt = (int) retrySignal.totalRetries() + 1;
                    logger.warn("Retry attempt #{} due to: {}", attempt, retrySignal.failure().getMessage());
                });
    }

}
