/*
 * Creates orders through a stored procedure and lists orders through two paged stored-procedure
 * calls. createOrder pulls the order map and its first parcel from a nested request, serializes
 * the whole request to JSON, and passes eleven positional arguments to the procedure, reading the
 * new id from an output parameter. The work is wrapped in a deferred Mono, so nothing touches the
 * database until a subscriber arrives. The list methods return each row of the procedure's result
 * as a column-name map.
 */
package com.zalbefen.cs.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Types;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class OrderService{
    private static final Logger logger = LoggerFactory.getLogger(OrderService.class);


	@Autowired
    private JdbcTemplate jdbcTemplate;
    
	 @Autowired
	    private ObjectMapper objectMapper;
    

    public Mono<String> createOrder(Map<String, Object> requestBody) {
         // Expects requestBody to hold "order" as a map whose "parcels" entry is a list of maps;
         // only index 0 of that list is used.
         Map<String, Object> order = (Map<String, Object>) requestBody.get("order");
        // This runs before the Mono is built, so a missing "parcels" entry or an empty list throws
        // straight to the caller instead of giving an error Mono.
        Map<String, Object> parcel = order == null ? null : ((List<Map<String, Object>>) order.get("parcels")).get(0);
        logger.info("Initiating create order");
		logger.info("order: "+order);
		logger.info("parcel: "+parcel);
		
		// Each subscription runs the body again, so subscribing twice calls the procedure twice
		// and creates two orders.
		return Mono.defer(() -> {
		try {
		// The whole request, not just the order part, is stored through the jsonRequest parameter.
		String jsonInputRequest = objectMapper.writeValueAsString(requestBody);
		logger.info("jsonInputRequest: "+jsonInputRequest);
		
		if (order == null || parcel == null) {
		logger.error("Order or Parcel data is missing");
		return Mono.error(new IllegalArgumentException("Order or Parcel data is missing"));
		}
		
		
		// The call object is rebuilt on every subscription, and the declared parameters fix the
		// positional order used by execute below.
		SimpleJdbcCall jdbcCall = new SimpleJdbcCall(jdbcTemplate)
		.withProcedureName("SoftproCreateOrder1")
		.declareParameters(
		new SqlParameter("county", Types.VARCHAR),
		    new SqlParameter("transactionId", Types.VARCHAR),
		    new SqlParameter("buyers", Types.VARCHAR),
		    new SqlParameter("sellers", Types.VARCHAR),
		    new SqlParameter("transactionType", Types.INTEGER),
		    new SqlParameter("note", Types.VARCHAR),
		    new SqlParameter("thirdPartyId", Types.VARCHAR),
		    new SqlParameter("dueDate", Types.VARCHAR),
		    new SqlParameter("address", Types.VARCHAR),
		    new SqlParameter("legal", Types.VARCHAR),
            new SqlParameter("jsonRequest", Types.VARCHAR)


		);

		// Values are matched to the declared parameters by position, so this list must stay in the
		// same order; transactionType is always 1 and dueDate is today's date as yyyy-MM-dd.
		Map<String, Object> outParams = jdbcCall.execute(
		order.get("county"),
		    requestBody.get("transactionId"),
		    order.get("buyers"),
		    order.get("sellers"),
		    1,  // transactionType
		    order.get("note"),
		    order.get("thirdPartyId"),
		    LocalDate.now().toString(),  // due_date
		    parcel.get("address"),
		    parcel.get("legal"),
            jsonInputRequest

		);

		// The cast assumes the driver returns this output as an Integer; any other type throws and
		// is reported through the catch.
		Integer orderId = (Integer) outParams.get("p_order_id");

		if (orderId != null) {
		logger.info("Order: " + orderId + " Created Successfully");
		return Mono.just(String.valueOf(orderId));
		} else {
		logger.error("Order creation failed, no OrderId returned.");
		return Mono.error(new RuntimeException("Order creation failed, no OrderId returned"));
		}
		} catch (Exception e) {
		// All failures, including serialization and database errors, come back as an error Mono
		// wrapping the cause, not as a thrown exception.
		logger.error("Error while creating order: " + e.getMessage(), e);
		return Mono.error(new RuntimeException("Error while creating order: " + e.getMessage(), e));
		}
		});

}


		 /**
		  * Both values are passed to the procedure positionally, pageSize first and then pageNo.
		  */
		 public List<Map<String, Object>> GetFullOrderList(int pageSize, int pageNo) {
	            String sql = "CALL GetFullOrders(?,?)";
	            return jdbcTemplate.queryForList(sql, pageSize,pageNo);
	        }
		 
		 /**
		  * Passes userid, pageSize and pageNo positionally, in that order, to the procedure.
		  */
		 public List<Map<String, Object>> GetOrderList(int userid,int pageSize, int pageNo) {
	            String sql = "CALL GetOrderDetailsByUser(?,?,?)";
	            return jdbcTemplate.queryForList(sql, userid,pageSize,pageNo);
	        }
}
