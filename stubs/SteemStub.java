/*
 * Stand-in for the two servers the app calls, which this machine cannot reach: the Steem API
 * (JSON-RPC condenser_api.get_accounts, POST /) and the SCOT API (GET /config, GET /@account).
 * It answers from a small data file (see steem-data.txt), each last vote time computed at the
 * request from the seconds ago that the file gives. Times are UTC without a zone, as on the servers.
 * Run: java stubs/SteemStub.java <port> <data file>; SteemApi is pointed at it by the system
 * properties steem.api.url and scot.api.url.
 */
package com.jalvario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SteemStub {
	private final List<String[]> tokens = new ArrayList<>();
	private final Map<String, Map<String, String[]>> votes = new LinkedHashMap<>();
	private final HttpServer server;

	public SteemStub(int port, Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile)) {
			String[] fields = line.trim().split("\\s+");
			if (fields[0].equals("token")) {
				tokens.add(fields);
			} else if (fields[0].equals("vote")) {
				votes.computeIfAbsent(fields[1], k -> new LinkedHashMap<>()).put(fields[2], fields);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		// Any POST to / is answered as get_accounts whatever method the body names, unlike the
		// Steem API, which dispatches on the method.
		if (exchange.getRequestMethod().equals("POST") && path.equals("/")) {
			body = getAccounts(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} else if (path.equals("/config")) {
			StringJoiner array = new StringJoiner(",", "[", "]");
			for (String[] token : tokens) {
				array.add("{\"token\":\"" + token[1] + "\",\"vote_regeneration_seconds\":" + token[2] + "}");
			}
			body = array.toString();
		} else if (path.startsWith("/@")) {
			StringJoiner object = new StringJoiner(",", "{", "}");
			votes.getOrDefault(path.substring(2), Map.of()).forEach((symbol, vote) -> {
				if (!symbol.equals("STEEM")) object.add("\"" + symbol + "\":" + votingPower(vote, "{"));
			});
			body = object.toString();
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** condenser_api.get_accounts: params is [["name", ...]]; the accounts it knows, in that order. */
	private String getAccounts(String request) {
		int start = request.indexOf("[[", request.indexOf("\"params\""));
		Matcher names = Pattern.compile("\"([^\"]*)\"").matcher(request.substring(start, request.indexOf("]", start)));
		// The reply always carries id 1, whereas JSON-RPC 2.0 echoes the request's id. Each
		// account holds only name, voting_power and last_vote_time, not the full account record
		// the real call returns.
		StringJoiner result = new StringJoiner(",", "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":[", "]}");
		while (names.find()) {
			String[] vote = votes.getOrDefault(names.group(1), Map.of()).get("STEEM");
			if (vote != null) result.add(votingPower(vote, "{\"name\":\"" + vote[1] + "\","));
		}
		return result.toString();
	}

	/** A data line "vote ACCOUNT SYMBOL VOTING_POWER SECONDS_AGO" as JSON fields after prefix. */
	private static String votingPower(String[] vote, String prefix) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String lastVote = utc.format(new Date(System.currentTimeMillis() - Long.parseLong(vote[4]) * 1000));
		return prefix + "\"voting_power\":" + vote[3] + ",\"last_vote_time\":\"" + lastVote + "\"}";
	}

	public static void main(String[] args) throws IOException {
		SteemStub stub = new SteemStub(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Steem and SCOT stand-in at " + stub.url());
	}
}
