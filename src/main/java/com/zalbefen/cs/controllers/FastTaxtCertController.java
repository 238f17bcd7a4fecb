/*
 * Handles POST /parcel/initiateAutoR: TaxAutomationService reduces the raw JSON body to an int
 * parcel id and then runs initiateAutomation for that id. The Mono from the service becomes the
 * response, with its value returned as 200. Both failure paths send 500 with the same generic
 * text, so the cause appears only in the log.
 */
package com.zalbefen.cs.controllers;

import com.zalbefen.cs.service.TaxAutomationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RequestMapping("/parcel")
@EnableAsync
@RestController
public class FastTaxtCertController {

	private static final Logger logger = LoggerFactory.getLogger(FastTaxtCertController.class);

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private TaxAutomationService tas;

	@PostMapping("/initiateAutoR")
	public Mono<ResponseEntity<String>> initiateAutoR(@RequestBody String parcelJson) {
		// The placeholder receives the whole request body, because the id is not extracted until
		// the next step.
		logger.info("Received request to initiate automation for parcelId: {}", parcelJson);

		// This catch covers exceptions thrown while extracting the id or building the Mono; errors
		// the Mono emits later are handled by onErrorResume.
		try {

			int parcelId = tas.GetParcelIdFromInputAuto(parcelJson);

			return tas.initiateAutomation(parcelId).map(apiResponse -> ResponseEntity.ok(apiResponse)).onErrorResume(e -> {
				logger.error("Error initiating automation for parcelId: {}", parcelJson, e);
				return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
						.body("An error occurred while processing the automation request."));
			});
		} catch (Exception e) {
			logger.error("Error initiating automation for parcelId: {}", parcelJson, e);
			return Mono.just(ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body("An error occurred while processing the automation request."));
		}
	}

}
