/*
 * End-to-end tests of the certificate PDF endpoint, run against the app on a random port. Each
 * test first inserts an order row straight through JDBC, then calls GET /GenerateCert/pdf with
 * that order's id. It then checks the success text and the file written under the Certfilepath
 * directory, or a 500 status when the PDF cannot be produced.
 */
package com.zalbefen.cs.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CertControllerTest {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private JdbcTemplate jdbc;

	@Value("${Certfilepath}")
	private String certfilepath;

	/**
	 * Inserts one order whose final_json holds a client name with &, < and > and a due date, and
	 * returns the key the database generated for the "id" column.
	 */
	private long insertOrder() {
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		jdbc.update(c -> {
			var ps = c.prepareStatement("INSERT INTO orders (file_number, final_json) VALUES ('CERT', ?)", new String[] { "id" });
			ps.setString(1, "{\"input_Order\":{\"client_Name\":\"Smith & Co <LLC>\",\"order_Number\":\"CERT\"},"
					+ "\"total_tax_summary_bill_information\":{\"due_date_one\":\"2027-01-31\"}}");
			return ps;
		}, key);
		return key.getKey().longValue();
	}

	@Test
	void writesTheCertificatePdfOfAnOrder() throws Exception {
		long id = insertOrder();
		// The expected file name is built from the generated id, for example id 42 gives
		// Order_42_Report.pdf; deleting it first means the later read can only succeed if this
		// request wrote the file.
		Path pdf = Path.of(certfilepath, "Order_" + id + "_Report.pdf");
		Files.deleteIfExists(pdf);

		ResponseEntity<String> answer = rest.getForEntity("/GenerateCert/pdf?OrderId=" + id, String.class);

		assertEquals("PDF generated successfully!", answer.getBody());
		// Every PDF file starts with the bytes "%PDF", so reading the first four bytes checks that
		// real PDF content was written.
		assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4));
	}

	@Test
	void answers500WhenThePdfCannotBeWritten() throws Exception {
		long id = insertOrder();
		// A directory sitting at the exact path of the PDF makes writing the file fail, so the
		// endpoint must turn that failure into a 500; Files.delete in finally works because the
		// directory stays empty.
		Path pdf = Files.createDirectories(Path.of(certfilepath, "Order_" + id + "_Report.pdf"));
		try {
			assertEquals(500, rest.getForEntity("/GenerateCert/pdf?OrderId=" + id, String.class).getStatusCode().value());
		} finally {
			Files.delete(pdf);
		}
	}

	@Test
	void answers500ForAnUnknownOrder() {
		// Relies on no order row having id -1.
		assertEquals(500, rest.getForEntity("/GenerateCert/pdf?OrderId=-1", String.class).getStatusCode().value());
	}
}
