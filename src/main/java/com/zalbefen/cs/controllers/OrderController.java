/*
 * Exposes order listing and creation under /Orders by handing the request parameters straight to
 * OrderService and returning its result unchanged, so paging rules and order fields are decided
 * there.
 */
package com.zalbefen.cs.controllers;

import com.zalbefen.cs.service.OrderService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("Orders")
public class OrderController {

	private static final Logger logger = LoggerFactory.getLogger(OrderController.class);

	@Autowired
	private OrderService orderService;

	/**
	 * Spring rejects a missing or non-numeric PageSize or PageNo with 400 before this method runs,
	 * because the parameters are required primitive ints.
	 */
	@GetMapping("FullList")
	public List<Map<String, Object>> GetFullOrderList(@RequestParam int PageSize, @RequestParam int PageNo) {
		return orderService.GetFullOrderList(PageSize, PageNo);
	}

	@GetMapping("List")
	public List<Map<String, Object>> GetOrderList(@RequestParam int Userid, @RequestParam int PageSize,
			@RequestParam int PageNo) {
		return orderService.GetOrderList(Userid, PageSize, PageNo);
	}

	/**
	 * The JSON body is bound to a generic map with no validation here; the framework subscribes to
	 * the returned Mono and writes its string.
	 */
	@PostMapping("Create")
	public Mono<String> CreateOrder(@RequestBody Map<String, Object> requestBody) {
		return orderService.createOrder(requestBody);
	}
}
