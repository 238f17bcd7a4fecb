package com.zalbefen.cs.service;

import com.zalbefen.cs.utility.HtmlContentGenerator;
import com.zalbefen.cs.utility.PdfGeneratorHelper;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PdfGenerationService {
    @Value("${Certfilepath}")
    private String Certfilepath;
    /**
     * Writes Certfilepath/Order_<orderId>_Report.pdf, e.g. orderId 42 gives Order_42_Report.pdf.
     * Failures are printed to stderr and rethrown, so callers learn that the file was not written.
     */
    public void generatePdfFromJson(JSONObject jsonData, String orderId) {
        // Generate HTML content from the JSON data using the HtmlContentGenerator
        String htmlContent = HtmlContentGenerator.generateHtmlContentFromJson(jsonData);

        // Save the generated PDF to the output file path
        String outputFilePath = Certfilepath+"/Order_"+orderId+"_Report.pdf"; // Path to save PDF
        try {
            PdfGeneratorHelper.generatePdfFromHtml(htmlContent, outputFilePath);
        } catch (Exception e) {
            System.err.println("Error generating PDF: " + e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
