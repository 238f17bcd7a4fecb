/*
 * Sends an order request to the SoftproCreateOrder stored procedure inside a deferred Mono, so the
 * database write runs only when the Mono is subscribed. The order map and its first parcel are
 * pulled out right away. JSON serialization, validation and the procedure call run inside the
 * deferred block. Only the first parcel is sent, and the whole request is also passed along as
 * JSON.
 */
package com.zalbefen.cs.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class SoftproOrderService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    public Mono<Void> createOrder(Map<String, Object> requestBody) {
        // Get order data
        Map<String, Object> order = (Map<String, Object>) requestBody.get("order");

        // Assuming only one parcel is present for simplicity
        List<Map<String, Object>> parcels = order != null ? (List<Map<String, Object>>) order.get("parcels") : null;
        Map<String, Object> parcel = (parcels != null && !parcels.isEmpty()) ? parcels.get(0) : null;

        return Mono.defer(() -> {
            try {
                // Convert requestBody to JSON
                String jsonInputRequest = objectMapper.writeValueAsString(requestBody);

                // This error is returned rather than thrown, so the catch below does not wrap it.
                // A bad closing date is wrapped by that catch, because Date.valueOf needs a
                // yyyy-mm-dd string and rejects null.
                if (order == null || parcel == null) {
                    return Mono.error(new IllegalArgumentException("Order or Parcel data is missing"));
                }

                // Call the stored procedure to insert data
                jdbcTemplate.update("CALL SoftproCreateOrder(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        order.get("county"),
                        requestBody.get("transactionId"),
                        order.get("buyers"),
                        order.get("sellers"),
                        getTransactionTypeId((String) order.get("transactionType")),
                        order.get("note"),
                        order.get("thirdPartyId"),
                        Date.valueOf((String) order.get("closingDate")),
                        parcel.get("address"),
                        parcel.get("legal"),
                        jsonInputRequest);

                return Mono.empty(); // Return an empty Mono to indicate success without returning a response body
            } catch (Exception e) {
                return Mono.error(new RuntimeException("Error while creating order: " + e.getMessage(), e));
            }
        });
    }

    // Helper method to convert transaction type string to corresponding ID
    private int getTransactionTypeId(String transactionType) {
        // The match ignores case: "sale" or "SALE" gives 1, and any other value, including null,
        // gives 0.
        return "Sale".equalsIgnoreCase(transactionType) ? 1 : 0;
    }

}
