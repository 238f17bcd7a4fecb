package com.zalbefen.cs.utility;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelper {

    private JsonHelper() {
        
    }

    /**
     * Extracts a specific field's value from a given JSON string.
     *
     * @param json The JSON string to parse.
     * @param fieldName The name of the field to extract.
     * @param objectMapper The mapper used to parse the JSON.
     * @return The value of the specified field as a string.
     */
    public static String extractField(String json,String fieldName,ObjectMapper objectMapper) {
        // A missing field returns "". A JSON null returns "null". An object or array returns "".
        // Only unparseable input throws, with the field name in the message.
        try {
            // Parse the JSON string into a JsonNode
            JsonNode rootNode = objectMapper.readTree(json);

            // Extract the value of the specified field
            return rootNode.path(fieldName).asText();
        } catch (Exception e) {
            // Throw a runtime exception if parsing fails
            throw new RuntimeException("Error extracting field '" + fieldName + "' from JSON", e);
        }
    }
}
