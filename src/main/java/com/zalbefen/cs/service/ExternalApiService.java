/*
 * Sends one parcel to a remote order service and waits for its outcome. triggerExternalApi reads a
 * stored token from the database, then callExternalApi loads the parcel's order number, county and
 * tax collectors with one joined query and posts them as a create-order request. On a reply that
 * mentions an expired token it logs in again and repeats itself with the new token. The
 * create-order reply goes to callGetOrderStatusApi, which polls the status endpoint with
 * exponential backoff until the status is 3. Along the triggerExternalApi path, failures are
 * logged and turned into short message strings, so the caller always gets a String back.
 */
package com.zalbefen.cs.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

@Service
public class ExternalApiService {

    /**
     * Built once from the injected builder and shared by the login, create-order and status calls.
     */
    private final WebClient webClient;
    private final JdbcTemplate jdbcTemplate;
    private static final Logger logger = LoggerFactory.getLogger(ExternalApiService.class);

    /**
     * The shared builder is built here with no base URL or defaults, so each call supplies its own
     * full URI.
     */
    public ExternalApiService(WebClient.Builder webClientBuilder, JdbcTemplate jdbcTemplate) {
        this.webClient = webClientBuilder.build();
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns the final status response body on success, or one of several plain-text messages
     * when the token is missing or any later step fails.
     */
    public String triggerExternalApi(String parcelId) {
        try {
            String token = fetchToken();

            // fetchToken returns null both when the lookup fails and when the column holds null;
            // either case stops here before any remote call.
            if (token == null || token.isEmpty()) {
                logger.error("Token not found in fast_track_cert_auth.");
                return "Token not found. Please generate a token.";
            }

            return callExternalApi(parcelId, token);

        } catch (Exception e) {
            logger.error("Error occurred during the external API process for Parcel ID: {}", parcelId, e);
            return "An error occurred. Please check the logs.";
        }
    }

    /**
     * queryForObject throws when the table has no row, and the catch turns that into null, so an
     * empty table reads the same as a missing token.
     */
    private String fetchToken() {
        try {
            // LIMIT 1 with no ORDER BY takes whichever row the database returns first when several
            // are stored.
            String tokenQuery = "SELECT token FROM fast_track_cert_auth LIMIT 1";
            return jdbcTemplate.queryForObject(tokenQuery, String.class);
        } catch (Exception e) {
            logger.error("Error fetching token from database", e);
            return null;
        }
    }

    /**
     * Logs in to the remote service and returns the token from its JSON reply, or null on any
     * failure, including a timeout or a non-success status.
     */
    private String fetchNewToken() {
        try {
            // Map.of gives an immutable map that is serialized to JSON as the login body.
            Map<String, String> authPayload = Map.of(
                "Username", "YOUR_USERNAME",
                "Password", "YOUR_PASSWORD"
            );

            // The whole chain runs synchronously: block waits at most 10 seconds, and a timeout
            // exception is caught below and turned into null.
            String newToken = webClient.post()
                .uri("https://api.vendor.example/api/Login.php")
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(authPayload)
                .retrieve()
                .bodyToMono(String.class)
                .map(response -> {
                    // Any error in here, including the two checks below, is rewrapped with the raw
                    // response text and surfaces from block as an exception.
                    try {
                        logger.debug("Response received: {}", response);

                        ObjectMapper objectMapper = new ObjectMapper();
                        JsonNode rootNode = objectMapper.readTree(response);

                        // Check the status
                        String status = rootNode.path("Status").asText();
                        // The comparison ignores case, so "success" and "SUCCESS" both pass, while
                        // a missing Status field reads as an empty string and fails.
                        if (!"Success".equalsIgnoreCase(status)) {
                            throw new RuntimeException("API returned a non-success status: " + status);
                        }

                        // Extract the token
                        String token = rootNode.path("Token").asText();
                        // path returns a missing node for an absent field, and asText gives an
                        // empty string for it, so a reply without Token fails this check.
                        if (token.isEmpty()) {
                            throw new RuntimeException("Token field is empty in response");
                        }
                        return token;
                    } catch (Exception e) {
                        throw new RuntimeException("Error parsing token from response: " + response, e);
                    }
                })
                .doOnError(e -> logger.error("Error fetching new token: {}", e.getMessage(), e))
                .block(Duration.ofSeconds(10)); // Timeout for reactive chain

            if (newToken != null) {
                logger.info("Fetched new token.");
            } else {
                logger.warn("Fetched token is null.");
            }

            return newToken;

        } catch (Exception e) {
            logger.error("Error occurred during token generation", e);
            // Returning null makes callExternalApi abort with its failed-token message instead of
            // retrying.
            return null; // Fail gracefully
        }
    }

    /**
     * Recurses when the reply mentions an expired token; each pass builds its payload again from
     * the database and uses the token it was handed.
     */
    private String callExternalApi(String parcelId, String token) {
        try {
            // Fetch parcel details
            String parcelDetailsQuery = """
                    SELECT
                        o.file_number AS order_no,
                        p.county_id,
                        c.county_name,
                        p.cad_property_id AS apn,
                        GROUP_CONCAT(DISTINCT tc.extractor_name) AS tax_collectors
                    FROM parcels p
                    LEFT JOIN orders o ON p.order_id = o.id
                    LEFT JOIN counties c ON c.id = p.county_id
                    LEFT JOIN tax_collectors tc ON tc.county_id = p.county_id AND tc.extractor_name IS NOT NULL
                    WHERE p.id = ?
                    GROUP BY o.file_number, c.county_name, p.county_id, p.cad_property_id
                """;

            // queryForMap throws when the parcel id matches no row, and that exception lands in
            // the catch below as the general failure message.
            Map<String, Object> result = jdbcTemplate.queryForMap(parcelDetailsQuery, parcelId);
            // GROUP BY folds all tax collector rows into one result row, so one parcel gives
            // exactly one map here.
            if (result == null || result.isEmpty()) {
                logger.error("No parcel details found for Parcel ID: {}", parcelId);
                return "Parcel details not found.";
            }

            // Map.of rejects null values, so a parcel with no order, county or APN throws here and
            // ends in the catch. tax_collectors arrives as one comma-joined GROUP_CONCAT string
            // and is split back into a list; a county with no collectors gives null, sent as [].
            Map<String, Object> requestBody = Map.of(
                    "Token", token,
                    "state", "TX",
                    "countyname", result.get("county_name"),
                    "tax_collectors", result.get("tax_collectors") == null ? List.of()
                            : List.of(((String) result.get("tax_collectors")).split(",")),
                    "county", result.get("county_id"),
                    "order_no", result.get("order_no"),
                    "APN", result.get("apn"),
                    "property_address", "100 Example Rd" // Replace with actual address if needed
            );

            // Log the payload without the token
            Map<String, Object> loggedPayload = new HashMap<>(requestBody);
            // Only the logged copy is masked; the request itself still carries the real token.
            loggedPayload.put("Token", "***");
            logger.info("Constructed Payload for Parcel ID {}: {}", parcelId, loggedPayload);

            // block has no timeout here, so the thread waits as long as the HTTP client allows; a
            // non-2xx status makes retrieve raise an error that ends in the catch.
            String response = webClient.post()
                    .uri("https://api.vendor.example/api/CreateOrder.php")
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(requestBody)
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            // An empty reply body gives null here, and the contains check then throws into the
            // catch.
            logger.info("External API call response for Parcel ID {}: {}", parcelId, response);

            // Expiry is detected by a plain substring match on the raw body, not by parsing its
            // JSON.
            if (response.contains("Token expired")) {
                logger.warn("Token expired. Attempting to fetch a new token and retry the API call.");

                String newToken = fetchNewToken();

                if (newToken != null) {
                    // The new token is passed down, so the status polling after a successful retry
                    // uses it as well.
                    return callExternalApi(parcelId, newToken); // Recursive call with the new token
                } else {
                    logger.error("Failed to fetch a new token. Cannot proceed with the API call.");
                    return "Failed to fetch new token. API call aborted.";
                }
            }

            // Call the GetOrderStatus API with retry logic
            return callGetOrderStatusApi(response, token);

        } catch (Exception e) {
            logger.error("Error during external API call for Parcel ID: {}", parcelId, e);
            return "API call failed. Please check the logs.";
        }
    }

    /**
     * Takes the raw create-order reply and reads OrderId from it on every attempt; returns the
     * status reply once OrderStatus is 3, otherwise throws after the last attempt, and
     * callExternalApi turns that into a failure string.
     */
    public String callGetOrderStatusApi(String response, String token) {
        RetryTemplate retryTemplate = new RetryTemplate();

        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        // Twelve attempts in total, counting the first call, not twelve retries after it.
        retryPolicy.setMaxAttempts(12); // Max 12 attempts
        retryTemplate.setRetryPolicy(retryPolicy);

        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        // Waits between attempts start at 7 seconds and double each time, giving 7, 14 and then 28
        // seconds for the first three gaps.
        backOffPolicy.setInitialInterval(7000);  // Start retry after 7 seconds
        backOffPolicy.setMultiplier(2.0);  // Exponentially increase the time between retries
        retryTemplate.setBackOffPolicy(backOffPolicy);

        // A fresh template and policy are created per call, so attempt counts are never shared
        // between parcels.
        return retryTemplate.execute(new RetryCallback<String, RuntimeException>() {
            @Override
            public String doWithRetry(RetryContext context) throws RuntimeException {
                // getRetryCount is zero on the first pass, so the log reads 1 of 12, then 2 of 12,
                // and so on.
                logger.info("Attempt {} of {} to call GetOrderStatus API.", context.getRetryCount() + 1, retryPolicy.getMaxAttempts());

                try {
                    // Extract OrderId from the CreateOrder API response
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode responseNode = objectMapper.readTree(response);
                    // A reply that is not valid JSON makes readTree throw, and a reply without
                    // OrderId gives an empty string; both cases are retried like a pending status.
                    String orderId = responseNode.path("OrderId").asText();

                    if (orderId.isEmpty()) {
                        logger.error("OrderId not found in CreateOrder response.");
                        throw new RuntimeException("OrderId not found. Cannot fetch order status.");
                    }

                    // Call the GetOrderStatus API
                    Map<String, String> requestBody = Map.of(
                            "Token", token,
                            "OrderId", orderId
                    );

                    // Uses the same token as the create-order call; an expired token here is not
                    // refreshed and just counts as a failed attempt.
                    String getOrderStatusResponse = webClient.post()
                            .uri("https://api.vendor.example/api/GetOrderStatus.php")
                            .contentType(MediaType.APPLICATION_JSON)
                            .bodyValue(requestBody)
                            .retrieve()
                            .bodyToMono(String.class)
                            .block();

                    logger.info("GetOrderStatus API response: {}", getOrderStatusResponse);

                    // Parse the response to check the OrderStatus
                    JsonNode statusNode = objectMapper.readTree(getOrderStatusResponse);
                    // asText turns a numeric status into text, so both 3 and "3" in the JSON match
                    // the checks below.
                    String orderStatus = statusNode.path("OrderStatus").asText();

                    // Throwing is how a pending order asks the retry template for another attempt
                    // after the backoff wait.
                    if ("1".equals(orderStatus)) {
                        logger.info("OrderStatus is '1' (pending), retrying...");
                        throw new RuntimeException("OrderStatus is pending, retrying...");
                    } else if ("3".equals(orderStatus)) {
                        logger.info("OrderStatus is '3' (success), returning the result.");
                        // Only status 3 leaves the loop with a value; every other value, or a
                        // missing field, is retried until the attempts run out.
                        return getOrderStatusResponse;
                    } else {
                        logger.warn("Unexpected OrderStatus: {}. Retrying...", orderStatus);
                        throw new RuntimeException("Unexpected OrderStatus: " + orderStatus);
                    }

                } catch (Exception e) {
                    // Every exception from this attempt, the deliberate pending one included, is
                    // logged and replaced by the same generic RuntimeException, which the default
                    // retry policy treats as retryable.
                    logger.error("Error during GetOrderStatus API call, retrying...", e);
                    throw new RuntimeException("Error fetching order status. Please check the logs.");
                }
            }
        });
    }
}
