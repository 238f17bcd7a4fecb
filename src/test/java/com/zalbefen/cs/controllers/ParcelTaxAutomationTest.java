/*
 * Checks the parcel tax automation end to end. A separate JVM runs stubs/TaxVendorStub.java as the
 * vendor HTTP server, and the app is pointed at it through TaxVendorUrl. Each test seeds county,
 * tax collector, order and parcel rows, then calls /parcel/initiateAutoR or /parcel/addParcel.
 * Results are read back from parcel_tax_juri_info and fast_track_cert_auth. The vendor process is
 * started once before all tests and destroyed after them, so its issued tokens and order ids carry
 * over between tests.
 */
package com.zalbefen.cs.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/** Runs the tax automation against the vendor stand-in from stubs/, started on port 18089. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = "TaxVendorUrl=http://localhost:18089/api")
class ParcelTaxAutomationTest {

	/**
	 * Failure is signalled by this exact response text rather than by the status, so tests compare
	 * bodies.
	 */
	private static final String FAILED = "An Error occurred during initiateAutomation in the TaxAutomationService. Please check the logs.";

	private static Process vendor;

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private JdbcTemplate jdbc;

	@BeforeAll
	static void startVendor() throws Exception {
		// Uses the java launcher of the JDK running the tests to run the source file directly. The
		// relative path means the tests must run from the project root; inheritIO puts the
		// vendor's output in the test log.
		vendor = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dport=18089",
				"stubs/TaxVendorStub.java").inheritIO().start();
		// Tries to connect up to 300 times, 100 ms apart (about 30 seconds), because compiling and
		// starting the source file takes time; a connection that opens and closes at once is
		// enough.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", 18089)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("vendor stand-in did not start");
	}

	@AfterAll
	static void stopVendor() {
		vendor.destroy();
	}

	/**
	 * Binds the values as parameters 1, 2, ... in order and returns the generated id as an int.
	 */
	private int insert(String sql, Object... values) {
		GeneratedKeyHolder key = new GeneratedKeyHolder();
		jdbc.update(c -> {
			var ps = c.prepareStatement(sql, new String[] { "id" });
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ps;
		}, key);
		return key.getKey().intValue();
	}

	/**
	 * Each call creates a new 'Travis' county with its own travis_cad tax collector, an order and
	 * a parcel, so tests never share rows. The test expects cad_property_id to select which tax
	 * data the vendor returns.
	 */
	private int parcelWithApn(String apn) {
		int county = insert("INSERT INTO counties (county_name) VALUES ('Travis')");
		jdbc.update("INSERT INTO tax_collectors (county_id, extractor_name) VALUES (?, 'travis_cad')", county);
		int order = insert("INSERT INTO orders (file_number, county_id) VALUES ('AUTO', ?)", county);
		return insert("INSERT INTO parcels (order_id, county_id, cad_property_id) VALUES (?, ?, ?)", order, county, apn);
	}

	private String initiate(String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The body is sent as a raw string with an explicit JSON type, so text such as "{}"
		// reaches the endpoint exactly as written.
		return rest.postForObject("/parcel/initiateAutoR", new HttpEntity<>(body, headers), String.class);
	}

	/**
	 * The where text is appended as is; an empty string counts the whole table.
	 */
	private int taxRows(String where, Object... values) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM parcel_tax_juri_info " + where, Integer.class, values);
	}

	@Test
	void storesTheFirstTaxEntryAfterLoggingInAgain() {
		// 'stale' is not in the vendor's token set, so the first vendor call gets "Token expired".
		// Success plus a changed token shows the app logged in again and stored the new token.
		jdbc.update("UPDATE fast_track_cert_auth SET token = 'stale'");
		int parcel = parcelWithApn("R100001");

		assertEquals("Tax update successful", initiate("{\"parcelId\":" + parcel + "}"));

		assertNotEquals("stale", jdbc.queryForObject("SELECT token FROM fast_track_cert_auth", String.class));
		// CONCAT_WS joins the columns with spaces so one string comparison covers them all.
		String row = "SELECT CONCAT_WS(' ', bill_year, total_due, penalty, tax_amount, estimated_tax_without_exemption, "
				+ "balance, next_balance, cad_office_code) FROM parcel_tax_juri_info WHERE parcel_id = ?";
		String stored = "2026 $1234.56 $0.00 $1234.56 $1500.00 $0.00 $0.00 TRV-01";
		assertEquals(stored, jdbc.queryForObject(row, String.class, parcel));

		// After corrupting total_due, a rerun must restore the stored values. Because
		// queryForObject fails on more than one row, it must also update that row rather than add
		// another.
		jdbc.update("UPDATE parcel_tax_juri_info SET total_due = '$1' WHERE parcel_id = ?", parcel);
		assertEquals("Tax update successful", initiate("{\"parcelId\":" + parcel + "}"));
		assertEquals(stored, jdbc.queryForObject(row, String.class, parcel));
	}

	@Test
	void storesNothingWithoutParcelIdOrTaxes() {
		// R000000 is expected to have no taxes. An empty body and a parcel without taxes must both
		// give the failure text and leave the row count unchanged.
		int parcel = parcelWithApn("R000000");
		int before = taxRows("");

		assertEquals(FAILED, initiate("{}"));
		assertEquals(FAILED, initiate("{\"parcelId\":" + parcel + "}"));
		assertEquals(before, taxRows(""));
	}

	@Test
	void addsAParcelAndRunsItsAutomation() throws Exception {
		// Takes the order of a freshly seeded parcel so a second parcel can be added to it.
		int order = jdbc.queryForObject("SELECT order_id FROM parcels WHERE id = ?", Integer.class, parcelWithApn("R100001"));

		ResponseEntity<String> answer = rest.postForEntity("/parcel/addParcel",
				Map.of("orderId", order, "cadPropertyId", "R200002", "inputTable", "input"), String.class);

		assertEquals(201, answer.getStatusCode().value());
		// The body ends in "Parcel ID: <n>"; for example "Created. Parcel ID: 57" becomes "57".
		int parcel = Integer.parseInt(answer.getBody().replaceAll(".*Parcel ID: ", ""));
		assertEquals("R200002 input", jdbc.queryForObject(
				"SELECT CONCAT_WS(' ', cad_property_id, input_table_name) FROM parcels WHERE id = ? AND order_id = ?",
				String.class, parcel, order));
		// The automation finishes after the 201 response, so this polls up to 600 times, 100 ms
		// apart (about 60 seconds), for a tax row to appear.
		for (int i = 0; i < 600 && taxRows("WHERE parcel_id = ?", parcel) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, taxRows("WHERE parcel_id = ? AND total_due = '$845.10'", parcel));
	}

	@Test
	void refusesAParcelOfAnUnknownOrder() {
		// An order id of -1 matches no seeded order and must give a 500 with this exact body.
		ResponseEntity<String> answer = rest.postForEntity("/parcel/addParcel",
				Map.of("orderId", -1, "cadPropertyId", "R200002", "inputTable", "input"), String.class);

		assertEquals(500, answer.getStatusCode().value());
		assertEquals("Failed to create Parcel Info", answer.getBody());
	}
}
