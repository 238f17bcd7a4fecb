/*
 * Wraps one WebClient for JSON POST requests, with a 30-second response timeout and a limit of 16
 * × 1024 × 1024 = 16,777,216 bytes on buffered response bodies. post blocks the calling thread
 * until the body arrives as a String. postReactive returns a lazy Mono instead. Both log failures
 * together with the URL.
 */
package com.zalbefen.cs.utility;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

@Component
public class WebClientHelper {
    private static final Logger logger = LoggerFactory.getLogger(WebClientHelper.class);

    private final WebClient webClient;

    public WebClientHelper(WebClient.Builder webClientBuilder) {
        this.webClient = webClientBuilder
                .clientConnector(new ReactorClientHttpConnector(HttpClient.create().responseTimeout(Duration.ofSeconds(30))))
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(16 * 1024 * 1024))
                .build();
    }

    /**
     * retrieve turns 4xx and 5xx replies into WebClientResponseException, which is logged with its
     * status and body and rethrown unchanged. Any other failure is wrapped in a RuntimeException.
     * An empty body makes block return null.
     */
    public String post(String url, Object payload) {
        try {
            return webClient.post()
                    .uri(url)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(payload)
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();
        } catch (WebClientResponseException e) {
            logger.error("HTTP error during POST request to {}: Status code: {}, Body: {}", url, e.getRawStatusCode(), e.getResponseBodyAsString(), e);
            throw e;
        } catch (Exception e) {
            logger.error("Error during POST request to {}", url, e);
            throw new RuntimeException("Error during POST request", e);
        }
    }

    /**
     * Nothing is sent until the Mono is subscribed, and each subscription sends a new request,
     * which lets retryWhen in callers resend it. An HTTP status error matches both doOnError
     * handlers, so it is logged twice, and it passes through unchanged.
     */
    public Mono<String> postReactive(String url, Object payload) {
        return webClient.post()
                .uri(url)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(payload)
                .retrieve()
                .bodyToMono(String.class)
                .doOnError(WebClientResponseException.class, e ->
                        logger.error("HTTP error during POST request to {}: Status code: {}, Body: {}", url, e.getRawStatusCode(), e.getResponseBodyAsString(), e)
                )
                .doOnError(e ->
                        logger.error("Error during POST request to {}", url, e)
                );  // Don't wrap the exception here
    }

}
