/*
 * Stand-in for the photo services (Flickr, Instagram, 500px, Imgur, Reddit, Facebook Graph and their
 * image hosts), written for this project; it is not those services and talks to none of them. It is
 * the JVM's HTTP(S) proxy on 127.0.0.1: plain-http requests are answered directly, https ones after
 * CONNECT over TLS with the key in System property "stub.keystore". Every answer is computed from the
 * catalogue file (one photo a line: title|owner|description|likes|comments|dislikes) and the request.
 */
package photoservices;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class PhotoServicesStub {
	private static final int IMGUR_PAGE_SIZE = 8;
	private static final int FACEBOOK_ALBUM_SIZE = 3;
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	private static final Pattern IMGUR_GALLERY = Pattern.compile("/3/gallery/hot/viral/(\\d+)\\.json");
	private static final Pattern IMGUR_COMMENTS = Pattern.compile("/3/gallery/image/([^/]+)/comments/count");
	private static final Pattern IMGUR_IMAGE = Pattern.compile("/3/image/([^/]+)");
	private static final Pattern GRAPH_PHOTOS = Pattern.compile("/(\\d+)/photos");
	private static final Pattern FQL_OBJECT_ID = Pattern.compile("object_id\\s*=\\s*'?(\\d+)");

	private record Reply(int status, String type, byte[] body) {
	}

	private record Photo(String title, String owner, String description, int likes, int comments, int dislikes) {
	}

	private final List<Photo> photos = new ArrayList<Photo>();
	/** Image URL without its scheme (host + path) to the index of the photo it shows. */
	private final Map<String, Integer> images = new HashMap<String, Integer>();
	private final List<String> log = new ArrayList<String>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final ServerSocket server;
	private final SSLSocketFactory tls;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "photo-services-stub");
		t.setDaemon(true);
		return t;
	});

	private PhotoServicesStub(File catalogue) throws IOException {
		for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() != 0) {
				String[] f = line.split("\\|", -1);
				photos.add(new Photo(f[0].trim(), f[1].trim(), f[2].trim(), Integer.parseInt(f[3].trim()),
						Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim())));
			}
		}
		for (int i = 0; i < photos.size(); i++) {
			int o = ownerIndex(i);
			for (String size : new String[] { "", "_t", "_m", "_z", "_b", "_o" }) {
				image(url("flickr", i, size), i);
			}
			for (int size = 1; size <= 7; size++) {
				image(url(size <= 4 ? "500px" : "instagram", i, size), i);
			}
			for (String size : new String[] { "l.png", "m.png", "h.png", ".jpg" }) {
				image(url("imgur", i, size), i);
			}
			for (String size : new String[] { "", "s320x320/", "s600x600/", "s2048x2048/" }) {
				image(url("fbcdn-source", i, size), i);
			}
			for (String kind : new String[] { "reddit-thumbnail", "fbcdn-picture", "graph-picture" }) {
				image(url(kind, i, ""), i);
			}
			for (String kind : new String[] { "buddyicon", "instagram-profile", "500px-userpic" }) {
				image(url(kind, o, ""), o);
			}
		}
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, KEYSTORE_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEYSTORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			tls = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		pool.execute(this::acceptLoop);
	}

	/**
	 * Starts the stand-in on an ephemeral 127.0.0.1 port and makes it this JVM's http and https
	 * proxy. The proxy properties stay set after stop(), so nothing reaches other addresses.
	 */
	public static PhotoServicesStub start(File catalogue) throws IOException {
		PhotoServicesStub stub = new PhotoServicesStub(catalogue);
		String port = Integer.toString(stub.server.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		System.setProperty("http.nonProxyHosts", "");
		return stub;
	}

	/** Closes the port and every open connection and waits for their threads to end. */
	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket socket : sockets) {
			close(socket);
		}
		pool.shutdownNow();
		try {
			pool.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A copy of the log so far, one "METHOD host path?query" line per request. */
	public List<String> requests() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	// ---- proxy ----

	private void acceptLoop() {
		try {
			while (true) {
				Socket socket = server.accept();
				sockets.add(socket);
				try {
					pool.execute(() -> connection(socket));
				} catch (RejectedExecutionException e) {
					// stop() ran since accept: no one answers, so the client is not left waiting
					close(socket);
					throw e;
				}
			}
		} catch (IOException | RejectedExecutionException e) {
			// closed by stop()
		}
	}

	/** One request per connection, answered with Connection: close. */
	private void connection(Socket socket) {
		Socket s = socket;
		try {
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			if (requestLine == null) {
				return;
			}
			Map<String, String> headers = readHeaders(in);
			String[] parts = requestLine.split(" ");
			String host;
			String target = parts[1];
			if ("CONNECT".equals(parts[0])) {
				int colon = target.lastIndexOf(':');
				host = target.substring(0, colon);
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				s.getOutputStream().flush();
				SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, Integer.parseInt(target.substring(colon + 1)), true);
				ssl.setUseClientMode(false);
				s = ssl;
				sockets.add(s);
				in = s.getInputStream();
				requestLine = readLine(in);
				if (requestLine == null) {
					return;
				}
				headers = readHeaders(in);
				parts = requestLine.split(" ");
				target = parts[1];
			} else {
				// absolute URI: http://host[:port]/path?query
				int slash = target.indexOf('/', target.indexOf("://") + 3);
				host = target.substring(target.indexOf("://") + 3, slash < 0 ? target.length() : slash);
				target = slash < 0 ? "/" : target.substring(slash);
				if (host.indexOf(':') >= 0) {
					host = host.substring(0, host.indexOf(':'));
				}
			}
			host = host.toLowerCase();
			String length = headers.get("content-length");
			byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length.trim()));
			synchronized (log) {
				log.add(parts[0] + " " + host + " " + target);
			}
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = params(q < 0 ? "" : target.substring(q + 1));
			params.putAll(params(new String(body, StandardCharsets.ISO_8859_1)));
			Reply reply = answer(host, path, params, headers);
			String reason = switch (reply.status) {
			case 200 -> "OK";
			case 400 -> "Bad Request";
			case 403 -> "Forbidden";
			default -> "Not Found";
			};
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + reply.status + " " + reason + "\r\nContent-Type: " + reply.type
					+ "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(reply.body);
			out.flush();
		} catch (IOException e) {
			// the client went away or the stand-in stopped
		} finally {
			close(s);
			sockets.remove(s);
			sockets.remove(socket);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				return line.length() == 0 ? null : line.toString();
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && line.length() != 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	// ---- services ----

	private Reply answer(String host, String path, Map<String, String> p, Map<String, String> headers) throws IOException {
		if (host.equals("api.flickr.com") && path.startsWith("/services/rest")) {
			return flickr(p);
		} else if (host.equals("api.instagram.com") && path.equals("/v1/media/popular")) {
			return instagram(p);
		} else if (host.equals("api.500px.com") && path.equals("/v1/photos")) {
			return px500(p);
		} else if (host.equals("api.imgur.com")) {
			return imgur(path, p, headers);
		} else if (host.equals("www.reddit.com") && path.equals("/r/pics.json")) {
			return reddit(p);
		} else if (host.equals("graph.facebook.com")) {
			return facebook(path, p);
		}
		return picture(host + path);
	}

	private Reply flickr(Map<String, String> p) {
		// There is no api_key check; Flickr answers stat fail with code 100, Invalid API Key, when
		// the key is missing or unknown.
		String method = p.get("method");
		if ("flickr.interestingness.getList".equals(method) || "flickr.photos.getRecent".equals(method)) {
			// per_page has no upper bound here; Flickr caps it at 500.
			int perPage = Math.max(1, number(p, "per_page", 100));
			int pages = (photos.size() + perPage - 1) / perPage;
			// like Flickr, a page past the end answers with the last page
			int page = Math.max(1, Math.min(number(p, "page", 1), pages));
			List<Object> list = new ArrayList<Object>();
			for (int i = (page - 1) * perPage; i < Math.min(photos.size(), page * perPage); i++) {
				list.add(object("id", Integer.toString(id(i)), "secret", secret(i), "server", server(i),
						"farm", farm(i), "title", photos.get(i).title()));
			}
			return json(200, object("photos", object("page", page, "pages", pages, "perpage", perPage,
					"total", photos.size(), "photo", list), "stat", "ok"));
		}
		if (!"flickr.photos.getFavorites".equals(method) && !"flickr.photos.getInfo".equals(method)) {
			return json(200, object("stat", "fail", "code", 112, "message", "Method \"" + method + "\" not found"));
		}
		Integer i = find(p.get("photo_id"), n -> Integer.toString(id(n)));
		if (i == null) {
			return json(200, object("stat", "fail", "code", 1, "message", "Photo not found"));
		}
		Photo photo = photos.get(i);
		if ("flickr.photos.getFavorites".equals(method)) {
			// Only the total is returned; Flickr's getFavorites also lists the people who
			// favourited the photo, with paging fields.
			return json(200, object("photo", object("total", Integer.toString(photo.likes())), "stat", "ok"));
		}
		int o = ownerIndex(i);
		return json(200, object("photo", object(
				"owner", object("nsid", nsid(o), "username", photo.owner(), "iconserver", server(o), "iconfarm", farm(o)),
				"description", object("_content", photo.description()),
				"comments", object("_content", Integer.toString(photo.comments()))), "stat", "ok"));
	}

	/** The first count photos (all when count is missing). */
	private Reply instagram(Map<String, String> p) {
		List<Object> data = new ArrayList<Object>();
		// There is no client_id or access_token check; Instagram's API answers 400 with an OAuth
		// error when both are missing.
		int count = Math.min(photos.size(), number(p, "count", photos.size()));
		for (int i = 0; i < count; i++) {
			Photo photo = photos.get(i);
			data.add(object("images", object(
					"thumbnail", object("url", url("instagram", i, 5)),
					"low_resolution", object("url", url("instagram", i, 6)),
					"standard_resolution", object("url", url("instagram", i, 7))),
					"caption", object("text", photo.title()),
					"user", object("username", photo.owner(), "profile_picture", url("instagram-profile", ownerIndex(i), "")),
					"comments", object("count", photo.comments()),
					"likes", object("count", photo.likes())));
		}
		return json(200, object("meta", object("code", 200), "data", data));
	}

	private Reply px500(Map<String, String> p) {
		// There is no consumer_key check and no cap on rpp; 500px requires the key and allows at
		// most 100 photos a page.
		int perPage = Math.max(1, number(p, "rpp", 20));
		int page = Math.max(1, number(p, "page", 1));
		int size = number(p, "image_size", 2);
		List<Object> list = new ArrayList<Object>();
		for (int i = (page - 1) * perPage; i < Math.min(photos.size(), page * perPage); i++) {
			Photo photo = photos.get(i);
			list.add(object("id", id(i), "name", photo.title(), "description", photo.description(), "image_url", url("500px", i, size),
					"user", object("username", photo.owner(), "userpic_url", url("500px-userpic", ownerIndex(i), "")),
					"votes_count", photo.likes(), "comments_count", photo.comments()));
		}
		return json(200, object("current_page", page, "total_pages", (photos.size() + perPage - 1) / perPage,
				"photos", list));
	}

	private Reply imgur(String path, Map<String, String> p, Map<String, String> headers) {
		if (path.equals("/oauth2/token/") || path.equals("/oauth2/token")) {
			// Only refresh_token is checked; Imgur's token endpoint also requires client_id,
			// client_secret and grant_type.
			String refreshToken = p.get("refresh_token");
			if (refreshToken == null || refreshToken.length() == 0) {
				return imgurError(400, "refresh_token is missing");
			}
			return json(200, object("access_token", token("access:" + refreshToken), "expires_in", 3600,
					"token_type", "bearer", "refresh_token", token("refresh:" + refreshToken)));
		}
		String authorization = headers.get("authorization");
		// Only Client-ID is accepted; Imgur also takes Authorization: Bearer with an access token.
		if (authorization == null || !authorization.startsWith("Client-ID ")) {
			return imgurError(403, "Authentication required");
		}
		Matcher m = IMGUR_GALLERY.matcher(path);
		if (m.matches()) {
			int page = Integer.parseInt(m.group(1));
			List<Object> data = new ArrayList<Object>();
			for (int i = page * IMGUR_PAGE_SIZE; i < Math.min(photos.size(), (page + 1) * IMGUR_PAGE_SIZE); i++) {
				Photo photo = photos.get(i);
				// every item is a single image (no album "cover")
				data.add(object("id", imgurId(i), "title", photo.title(), "type", "image/png",
						"ups", photo.likes(), "downs", photo.dislikes(), "account_url", photo.owner()));
			}
			return json(200, object("data", data, "success", true, "status", 200));
		}
		Matcher comments = IMGUR_COMMENTS.matcher(path);
		Matcher image = IMGUR_IMAGE.matcher(path);
		Integer i = comments.matches() ? find(comments.group(1), this::imgurId)
				: image.matches() ? find(image.group(1), this::imgurId) : null;
		if (i == null) {
			return imgurError(404, "Unable to find an image with the id");
		}
		Photo photo = photos.get(i);
		if (comments.matches()) {
			return json(200, object("data", photo.comments(), "success", true, "status", 200));
		}
		return json(200, object("data", object("id", imgurId(i), "title", photo.title(), "description", photo.description(),
				"type", "image/png"), "success", true, "status", 200));
	}

	private Reply imgurError(int status, String error) {
		return json(status, object("data", object("error", error), "success", false, "status", status));
	}

	private Reply reddit(Map<String, String> p) {
		int start = 0;
		if (p.get("after") != null) {
			Integer after = find(p.get("after"), this::redditName);
			start = after == null ? photos.size() : after + 1;
		}
		// limit has no cap here; Reddit returns at most 100 items a page.
		int end = Math.min(photos.size(), start + Math.max(1, number(p, "limit", 25)));
		List<Object> children = new ArrayList<Object>();
		for (int i = start; i < end; i++) {
			Photo photo = photos.get(i);
			children.add(object("kind", "t3", "data", object("name", redditName(i), "title", photo.title(),
					"thumbnail", url("reddit-thumbnail", i, ""), "url", url("imgur", i, ".jpg"), "author", photo.owner(),
					"num_comments", photo.comments(), "ups", photo.likes(), "downs", photo.dislikes())));
		}
		return json(200, object("kind", "Listing", "data", object(
				"after", end < photos.size() ? redditName(end - 1) : null, "children", children)));
	}

	private Reply facebook(String path, Map<String, String> p) throws IOException {
		String token = p.get("access_token");
		// Any other non-empty token is accepted; Facebook validates the token and rejects expired
		// or unknown ones.
		if (token == null || token.length() == 0 || token.equals("null")) {
			return json(400, object("error", object("message", "An active access token must be used to query information about the current user.",
					"type", "OAuthException", "code", 2500)));
		}
		int albums = (photos.size() + FACEBOOK_ALBUM_SIZE - 1) / FACEBOOK_ALBUM_SIZE;
		Matcher m;
		if (path.equals("/me/albums")) {
			int offset = Math.max(0, number(p, "offset", 0));
			List<Object> data = new ArrayList<Object>();
			for (int a = offset; a < Math.min(albums, offset + number(p, "limit", 25)); a++) {
				data.add(object("id", albumId(a), "name", "Album " + (a + 1),
						"cover_photo", Integer.toString(id(a * FACEBOOK_ALBUM_SIZE))));
			}
			// The lists carry no paging object; the Graph API adds one, with cursors and next
			// links.
			return json(200, object("data", data));
		} else if (path.equals("/fql")) {
			// Only the object_id is read from the FQL text, and the rest of the query is ignored;
			// Facebook runs the whole query.
			m = FQL_OBJECT_ID.matcher(p.getOrDefault("q", ""));
			Integer i = m.find() ? find(m.group(1), n -> Integer.toString(id(n))) : null;
			List<Object> data = new ArrayList<Object>();
			if (i != null) {
				data.add(object("comment_info", object("comment_count", photos.get(i).comments()),
						"like_info", object("like_count", photos.get(i).likes())));
			}
			return json(200, object("data", data));
		} else if ((m = GRAPH_PHOTOS.matcher(path)).matches()) {
			Integer a = find(m.group(1), this::albumId);
			if (a != null && a < albums) {
				List<Object> data = new ArrayList<Object>();
				for (int i = a * FACEBOOK_ALBUM_SIZE; i < Math.min(photos.size(), (a + 1) * FACEBOOK_ALBUM_SIZE); i++) {
					data.add(object("id", Integer.toString(id(i)), "name", photos.get(i).title(),
							"picture", url("fbcdn-picture", i, ""), "source", url("fbcdn-source", i, "")));
				}
				return json(200, object("data", data));
			}
		}
		// A Graph picture URL is answered with the image itself, where Facebook answers 302 and
		// redirects to the CDN image.
		Reply picture = picture("graph.facebook.com" + path);
		return picture.status == 200 ? picture
				: json(404, object("error", object("message", "Unsupported get request.", "type", "GraphMethodException", "code", 100)));
	}

	/** A 64x48 image in the photo's own solid colour, PNG for ".png" paths and JPEG otherwise. */
	private Reply picture(String hostAndPath) throws IOException {
		Integer i = images.get(hostAndPath);
		if (i == null) {
			return new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
		}
		// Every size suffix of a photo gets the same 64x48 image, where the services serve a
		// different size for each suffix.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[64 * 48];
		Arrays.fill(pixels, colour(i));
		image.setRGB(0, 0, 64, 48, pixels, 0, 64);
		String format = hostAndPath.endsWith(".png") ? "png" : "jpeg";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, format, bytes);
		return new Reply(200, "image/" + format, bytes.toByteArray());
	}

	// ---- ids and URLs per photo index ----

	/** The RGB colour of the photo at catalogue index i: hues a golden angle apart. */
	private static int colour(int i) {
		return java.awt.Color.HSBtoRGB((i * 0.618034f) % 1f, 0.8f, 0.9f) & 0xFFFFFF;
	}

	/** The index of the owner's first photo, which stands for the owner (icons, nsid). */
	private int ownerIndex(int i) {
		for (int o = 0; o < i; o++) {
			if (photos.get(o).owner().equals(photos.get(i).owner())) {
				return o;
			}
		}
		return i;
	}

	private Integer find(String id, IntFunction<String> idOf) {
		for (int i = 0; id != null && i < photos.size(); i++) {
			if (id.equals(idOf.apply(i))) {
				return i;
			}
		}
		return null;
	}

	private void image(String url, int i) {
		images.put(url.substring(url.indexOf("://") + 3), i);
	}

	private static int id(int i) {
		return 100001 + i;
	}

	private static String secret(int i) {
		return String.format("%08x", id(i) * 0x9E3779B1);
	}

	private static String server(int i) {
		return Integer.toString(7000 + i % 10);
	}

	private static int farm(int i) {
		return 1 + i % 9;
	}

	private static String nsid(int o) {
		return id(o) + "@N00";
	}

	private String imgurId(int i) {
		return Integer.toString(id(i), 36);
	}

	private String redditName(int i) {
		return "t3_" + imgurId(i);
	}

	private String albumId(int a) {
		return Integer.toString(900001 + a);
	}

	/** The image URL of the given kind for photo (or owner) index i; size is the size part. */
	private String url(String kind, int i, Object size) {
		String name = id(i) + "_" + secret(i);
		return switch (kind) {
		case "flickr" -> "http://farm" + farm(i) + ".staticflickr.com/" + server(i) + "/" + name + size + ".jpg";
		case "buddyicon" -> "http://farm" + farm(i) + ".staticflickr.com/" + server(i) + "/buddyicons/" + nsid(i) + ".jpg";
		case "instagram" -> "http://distilleryimage" + i % 10 + ".instagram.com/" + name + "_" + size + ".jpg";
		case "instagram-profile" -> "http://images.instagram.com/profiles/profile_" + id(i) + "_75sq.jpg";
		case "500px" -> "http://ppcdn.500px.org/" + id(i) + "/" + secret(i) + "/" + size + ".jpg";
		case "500px-userpic" -> "http://pacdn.500px.org/" + id(i) + "/" + secret(i) + ".jpg";
		case "imgur" -> "http://i.imgur.com/" + imgurId(i) + size;
		case "reddit-thumbnail" -> "http://b.thumbs.redditmedia.com/" + secret(i) + ".jpg";
		case "fbcdn-source" -> "http://sphotos-a.xx.fbcdn.net/hphotos-snc6/" + size + name + "_n.jpg";
		case "fbcdn-picture" -> "http://photos-a.xx.fbcdn.net/hphotos-snc6/" + name + "_s.jpg";
		default -> "https://graph.facebook.com/" + id(i) + "/picture";
		};
	}

	// ---- values and JSON ----

	private static int number(Map<String, String> p, String key, int missing) {
		try {
			return Integer.parseInt(p.get(key));
		} catch (NumberFormatException e) {
			return missing;
		}
	}

	private static String token(String seed) {
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	private static Map<String, Object> object(Object... keysAndValues) {
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		for (int k = 0; k < keysAndValues.length; k += 2) {
			object.put((String) keysAndValues[k], keysAndValues[k + 1]);
		}
		return object;
	}

	private static Reply json(int status, Object value) {
		StringBuilder text = new StringBuilder();
		write(text, value);
		return new Reply(status, "application/json; charset=utf-8", text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void write(StringBuilder text, Object value) {
		if (value instanceof Map<?, ?> map) {
			text.append('{');
			String separator = "";
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				write(text.append(separator), entry.getKey());
				write(text.append(':'), entry.getValue());
				separator = ",";
			}
			text.append('}');
		} else if (value instanceof List<?> list) {
			text.append('[');
			for (int k = 0; k < list.size(); k++) {
				write(text.append(k == 0 ? "" : ","), list.get(k));
			}
			text.append(']');
		} else if (value instanceof String string) {
			// catalogue text has no line breaks; tabs are the only control characters it can hold
			text.append('"').append(string.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t")).append('"');
		} else {
			text.append(value);
		}
	}
}
