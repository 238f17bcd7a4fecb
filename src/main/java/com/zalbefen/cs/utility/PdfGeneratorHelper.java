package com.zalbefen.cs.utility;

import com.lowagie.text.DocumentException;

import java.io.FileOutputStream;
import java.io.IOException;

import org.xhtmlrenderer.pdf.ITextRenderer;

public class PdfGeneratorHelper {

    // Generate PDF file from HTML content and save it
    public static void generatePdfFromHtml(String htmlContent, String outputFilePath) throws DocumentException {
        // The renderer parses the HTML as XML, so it must be well-formed. The output file is
        // opened before rendering, so a render failure can leave an empty or partial file.
        // IOExceptions are printed and rethrown as DocumentException.
        try {
            // Create a PDF renderer
            ITextRenderer renderer = new ITextRenderer();

            // Render the HTML content and write the PDF to the specified output file path
            try (FileOutputStream os = new FileOutputStream(outputFilePath)) {
                renderer.setDocumentFromString(htmlContent);
                renderer.layout();
                renderer.createPDF(os);
            }
        } catch (IOException e) {
            System.err.println("Error generating PDF: " + e.getMessage());
            throw new DocumentException(e);
        }
    }
}
