/*
 * Keeps the vendor access token in the fast_track_cert_auth table. fetchToken reads the stored
 * value. fetchNewToken logs in through the vendor's Login.php and overwrites the stored value with
 * the returned token. Both methods report any failure by logging it and returning null instead of
 * throwing.
 */
package com.zalbefen.cs.utility;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class TokenManager {

    private final JdbcTemplate jdbcTemplate;
    private final WebClientHelper webClientHelper;
    private final ObjectMapper objectMapper;

    @Value("${TaxVendorUrl}")
    private String TaxVendorUrl;

    private static final Logger logger = LoggerFactory.getLogger(TokenManager.class);

    public TokenManager(JdbcTemplate jdbcTemplate, WebClientHelper webClientHelper, ObjectMapper objectMapper) {
        this.jdbcTemplate = jdbcTemplate;
        this.webClientHelper = webClientHelper;
        this.objectMapper = objectMapper;
    }

    public String fetchToken() {
        try {
            // LIMIT 1 with no ORDER BY returns any one row when several exist. An empty table
            // makes queryForObject throw, and the catch turns that into null.
            return jdbcTemplate.queryForObject("SELECT token FROM fast_track_cert_auth LIMIT 1", String.class);
        } catch (Exception e) {
            logger.error("Error fetching token from database", e);
            return null;
        }
    }

    public String fetchNewToken() {
        try {
            Map<String, String> authPayload = Map.of(
                    "Username", "YOUR_USERNAME",
                    "Password", "YOUR_PASSWORD"
            );

            String response = webClientHelper.post(TaxVendorUrl + "/Login.php", authPayload);
            JsonNode rootNode = objectMapper.readTree(response);

            // "Success" is matched ignoring case. Any other status is thrown and caught below, so
            // it also ends as null.
            if ("Success".equalsIgnoreCase(rootNode.path("Status").asText())) {
                String receivedToken = rootNode.path("Token").asText();
                // The update has no WHERE clause, so every row in the table gets the new token.
                String sql = "UPDATE fast_track_cert_auth SET token = ?";

                jdbcTemplate.update(sql, receivedToken);

                return receivedToken;
            } else {
                throw new RuntimeException("Token fetch failed");
            }
        } catch (Exception e) {
            logger.error("Error fetching new token", e);
            return null;
        }
    }
}
