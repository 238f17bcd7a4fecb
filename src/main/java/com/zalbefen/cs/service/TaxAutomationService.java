/*
 * Runs one tax lookup for a parcel against an external tax vendor and stores the result.
 * initiateAutomation reads the saved token, builds a request from the parcel's database row and
 * posts it; a reply saying "Token expired" causes one login and one resend. The order id from the
 * reply is then polled through getOrderStatusPartner and processOrderStatus until the order is
 * complete. processTaxes then writes the first returned tax record through a stored procedure. The
 * blocking JDBC and HTTP calls run only when the returned Mono is subscribed.
 */
package com.zalbefen.cs.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalbefen.cs.utility.JsonHelper;
import com.zalbefen.cs.utility.RetryHelper;
import com.zalbefen.cs.utility.TokenManager;
import com.zalbefen.cs.utility.WebClientHelper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class TaxAutomationService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private TokenManager tokenManager;

    @Autowired
    private WebClientHelper webClientHelper;

    @Value("${TaxVendorUrl}")
    private String TaxVendorUrl;

    private final WebClient webClient;

    @Autowired
    private ObjectMapper objectMapper;

    private static final Logger logger = LoggerFactory.getLogger(TaxAutomationService.class);

    @Autowired
    public TaxAutomationService(TokenManager tokenManager, WebClient.Builder webClientBuilder, ObjectMapper objectMapper) {
        this.webClient = webClientBuilder.build();
        this.objectMapper = objectMapper;
    }

    /**
     * Returns the integer at the top-level "parcelId" key, or 0 when it is missing or not numeric:
     * {"parcelId":"42"} gives 42 and {} gives 0. Only malformed JSON throws, and the thrown
     * exception carries no cause, so the parse error appears only in the log.
     */
    public int GetParcelIdFromInputAuto(String parcelJson) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(parcelJson);
            return jsonNode.path("parcelId").asInt();
        } catch (Exception e) {
            logger.error("Error while extracting parcelId from JSON: {}", parcelJson, e);
            throw new RuntimeException("Invalid Parcel JSON format.");
        }
    }

    /**
     * Every failure in the chain, including polling that runs out of retries, is logged and then
     * replaced by a fixed message string. Callers always get a successful Mono and must compare
     * its text with "Tax update successful" to tell the two apart.
     */
    public Mono<String> initiateAutomation(int parcelId) {
        return Mono.fromCallable(() -> {
            logger.info("Initiating Automation");
            String token = tokenManager.fetchToken();
            logger.info("Token fetched: {}", token != null);

            String apiResponse = submitAutomationApi(buildPayload(parcelId, token));

            // This is a plain substring match on the raw body. The resend happens once, and its
            // response replaces the first one whatever it says.
            if (apiResponse.contains("Token expired")) {
                logger.warn("Token expired. Attempting to fetch a new token and retry the API call.");
                // fetchNewToken also saves the new token in the database. It returns null if the
                // login fails, and the resend then goes out with a null token.
                String newToken = tokenManager.fetchNewToken();

                apiResponse = submitAutomationApi(buildPayload(parcelId, newToken));
                 logger.info("AUTOMATION INITIATED SUCCESSFULLY FOR PARCELID: {}", parcelId);
            }

            return apiResponse;  // Return the raw API response
        })
                .flatMap(apiResponse -> {
                    // Fetch DB token and use it in the getOrderStatusPartner method
                    String dbToken = tokenManager.fetchToken();
                    logger.info("DB Token fetched: {}", dbToken != null);
                    return getOrderStatusPartner(apiResponse, dbToken);  // Use DB token for GetOrderStatus
                })
                .flatMap(taxesJson -> processTaxes(taxesJson, parcelId))  // Process taxes after getOrderStatusPartner
                .doOnError(e -> logger.error("Error occurred during initiateAutomation for Parcel ID: {}", parcelId, e))
                .onErrorReturn("An Error occurred during initiateAutomation in the TaxAutomationService. Please check the logs.");
    }

    private Map<String, Object> buildPayload(int parcelId, String token) {
        try {
            // The query gives one row per parcel. GROUP_CONCAT joins the distinct non-null
            // extractor names for the parcel's county with commas. The LEFT JOINs keep the row
            // even when the order, county or collectors are absent, so an empty result means no
            // parcel has this id.
            String parcelInfoQuery = "SELECT o.file_number AS order_no, p.county_id, c.county_name, "
                    + "p.cad_property_id AS apn, "
                    + "GROUP_CONCAT(DISTINCT tc.extractor_name) AS tax_collectors "
                    + "FROM parcels p "
                    + "LEFT JOIN orders o ON p.order_id = o.id "
                    + "LEFT JOIN counties c ON c.id = p.county_id "
                    + "LEFT JOIN tax_collectors tc ON tc.county_id = p.county_id "
                    + "AND tc.extractor_name IS NOT NULL "
                    + "WHERE p.id = ? "
                    + "GROUP BY o.file_number, c.county_name, p.county_id, p.cad_property_id";

            logger.info("Executing ParcelInfoQuery: {}", parcelInfoQuery);
            List<Map<String, Object>> results = jdbcTemplate.queryForList(parcelInfoQuery, parcelId);
            logger.info("parcelInfoQuery Results: {}", results);
            
            if (results.isEmpty()) {
                String errorMessage = "Parcel details not found for Parcel ID: " + parcelId;
                logger.error(errorMessage);
                throw new RuntimeException(errorMessage);
            }

            Map<String, Object> result = results.get(0);
            logger.info("Query Result: {}", result);
            
            // Fetch tax collectors list
            String taxCollectorsRaw = (String) result.get("tax_collectors");
            // "A,B" gives [A, B], while "A, B" keeps the space in " B". A null concatenation,
            // meaning the county has no collectors, gives an empty list.
            List<String> taxCollectors = (taxCollectorsRaw != null) 
					    ? List.of(taxCollectorsRaw.split(","))   // No `.trim()`
					    : List.of();

            Map<String, Object> payload = new HashMap<>();
            payload.put("Token", token);
            payload.put("state", "TX");
            payload.put("countyname", result.get("county_name"));
            payload.put("tax_collectors", taxCollectors);
            payload.put("county", result.get("county_id"));
            payload.put("order_no", result.get("order_no"));
            payload.put("APN", result.get("apn"));
            payload.put("property_address", "123 Sample St");

            // Mask the token before logging the payload
            Map<String, Object> loggedPayload = new HashMap<>(payload);
            loggedPayload.put("Token", "****");
            logger.info("Request Payload Prepared: {}", loggedPayload);
            return payload;

        } catch (Exception e) {
            // The not-found exception thrown above is also caught here, so callers receive it as
            // the cause of this wrapping exception.
            logger.error("Error while preparing request payload for Parcel ID: {}", parcelId, e);
            throw new RuntimeException("Failed to prepare request payload for Parcel ID: " + parcelId, e);
        }
    }

    private String submitAutomationApi(Map<String, Object> requestPayload) {
        try {
            String response = webClientHelper.post(
                    TaxVendorUrl + "/CreateOrderClient.php", requestPayload);

            logger.info("Tax Automation initiated for Parcel with response: {}", response);
            return response;

        } catch (Exception e) {
            logger.error("Error during external API call", e);
            // The original exception is only logged, not attached, so callers see just this
            // message. HTTP status errors rethrown by WebClientHelper.post also end up here.
            throw new RuntimeException("Failed to post the API request.");
        }
    }

