// Stub backend: a small working replacement for the app's servers, which cannot be had here.
// It answers the requests listed in backend.md from the files in its data folder and its own
// state (sessions, donation total, opt-in tokens, saved addresses). HTTPS on 443 for
// service.donate-app.example and webapps.donations.example; HTTP on 80 for the latter's images
// and for www.ads.example.
// Run: java stubs/backend/Backend.java <data dir> <PKCS12 key store> <store password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

	static final String SEP = "&sect;---&sect;";
	static final Pattern IMG = Pattern.compile("src='img/([^']+)'");
	static final SecureRandom RANDOM = new SecureRandom();

	final Path data;
	final Properties settings = new Properties();
	final String sessionName;
	final Set<String> keywords = new LinkedHashSet<>();
	final Set<String> adsLangs = new LinkedHashSet<>();
	long total;
	final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> saved address
	final Set<String> knownUids = ConcurrentHashMap.newKeySet();
	final Map<String, String> tokens = new ConcurrentHashMap<>(); // keyword|uid -> token

	Backend(Path data) throws IOException {
		this.data = data;
		try (var in = Files.newBufferedReader(data.resolve("settings.properties"))) {
			settings.load(in);
		}
		sessionName = settings.getProperty("session.name");
		total = Long.parseLong(settings.getProperty("total"));
		for (String k : settings.getProperty("keywords").split(","))
			keywords.add(k.trim().toUpperCase());
		for (String l : settings.getProperty("ads.langs").split(","))
			adsLangs.add(l.trim());
	}

	public static void main(String[] args) throws Exception {
		Backend b = new Backend(Path.of(args[0]));
		char[] pass = args[2].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (var in = new FileInputStream(args[1])) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress lo = InetAddress.getLoopbackAddress();

		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/webapp/", ex -> b.serve(ex, b::webapp));
		https.createContext("/app/", ex -> b.serve(ex, b::app));
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		// the gallery lists its images with http addresses; nothing else is answered in cleartext
		http.createContext("/app/", ex -> b.serve(ex, (n, q) -> n.startsWith("img/") ? b.file(n) : null));
		http.createContext("/webapps/webapps_ads.php", ex -> b.serve(ex, (n, q) -> b.file("ads.html")));
		https.start();
		http.start();
		System.out.println("backend ready");
	}

	interface Handler {
		byte[] handle(String name, Map<String, String> query) throws Exception;
	}

	void serve(HttpExchange ex, Handler h) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(ex.getHttpContext().getPath().length());
		byte[] body;
		int status = 200;
		try {
			synchronized (this) {
				body = h.handle(name, query(ex.getRequestURI().getRawQuery()));
			}
			if (body == null) {
				status = 404;
				body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(status + " " + ex.getRequestURI());
		ex.getResponseHeaders().set("Content-Type", name.startsWith("img/") ? "image/png" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	byte[] file(String name) throws IOException {
		Path p = data.resolve(name).normalize();
		return p.startsWith(data) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
	}

	String read(Path p) throws IOException {
		return Files.readString(p, StandardCharsets.UTF_8);
	}

	// service.donate-app.example/webapp/
	byte[] webapp(String name, Map<String, String> q) throws Exception {
		switch (name) {
		case "login.php": {
			String id = HexFormat.of().formatHex(RANDOM.generateSeed(8));
			sessions.put(id, "");
			String flag = knownUids.add(q.getOrDefault("uid", "")) ? "rt" : "ok";
			String ads = adsLangs.contains(q.getOrDefault("lang", "")) ? "1" : "0";
			return text(sessionName + "|" + id + "|" + flag + "|" + ads);
		}
		case "cmd-sum-donation.php":
			return text("OK: " + total);
		case "index.php":
			return page(q.getOrDefault("p", ""), q.get("md5"), q.get(sessionName));
		case "cmd-donatedone.php": {
			String uid = q.getOrDefault("uid", "");
			String mes = q.getOrDefault("mes", "").trim().toUpperCase().replaceFirst("^START ", "");
			String tok = q.getOrDefault("tok", "");
			for (Map.Entry<String, String> e : tokens.entrySet()) {
				String[] k = e.getKey().split("\\|", 2);
				if (e.getValue().equals(tok) && k[1].equals(uid) && mes.startsWith(k[0])) {
					total += Long.parseLong(q.get("sum"));
					return text("OK: " + total);
				}
			}
			return text("ERR: invalid token");
		}
		case "cmd-save-address": {
			String session = q.get(sessionName);
			if (session == null || !sessions.containsKey(session))
				return text("ERR: unknown session");
			String adr = String.join(", ", q.getOrDefault("adr", "").split("\\|"));
			if (q.containsKey("attest"))
				adr += " (attestation)";
			if (q.containsKey("invoice"))
				adr += " (invoice, type " + q.get("invoice") + ")";
			sessions.put(session, adr);
			return text("OK");
		}
		case "otherapps.php":
			return file("otherapps.html");
		default:
			return name.startsWith("img/") ? file(name) : null;
		}
	}

	// webapps.donations.example/app/
	byte[] app(String name, Map<String, String> q) throws Exception {
		switch (name) {
		case "cmd-gettoken.php": {
			String keyword = q.getOrDefault("service", "").trim().toUpperCase();
			if (!keywords.contains(keyword))
				return text("ERR: unknown service");
			String token = tokens.computeIfAbsent(keyword + "|" + q.getOrDefault("uid", ""),
					k -> HexFormat.of().formatHex(RANDOM.generateSeed(4)).toUpperCase());
			return text("OK:" + token);
		}
		case "cmd-main-get-gallery":
			return text(gallery("organisations.txt") + "\u00a7" + news(Integer.parseInt(q.getOrDefault("lnews", "0"))));
		case "cmd-sponsors-get-gallery":
			return text(gallery("sponsors.txt"));
		default:
			return name.startsWith("img/") ? file(name) : null;
		}
	}

	// one line a campaign: id|title|desc|imageUrl|imageSize
	String gallery(String list) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(data.resolve(list), StandardCharsets.UTF_8)) {
			if (line.isBlank())
				continue;
			String[] f = line.split("\\|");
			long size = Files.size(data.resolve("img").resolve(f[3]));
			sb.append(f[0]).append('|').append(f[1]).append('|').append(f[2]).append('|')
					.append("http://webapps.donations.example/app/img/").append(f[3]).append('|').append(size).append('\n');
		}
		return sb.toString();
	}

	// the oldest news the device has not seen yet: kind|id|text, or 0
	String news(int lastSeen) throws IOException {
		for (String line : Files.readAllLines(data.resolve("news.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", 3);
			if (f.length == 3 && Integer.parseInt(f[1]) > lastSeen)
				return line;
		}
		return "0";
	}

	byte[] page(String p, String md5, String session) throws Exception {
		String html;
		if (p.startsWith("showpages,")) {
			String[] f = p.split(",");
			if (f.length < 4)
				return null;
			Path dir = data.resolve("bundles").resolve(f[1] + "-" + f[2]);
			if (!Files.isDirectory(dir))
				return null;
			List<Path> pages = new ArrayList<>();
			try (Stream<Path> s = Files.list(dir)) {
				s.filter(x -> x.toString().endsWith(".html")).sorted().forEach(pages::add);
			}
			StringBuilder sb = new StringBuilder(read(data.resolve("bundle-header.html")));
			for (Path x : pages) {
				String n = x.getFileName().toString();
				sb.append(SEP).append(n, 0, n.length() - 5).append(SEP).append(read(x));
			}
			html = sb.append(SEP).append("</body></html>").toString();
		} else {
			Path file = data.resolve("pages").resolve(p + ".html").normalize();
			if (!file.startsWith(data) || !Files.isRegularFile(file))
				return null;
			String adr = session == null ? "" : sessions.getOrDefault(session, "");
			html = read(file).replace("{address}", adr.isEmpty() ? "-" : adr);
		}
		String sum = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text(html)));
		if (sum.equals(md5))
			return text("UNCHANGED\u00a7" + p);
		Set<String> imgs = new LinkedHashSet<>();
		Matcher m = IMG.matcher(html);
		while (m.find())
			imgs.add(m.group(1));
		return text(html.trim() + "\u00a7" + p + "\u00a7" + String.join(":", imgs) + "\u00a7" + sum);
	}
}
