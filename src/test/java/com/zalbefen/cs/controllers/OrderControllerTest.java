/*
 * Exercises the order endpoints through a live server: paged listing of all orders, paged listing
 * of one user's orders, and creating an order from a JSON request. Rows are seeded and checked
 * directly with JdbcTemplate and never deleted. Random user ids and county names keep each run's
 * data apart from rows left by earlier runs.
 */
package com.zalbefen.cs.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OrderControllerTest {

	@Autowired
	private TestRestTemplate rest;

	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * The raw List comes back with one Map per JSON object, and is returned through an unchecked
	 * conversion.
	 */
	private List<Map<String, Object>> get(String url) {
		return rest.getForObject(url, List.class);
	}

	@Test
	void listsPagesOfAllOrdersAndOfOneUser() {
		// The user id falls in 100000..199999, and user + 1 gets one extra order that must not
		// appear in this user's pages.
		int user = 100000 + new Random().nextInt(100000);
		for (int i = 0; i < 3; i++) {
			jdbc.update("INSERT INTO orders (file_number, user_id) VALUES (?, ?)", "U" + user + "-" + i, user);
		}
		jdbc.update("INSERT INTO orders (file_number, user_id) VALUES ('other', ?)", user + 1);

		List<Map<String, Object>> first = get("/Orders/FullList?PageSize=1&PageNo=1");
		List<Map<String, Object>> second = get("/Orders/FullList?PageSize=1&PageNo=2");
		assertEquals(1, first.size());
		// Only shows that PageNo moves the window; which order lands on which page is not checked
		// for the full list.
		assertNotEquals(first, second);

		List<Map<String, Object>> userFirst = get("/Orders/List?Userid=" + user + "&PageSize=2&PageNo=1");
		List<Map<String, Object>> userSecond = get("/Orders/List?Userid=" + user + "&PageSize=2&PageNo=2");
		// With PageSize 2, page 1 must hold -0 and -1 and page 2 only -2, so PageNo starts at 1
		// and the user's orders come back in insertion order.
		assertEquals(List.of("U" + user + "-0", "U" + user + "-1"),
				userFirst.stream().map(o -> o.get("file_number")).toList());
		assertEquals(List.of("U" + user + "-2"), userSecond.stream().map(o -> o.get("file_number")).toList());
	}

	@Test
	void createsAnOrderFromARequest() {
		String county = "County" + new Random().nextInt(1000000);
		jdbc.update("INSERT INTO counties (county_name) VALUES (?)", county);
		// The id is looked up by name so the test can check that the endpoint resolved the county
		// name to this row.
		int countyId = jdbc.queryForObject("SELECT id FROM counties WHERE county_name = ?", Integer.class, county);
		Map<String, Object> request = Map.of("transactionId", "T-" + county, "order", Map.of("county", county,
				"buyers", "Ann", "sellers", "Sam", "note", "n", "thirdPartyId", "3P",
				"parcels", List.of(Map.of("address", "1 Main St", "legal", "Lot 1"))));

		// The response body is the new order's id as text.
		String id = rest.postForObject("/Orders/Create", request, String.class);

		// A page size of 1000000 fetches all orders on one page. The id is compared as a string
		// because the JSON value and the returned text differ in type.
		Map<String, Object> order = get("/Orders/FullList?PageSize=1000000&PageNo=1").stream()
				.filter(o -> String.valueOf(o.get("id")).equals(id)).findFirst().orElseThrow();
		assertEquals(countyId, order.get("county_id"));
		// The request's transactionId must end up as the order's file_number.
		assertEquals("T-" + county, order.get("file_number"));
	}

	@Test
	void refusesARequestWithoutOrderOrParcel() {
		// Neither a request without "order" nor one with an empty parcels list may insert a row;
		// each must get a 4xx or 5xx status.
		int before = jdbc.queryForObject("SELECT COUNT(*) FROM orders", Integer.class);
		for (Map<String, ?> request : List.of(Map.of("transactionId", "T-none"),
				Map.of("transactionId", "T-none", "order", Map.of("county", "X", "parcels", List.of())))) {
			ResponseEntity<String> answer = rest.postForEntity("/Orders/Create", request, String.class);
			assertTrue(answer.getStatusCode().isError(), answer.toString());
		}
		assertEquals(before, jdbc.queryForObject("SELECT COUNT(*) FROM orders", Integer.class));
	}
}