/**
 * Extracts OrderId from the submit response and posts it with the token to the status endpoint.
 * retryWhen resubscribes the whole chain, so each retry reads OrderId again and resends the
 * request. Any error is retried: a pending status, an HTTP error, or a null token rejected by
 * Map.of. Up to 15 retries run with delays held between 6 and 7 seconds, so polling gives up after
 * about 90 to 105 seconds of waiting.
 */
public Mono<String> getOrderStatusPartner(String apiResponse, String dbToken) {
    return Mono.fromCallable(() -> JsonHelper.extractField(apiResponse, "OrderId", objectMapper))
            .flatMap(orderId -> {
                Map<String, String> requestBody = Map.of(
                        "Token", dbToken,
                        "OrderId", orderId
                );
                return webClientHelper.postReactive(TaxVendorUrl + "/GetOrderStatusPartner.php", requestBody);
            })
            .flatMap(this::processOrderStatus)  // Handle order status and parse taxes dynamically
            .retryWhen(RetryHelper.adaptiveRetry(15, Duration.ofSeconds(6), Duration.ofSeconds(7)))
            .doOnError(e -> logger.error("Error during GetOrderStatus API call, retrying...", e))
            .doOnSuccess(response -> logger.info("GetOrderStatus API response: {}", response));
}


    /**
     * Status "3" yields the taxes. "1" and every other value, including a missing status read as
     * empty text, become errors that the retry in getOrderStatusPartner sends again.
     */
    private Mono<String> processOrderStatus(String jsonResponse) {
        try {
            String orderStatus = JsonHelper.extractField(jsonResponse, "OrderStatus", objectMapper);
            switch (orderStatus) {
                case "3" -> {
                    // "result" is read as text and parsed a second time, so it is expected to hold
                    // JSON inside a string. Its "taxes" member is then returned as JSON text.
                    String resultJson = JsonHelper.extractField(jsonResponse, "result", objectMapper);
                    JsonNode resultNode = objectMapper.readTree(resultJson);
                    String taxes = resultNode.path("taxes").toString();
                    // Return the taxes as a Mono<String> to be chained in initiateAutomation
                    return Mono.just(taxes);
                }
                case "1" -> {
                    // Keep retrying if order status is pending
                    return Mono.error(new RuntimeException("OrderStatus is pending, retrying..."));
                }
                default -> {
                    return Mono.error(new RuntimeException("Unexpected OrderStatus: " + orderStatus));
                }
            }
        } catch (Exception e) {
            return Mono.error(new RuntimeException("Error processing JSON response", e));
        }
    }

    public Mono<String> processTaxes(String taxesJson, int parcelId) {
        try {
            // Only the first array element is used. An empty array or a non-array makes get(0)
            // return null; the next line then fails, and the failure is returned as an error Mono.
            JsonNode taxesNode = objectMapper.readTree(taxesJson).get(0);

            // Extracting values for the stored procedure
            int billYear = taxesNode.path("taxYear").asInt();
            // Amounts are sent as text with a "$" prefix: a taxDue of 1234.56 becomes "$1234.56",
            // and a missing field becomes "$" alone. A missing taxYear becomes 0.
            String totalDue = "$" + taxesNode.path("taxDue").asText(); // Tax due with '$' symbol
            String penalty = "$" + taxesNode.path("penaltyAndInterest").asText();
            String taxAmount = "$" + taxesNode.path("totalTax").asText(); // Tax amount with '$' symbol
            String estimatedTaxWithoutExemption = "$" + taxesNode.path("estimatedTax").asText();
            // Both balances are sent as "$0.00" whatever the response contains.
            String balance = "$0.00"; // Default balance value
            String nextBalance = "$0.00"; // Default next balance value
            String cadOfficeCode = taxesNode.path("jurisdictionCode").asText();

            // Call the stored procedure to insert or update the tax details with '$'
            jdbcTemplate.update(
                    "CALL UpdateParcelTaxJuriInfo(?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    parcelId, billYear, totalDue, penalty, taxAmount,
                    estimatedTaxWithoutExemption, balance, nextBalance, cadOfficeCode
            );

            logger.info("Stored procedure UpdateParcelTaxJuriInfo executed successfully for Parcel ID: {}", parcelId);
            return Mono.just("Tax update successful");

        } catch (Exception e) {
            return Mono.error(new RuntimeException("Error processing taxes", e));
        }
    }

}
