/*
 * Creates parcels and runs parcel stored procedures. addParcel calls InsertParcelInfo with the
 * order id, CAD property id and input table name from the request, then reads the new id from its
 * OUT parameter. When that id is positive, it starts TaxAutomationService.initiateAutomation for
 * it without waiting and returns 201 as soon as the insert succeeds. Each of the three @Async
 * methods wraps one procedure call (InsertParcelHOA8, ValidateParcel, ValidateHOA) and passes the
 * parcel id as VARCHAR. Spring runs them on another thread only when they are called through the
 * bean's proxy, not from inside this class.
 */
package com.zalbefen.cs.controllers;

import com.zalbefen.cs.dto.ParcelRequest;
import com.zalbefen.cs.service.ExternalApiService;
import com.zalbefen.cs.service.TaxAutomationService;

import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/parcel")
@EnableAsync
public class Parcel2Controller {

	private static final Logger logger = LoggerFactory.getLogger(Parcel2Controller.class);

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private ExternalApiService externalApiService;

	@Autowired
	private TaxAutomationService tas;

	@PostMapping("/addParcel")
	public ResponseEntity<String> addParcel(@RequestBody ParcelRequest pr) {
		long startTime = System.currentTimeMillis();
		logger.info("Received ParcelRequest: {}", pr);

		try {
			long jdbcCallStartTime = System.currentTimeMillis();
			// A new SimpleJdbcCall is built on every request, so nothing compiled for one call is
			// shared with the next; the parameters are declared explicitly with their SQL types.
			SimpleJdbcCall insertCall = new SimpleJdbcCall(jdbc)
					.withProcedureName("InsertParcelInfo")
					.declareParameters(new SqlParameter("p_order_id", Types.INTEGER),
							new SqlParameter("p_input_cad_property_id", Types.VARCHAR),
							new SqlParameter("p_input_table_name", Types.VARCHAR),
							new SqlOutParameter("p_new_parcel_id", Types.INTEGER));

			SqlParameterSource inParams = new MapSqlParameterSource()
					.addValue("p_order_id", pr.getOrderId())
					.addValue("p_input_cad_property_id", pr.getCadPropertyId())
					.addValue("p_input_table_name", pr.getInputTable());

			Map<String, Object> outParams = insertCall.execute(inParams);
			// A null OUT value makes the unboxing throw a NullPointerException, which the catch
			// below turns into a 500.
			int parcelId = (Integer) outParams.get("p_new_parcel_id");
			logger.info("OutPut Parcel Id=" + parcelId);
			long jdbcCallEndTime = System.currentTimeMillis();
			logger.info("JDBC call to InsertParcelInfo took: {} ms", (jdbcCallEndTime - jdbcCallStartTime));

			logger.info("Parcel Info created successfully with Parcel ID: {} ", parcelId);

			// A zero or negative id is treated as a failed insert and returns 500 without starting
			// automation.
			if (parcelId > 0) {
				// subscribe() starts the reactive chain and returns at once, so the 201 below does
				// not depend on whether automation succeeds; this request sees neither its result
				// nor its errors.
				tas.initiateAutomation(parcelId).subscribe();

				// These lines only log the labels with the current time truncated to whole
				// seconds; neither method is invoked here.
				logger.info("Run addParcelHoaInternal" + LocalDateTime.now().withNano(0));
				logger.info("Run ParcelValidation" + LocalDateTime.now().withNano(0));

				return new ResponseEntity<>("Parcel Info has been created and Validated for the Parcel ID: " + parcelId,
						HttpStatus.CREATED);
			} else {
				return new ResponseEntity<>("Failed to create Parcel Info", HttpStatus.INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e) {
			logger.error("Error calling stored procedure", e);
			return new ResponseEntity<>("Error: " + e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
		} finally {
			long endTime = System.currentTimeMillis();
			logger.info("Total time for addParcel: {} ms", (endTime - startTime));
		}
	}

	// Inserts HOA information for the given parcel

	@Async
	public CompletableFuture<Void> addParcelHoaInternal(String parcelId) {

		try {
			SimpleJdbcCall insertHoaCall = new SimpleJdbcCall(jdbc)
					.withProcedureName("InsertParcelHOA8")
					.declareParameters(new SqlParameter("p_parcel_id", Types.VARCHAR));

			SqlParameterSource inParams = new MapSqlParameterSource()
					.addValue("p_parcel_id", parcelId);

			insertHoaCall.execute(inParams);

			// The id and the timestamp are concatenated with no separator into the one placeholder
			// argument.
			logger.info("HOA information successfully added for Parcel ID: {} ",
					(parcelId + LocalDateTime.now().withNano(0)));

		} catch (Exception e) {
			logger.error("Error adding HOA information for Parcel ID: {}", parcelId, e);
			// Wrapping the failure in a RuntimeException makes the future returned through the
			// async proxy complete exceptionally; a direct call throws it to the caller.
			throw new RuntimeException("Error adding HOA information", e);
		}
		return CompletableFuture.completedFuture(null);
	}

	// Running the parcel validation
	@Async
	public CompletableFuture<Void> runParcelValidation(String parcelId, int userId) {
		try {
			SimpleJdbcCall validationCall = new SimpleJdbcCall(jdbc)
					.withProcedureName("ValidateParcel")
					.declareParameters(
							new SqlParameter("p_parcel_id", Types.VARCHAR),
							new SqlParameter("p_user_id", Types.INTEGER));

			SqlParameterSource inParams = new MapSqlParameterSource()
					.addValue("p_parcel_id", parcelId)
					.addValue("p_user_id", userId);

			validationCall.execute(inParams);

			// The timestamp is concatenated into the format text itself, so it is logged after the
			// parcel id that fills the placeholder.
			logger.info("Parcel validation executed successfully for Parcel ID: {} "
					+ LocalDateTime.now().withNano(0), parcelId);
		} catch (Exception e) {
			logger.error("Error running parcel validation", e);
			throw new RuntimeException("Error running parcel validation", e);
		}
		return CompletableFuture.completedFuture(null);
	}

	@Async
	public CompletableFuture<Void> runParcelHoaValidation(String parcelId, int userId) {
		try {
			// Same call shape as runParcelValidation, but against ValidateHOA; both procedures
			// receive the id as VARCHAR and the user id as INTEGER.
			SimpleJdbcCall validationCall = new SimpleJdbcCall(jdbc)
					.withProcedureName("ValidateHOA")
					.declareParameters(
							new SqlParameter("p_parcel_id", Types.VARCHAR),
							new SqlParameter("p_user_id", Types.INTEGER));

			SqlParameterSource inParams = new MapSqlParameterSource()
					.addValue("p_parcel_id", parcelId)
					.addValue("p_user_id", userId);

			validationCall.execute(inParams);

			logger.info("Parcel HOA validation executed successfully for Parcel ID: {} "
					+ LocalDateTime.now().withNano(0), parcelId);
		} catch (Exception e) {
			logger.error("Error running parcel HOA validation", e);
			throw new RuntimeException("Error running parcel HOA validation", e);
		}
		// Reached only when the procedure returned without throwing; the completed future carries
		// no value.
		return CompletableFuture.completedFuture(null);
	}

}
