/*
 * Serves GET /GenerateCert/pdf: it reads the final_json column of the orders row whose id matches
 * OrderId, parses it into a JSONObject and passes it with the id to
 * PdfGenerationService.generatePdfFromJson. A null or empty column yields 400, and any exception
 * from the lookup, the parsing or the service yields 500 carrying the exception message. Otherwise
 * a fixed success text is returned with 200.
 */
package com.zalbefen.cs.controllers;

import com.zalbefen.cs.service.PdfGenerationService;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@EnableAsync
@RestController
@RequestMapping("/GenerateCert")
public class CertController {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private PdfGenerationService pdfGenerationService;

    private static final Logger logger = LoggerFactory.getLogger(CertController.class);

    @GetMapping("/pdf") // Use GET request to start the PDF generation process
    public ResponseEntity<String> GenCert(@RequestParam String OrderId) {
        try {
            // 1. Fetch JSON data from the database using JdbcTemplate
            String sql = "SELECT final_json FROM orders WHERE id = ?";
            // queryForObject expects exactly one row, so a missing order throws
            // EmptyResultDataAccessException and ends as a 500, not the 400 below.
            String jsonDataString = jdbcTemplate.queryForObject(sql, new Object[]{OrderId}, String.class);

            // A whitespace-only value passes this check and then fails JSON parsing, giving a 500.
            if (jsonDataString == null || jsonDataString.isEmpty()) {
                return ResponseEntity.badRequest().body("Invalid or empty JSON data for OrderId: " + OrderId);
            }

            // 2. Convert the complete JSON string to a JSONObject
            JSONObject jsonData = new JSONObject(jsonDataString);

            // 3. Pass the entire JSON data to generate the PDF
            pdfGenerationService.generatePdfFromJson(jsonData, OrderId);

            return ResponseEntity.ok("PDF generated successfully!");
        } catch (Exception e) {
            logger.error("Error generating PDF for OrderId: " + OrderId, e);
            return ResponseEntity.status(500).body("Error generating PDF: " + e.getMessage());
        }
    }
}
