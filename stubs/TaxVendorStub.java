// Stand-in for the tax vendor's HTTP API (Login.php, CreateOrderClient.php,
// GetOrderStatusPartner.php), for running and testing the service without the vendor. JDK only:
//   java [-Dport=8089] [-Dusername=YOUR_USERNAME] [-Dpassword=YOUR_PASSWORD] [-Ddata=stubs/taxes.csv] stubs/TaxVendorStub.java
// It answers under http://localhost:<port>/api/. Tax entries come from the data file, keyed by APN.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaxVendorStub {

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final Map<String, String> apnByOrder = new ConcurrentHashMap<>();
	private static final Map<String, AtomicInteger> pollsByOrder = new ConcurrentHashMap<>();
	private static final AtomicInteger nextOrderId = new AtomicInteger(1000);

	public static void main(String[] args) throws IOException {
		String username = System.getProperty("username", "YOUR_USERNAME");
		String password = System.getProperty("password", "YOUR_PASSWORD");
		List<String[]> taxRows = Files.readAllLines(Path.of(System.getProperty("data", "stubs/taxes.csv"))).stream()
				.skip(1).filter(line -> !line.isBlank()).map(line -> line.split(",", -1)).toList();

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("port", 8089)), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		handle(server, "/api/Login.php", body -> {
			if (!username.equals(field(body, "Username")) || !password.equals(field(body, "Password"))) {
				return "{\"Status\":\"Failed\",\"Message\":\"Invalid username or password\"}";
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return "{\"Status\":\"Success\",\"Token\":\"" + token + "\"}";
		});
		handle(server, "/api/CreateOrderClient.php", body -> {
			if (!tokens.contains(field(body, "Token"))) {
				return "{\"Status\":\"Failed\",\"Message\":\"Token expired\"}";
			}
			String orderId = String.valueOf(nextOrderId.incrementAndGet());
			apnByOrder.put(orderId, String.valueOf(field(body, "APN")));
			pollsByOrder.put(orderId, new AtomicInteger());
			return "{\"Status\":\"Success\",\"OrderId\":\"" + orderId + "\"}";
		});
		handle(server, "/api/GetOrderStatusPartner.php", body -> {
			String orderId = field(body, "OrderId");
			if (!tokens.contains(field(body, "Token"))) {
				return "{\"Status\":\"Failed\",\"Message\":\"Token expired\"}";
			}
			if (!apnByOrder.containsKey(orderId)) {
				return "{\"Status\":\"Failed\",\"Message\":\"Unknown order\"}";
			}
			if (pollsByOrder.get(orderId).getAndIncrement() == 0) {
				return "{\"OrderId\":\"" + orderId + "\",\"OrderStatus\":\"1\"}";
			}
			StringBuilder taxes = new StringBuilder();
			for (String[] row : taxRows) {
				if (row[0].equals(apnByOrder.get(orderId))) {
					taxes.append(taxes.length() == 0 ? "" : ",").append(String.format(
							"{\"taxYear\":%s,\"taxDue\":\"%s\",\"penaltyAndInterest\":\"%s\",\"totalTax\":\"%s\",\"estimatedTax\":\"%s\",\"jurisdictionCode\":\"%s\"}",
							row[1], row[2], row[3], row[4], row[5], row[6]));
				}
			}
			String result = "{\"taxes\":[" + taxes + "]}";
			return "{\"OrderId\":\"" + orderId + "\",\"OrderStatus\":\"3\",\"result\":\"" + result.replace("\"", "\\\"") + "\"}";
		});
		server.start();
		System.out.println("Tax vendor stand-in on " + server.getAddress());
	}

	private static void handle(HttpServer server, String path, UnaryOperator<String> answer) {
		server.createContext(path, exchange -> {
			String reply = answer.apply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			send(exchange, reply);
		});
	}

	private static void send(HttpExchange exchange, String reply) throws IOException {
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The text of a top-level string or number field of a flat JSON request, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+))")
				.matcher(json);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}
}
