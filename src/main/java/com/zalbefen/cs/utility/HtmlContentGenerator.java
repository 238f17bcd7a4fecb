package com.zalbefen.cs.utility;

import org.json.JSONObject;

/**
 * Builds the certificate HTML. A missing input_Order or total_tax_summary_bill_information object
 * throws JSONException. A missing field renders as an empty string via optString.
 */
public class HtmlContentGenerator {

    // Generate HTML content from JSON response data
    public static String generateHtmlContentFromJson(JSONObject jsonData) {
        // Access specific fields from the JSON data
        String clientName = escapeHtml(jsonData.getJSONObject("input_Order").optString("client_Name"));
        String propertyAddress = escapeHtml(jsonData.getJSONObject("input_Order").optString("property_Address"));
        String legalDescription = escapeHtml(jsonData.getJSONObject("input_Order").optString("legal_Description"));
        String orderNumber = escapeHtml(jsonData.getJSONObject("input_Order").optString("order_Number"));
        String certFee = escapeHtml(jsonData.getJSONObject("input_Order").optString("cert_Fee"));
        String dueDateOne = escapeHtml(jsonData.getJSONObject("total_tax_summary_bill_information").optString("due_date_one"));
        String dueDateTwo = escapeHtml(jsonData.getJSONObject("total_tax_summary_bill_information").optString("due_date_two"));

        // Dynamically build the HTML content
        String htmlContent = "<html><head><style>"
                + "body { font-family: Arial, sans-serif; }"
                + "h1 { color: #333; }"
                + "p { font-size: 14px; }"
                + "</style></head><body>"
                + "<h1>Tax Certificate for Order: " + orderNumber + "</h1>"
                + "<p><strong>Client:</strong> " + clientName + "</p>"
                + "<p><strong>Property Address:</strong> " + propertyAddress + "</p>"
                + "<p><strong>Legal Description:</strong> " + legalDescription + "</p>"
                + "<p><strong>Certificate Fee:</strong> " + certFee + "</p>"
                + "<p><strong>Due Date 1:</strong> " + dueDateOne + "</p>"
                + "<p><strong>Due Date 2:</strong> " + dueDateTwo + "</p>"
                + "</body></html>";
        return htmlContent;
    }

    // Escape markup characters so field values are rendered as text
    private static String escapeHtml(String value) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again: "<" becomes "&lt;", not "&amp;lt;". Values appear only as element text, never
        // inside attributes.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
