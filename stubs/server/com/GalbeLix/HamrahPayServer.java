// Stand-in for the HamrahPay server, for tests and the start: a JDK HttpServer on 127.0.0.1 that keeps
// its pay codes in memory. It answers unpaid; only markPaid, called by a test, pays a code.
package com.GalbeLix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HamrahPayServer {

	/**
	 * The record for one pay code: the form fields of the pay-request that created it, and whether
	 * markPaid has paid it.
	 */
	static class Code {
		Map<String, String> request;
		boolean paid;
	}

	final Map<String, Code> codes = new HashMap<String, Code>();
	final HttpServer server;
	/**
	 * Pay codes are issued in order as decimal strings, so the first request gets "1000" and the
	 * next "1001"; payRequest reads and advances the counter only under the object's lock.
	 */
	int nextCode = 1000;

	public HamrahPayServer() throws IOException {
		// Port 0 lets the system pick a free port on loopback, which root() reads back; a backlog
		// of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/rest-api/pay-request", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, "application/json", payRequest(form(exchange)));
			}
		});
		server.createContext("/rest-api/verify-payment", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, "application/json", verifyPayment(form(exchange)));
			}
		});
		server.createContext("/cart/app/pay_v2/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The pay code is whatever follows the prefix, so "/cart/app/pay_v2/1000" gives
				// "1000"; the page only echoes it.
				String payCode = exchange.getRequestURI().getPath().substring("/cart/app/pay_v2/".length());
				send(exchange, "text/html", "<html><body>pay " + payCode + "</body></html>");
			}
		});
		server.start();
	}

	/** The root that HamrahPay.ROOT takes to reach this server. */
	public String root() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * A code that payRequest never issued throws NullPointerException here; sharing the lock with
	 * the handlers lets their threads see the flag.
	 */
	public synchronized void markPaid(String payCode) {
		codes.get(payCode).paid = true;
	}

	public void stop() {
		server.stop(0);
	}

	synchronized String payRequest(Map<String, String> form) {
		String sku = form.get("sku"), device = form.get("device_id");
		if (sku == null || sku.isEmpty() || device == null || device.isEmpty())
			return json(true, "BAD_PARAMETERS", "sku and device_id are required", null);
		// A repeat purchase is matched on email when verification_type is email_verification, and
		// on device_id otherwise. A missing owner field becomes "null" through String.valueOf, and
		// that can never equal the stored null, so such a request never matches.
		String owner = "email_verification".equals(form.get("verification_type")) ? "email" : "device_id";
		// Only paid codes block a new one: after markPaid("1000"), the same sku and owner get
		// BEFORE_PAID with "1000", but while it is unpaid each request gets a fresh code.
		for (Map.Entry<String, Code> entry : codes.entrySet()) {
			Map<String, String> paid = entry.getValue().request;
			if (entry.getValue().paid && sku.equals(paid.get("sku"))
					&& String.valueOf(form.get(owner)).equals(paid.get(owner)))
				return json(false, "BEFORE_PAID", "paid before", entry.getKey());
		}
		Code code = new Code();
		code.request = form;
		String payCode = String.valueOf(nextCode++);
		codes.put(payCode, code);
		return json(false, "READY_TO_PAY", "ready to pay", payCode);
	}

	synchronized String verifyPayment(Map<String, String> form) {
		// An absent or unknown pay_code gives null and falls through to INVALID_TRANSACTION, just
		// as an unpaid code does.
		Code code = codes.get(form.get("pay_code"));
		if (code != null && code.paid)
			return json(false, "SUCCESSFUL_PAYMENT", "paid", form.get("pay_code"));
		return json(true, "INVALID_TRANSACTION", "not paid", null);
	}

	/**
	 * Every answer carries error, status and message, and pay_code only when it is non-null;
	 * JSONException is rethrown unchecked.
	 */
	static String json(boolean error, String status, String message, String payCode) {
		try {
			JSONObject answer = new JSONObject().put("error", error).put("status", status).put("message", message);
			if (payCode != null)
				answer.put("pay_code", payCode);
			return answer.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Fields without '=' or with an empty name are dropped, and a repeated name keeps its last
		// value; an empty body gives an empty map.
		for (String field : body.split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	static void send(HttpExchange exchange, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		// The length is the count of UTF-8 bytes, not chars, and closing the body ends the
		// exchange.
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
