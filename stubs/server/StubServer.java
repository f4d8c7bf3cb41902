// Stand-in for the app's server, which can't be had. It serves the documents of a data folder over
// HTTP on 127.0.0.1: POST /navajo/<webservice> answers <data>/<webservice>.xml (an empty document when
// there is none; sign-in services check accounts.properties and add a Token), GET /resourcebundle,
// /twitter/search (tweets.json) and /files/<path>. It prints and records every request, and tests
// can drive it in the same JVM.
// Run: java -cp <classes>[:<gson jar>, for /twitter/search] server.StubServer <port> <dataFolder>
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

	/** One request to /navajo/<service> as it came in. */
	public static class Request {
		public final String service;
		public final String union;
		public final String token;
		public final Navajo document;

		Request(String service, String union, String token, Navajo document) {
			this.service = service;
			this.union = union;
			this.token = token;
			this.document = document;
		}
	}

	private static final List<String> SIGN_IN_SERVICES = Arrays.asList(
			"memberportal/external/user/ProcessLogin", "memberportal/external/user/ProcessAddApplication");

	private final File dataFolder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();

	/** Port 0 takes a free port; dataFolder may be null (then only put answers and files exist). */
	public StubServer(int port, File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Throwable e) {
				// A data file or request that can't be read (or Gson missing) answers 500, a server error to the app.
				e.printStackTrace();
				try {
					respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} catch (IOException ignored) {
				}
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The answer for a webservice, over the data folder's. */
	public void put(String webservice, String navajoXml) {
		answers.put(webservice, navajoXml);
	}

	/** Any other file of the data folder, e.g. "tweets.json" or "files/logo.png", over the folder's. */
	public void putFile(String relativePath, byte[] content) {
		files.put(relativePath, content);
	}

	public void addAccount(String email, String password) {
		accounts.put(email, password);
	}

	public List<Request> getRequests() {
		return Collections.unmodifiableList(new ArrayList<Request>(requests));
	}

	/** Drops put answers, put files, added accounts and recorded requests. */
	public void reset() {
		answers.clear();
		files.clear();
		accounts.clear();
		requests.clear();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if (path.startsWith("/navajo/") && "POST".equals(exchange.getRequestMethod())) {
			navajo(exchange, path.substring("/navajo/".length()));
		} else if (path.equals("/resourcebundle")) {
			file(exchange, "resourcebundle/" + query.get("type") + ".properties", "text/plain; charset=ISO-8859-1");
		} else if (path.equals("/twitter/search")) {
			twitterSearch(exchange, query);
		} else if (path.startsWith("/files/")) {
			String relative = path.substring(1);
			file(exchange, relative, URLConnection.guessContentTypeFromName(relative));
		} else {
			respond(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private void navajo(HttpExchange exchange, String service) throws Exception {
		String union = exchange.getRequestHeaders().getFirst("X-Navajo-Union");
		String token = exchange.getRequestHeaders().getFirst("X-Navajo-Token");
		byte[] body = readAll(exchange.getRequestBody());
		System.out.println("request " + service + " union=" + union + " token=" + token + "\n"
				+ new String(body, StandardCharsets.UTF_8));
		Navajo input = NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream(body));
		requests.add(new Request(service, union, token, input));

		boolean signIn = SIGN_IN_SERVICES.contains(service);
		if (signIn) {
			String email = value(input, "Input/Email");
			String password = value(input, "Input/Password");
			if (email == null || password == null || !password.equals(accounts().get(email))) {
				System.out.println("refused sign-in of " + email);
				respond(exchange, 401, "text/plain", new byte[0]);
				return;
			}
		}

		String answerXml = answers.get(service);
		byte[] answerBytes = answerXml != null ? answerXml.getBytes(StandardCharsets.UTF_8) : read(service + ".xml");
		NavajoFactory factory = NavajoFactory.getInstance();
		Navajo answer = answerBytes == null ? factory.createNavajo()
				: factory.createNavajo(new ByteArrayInputStream(answerBytes));
		if (signIn) {
			Message tokenMessage = factory.createMessage(answer, "Token");
			tokenMessage.addProperty(factory.createProperty(answer, "Token", "string",
					UUID.randomUUID().toString(), 64, "", "out"));
			answer.addMessage(tokenMessage);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		answer.write(out);
		respond(exchange, 200, "text/xml; charset=UTF-8", out.toByteArray());
	}

	private static String value(Navajo doc, String path) {
		Property p = doc.getProperty(path);
		return p == null ? null : p.getValue();
	}

	/** accounts.properties of the data folder (email=password lines) with the added accounts over it. */
	private Map<String, String> accounts() throws IOException {
		Map<String, String> all = new HashMap<String, String>();
		byte[] bytes = read("accounts.properties");
		if (bytes != null) {
			Properties p = new Properties();
			p.load(new ByteArrayInputStream(bytes));
			for (String email : p.stringPropertyNames()) {
				all.put(email, p.getProperty(email));
			}
		}
		all.putAll(accounts);
		return all;
	}

	private void twitterSearch(HttpExchange exchange, Map<String, String> query) throws IOException {
		byte[] answer = TwitterSearch.answer(read("tweets.json"), query);
		respond(exchange, 200, "application/json; charset=UTF-8", answer);
	}

	/** Kept apart so that StubServer itself runs without Gson on the class path, bar this search. */
	private static class TwitterSearch {

		/** The tweets that match q, with id > since_id, newest first, at most count, as {"statuses":[...]}. */
		static byte[] answer(byte[] tweetsJson, Map<String, String> query) {
			JsonArray tweets = tweetsJson == null ? new JsonArray()
					: new JsonParser().parse(new String(tweetsJson, StandardCharsets.UTF_8)).getAsJsonArray();
			// Terms must all match; "OR" joins its neighbours into alternatives of which one must match.
			List<List<String>> groups = new ArrayList<List<String>>();
			boolean or = false;
			for (String term : query.getOrDefault("q", "").trim().split("\\s+")) {
				if (term.isEmpty()) {
					continue;
				}
				if (term.equals("OR")) {
					or = !groups.isEmpty();
					continue;
				}
				term = term.replace("\"", "").toLowerCase();
				if (or) {
					groups.get(groups.size() - 1).add(term);
				} else {
					groups.add(new ArrayList<String>(Collections.singletonList(term)));
				}
				or = false;
			}
			long sinceId = query.containsKey("since_id") ? Long.parseLong(query.get("since_id")) : 0;
			int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 15;
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonElement element : tweets) {
				JsonObject tweet = element.getAsJsonObject();
				if (tweet.get("id").getAsLong() > sinceId && matches(tweet, groups)) {
					found.add(tweet);
				}
			}
			found.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
			JsonArray statuses = new JsonArray();
			for (JsonObject tweet : found.subList(0, Math.min(count, found.size()))) {
				statuses.add(tweet);
			}
			JsonObject result = new JsonObject();
			result.add("statuses", statuses);
			return result.toString().getBytes(StandardCharsets.UTF_8);
		}

		private static boolean matches(JsonObject tweet, List<List<String>> groups) {
			StringBuilder haystack = new StringBuilder(string(tweet, "text"));
			if (tweet.has("user") && tweet.get("user").isJsonObject()) {
				JsonObject user = tweet.getAsJsonObject("user");
				haystack.append('\n').append(string(user, "name")).append('\n').append(string(user, "screen_name"));
			}
			String text = haystack.toString().toLowerCase();
			for (List<String> alternatives : groups) {
				boolean any = false;
				for (String term : alternatives) {
					any |= text.contains(term);
				}
				if (!any) {
					return false;
				}
			}
			return true;
		}

		private static String string(JsonObject o, String name) {
			return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : "";
		}
	}

	private void file(HttpExchange exchange, String relative, String contentType) throws IOException {
		byte[] bytes = read(relative);
		if (bytes == null) {
			respond(exchange, 404, "text/plain", new byte[0]);
		} else {
			respond(exchange, 200, contentType == null ? "application/octet-stream" : contentType, bytes);
		}
	}

	/** A file of the data folder, a put file over it; null when there is neither (or the path climbs out). */
	private byte[] read(String relative) throws IOException {
		byte[] put = files.get(relative);
		if (put != null) {
			return put;
		}
		if (dataFolder == null || relative.contains("..")) {
			return null;
		}
		File file = new File(dataFolder, relative);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java server.StubServer <port> <dataFolder>");
			System.exit(2);
		}
		StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("listening on " + server.getUrl());
	}
}
