package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the services outside the app (stubs/): the app's backend, the crash-report
 * endpoint, Twitter, Facebook's Graph service, a link shortener, and the feed, page and image
 * hosting that runs need. It answers from its seed (stubs/seed) and from what clients sent, kept
 * in an in-memory SQLite database; every call is recorded in the calls table.
 *
 * The catalogue tables key rows with an INTEGER PRIMARY KEY, so their rowids survive the VACUUM
 * that the app runs on them.
 *
 * Seed placeholders: {base} is BASE, {feeds} is FEEDS.
 *
 * Settings (system properties): stub.port (18080), stub.reportPort (80, for the crash reports),
 * stub.seed (stubs/seed).
 */
public class LocalServer {
	public static final int PORT = Integer.getInteger("stub.port", 18080);
	public static final int REPORT_PORT = Integer.getInteger("stub.reportPort", 80);
	public static final String BASE = "http://127.0.0.1:" + PORT + "/";
	/**
	 * The same server under a host name (stubs/hosts), for the custom feeds and their pages: the
	 * getfeed parser builds story ids from a host's domain, which an IP address does not have.
	 */
	public static final String FEEDS = "http://feeds.example:" + PORT + "/";
	private static LocalServer instance;

	private final Connection db;
	private final Path seed;
	private final long startSeconds = System.currentTimeMillis() / 1000;
	private final Map<String, byte[]> catalogues = new HashMap<String, byte[]>();

	/** Starts the server once; when the port is taken, the server already running there is used. */
	public static synchronized void start() throws IOException, SQLException {
		if (instance != null)
			return;
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		} catch (BindException e) {
			return;
		}
		instance = new LocalServer();
		http.createContext("/", exchange -> instance.handle(exchange));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		// The crash reports go to a fixed host without a port (stubs/hosts maps it here).
		try {
			HttpServer reports = HttpServer.create(new InetSocketAddress("127.0.0.1", REPORT_PORT), 50);
			reports.createContext("/celeb/stack_trace.php", exchange -> instance.handle(exchange));
			reports.setExecutor(Executors.newCachedThreadPool());
			reports.start();
		} catch (IOException e) {
			System.err.println("Local server: no crash reports, port " + REPORT_PORT + " is not free: " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Local server at " + BASE);
	}

	private LocalServer() throws IOException, SQLException {
		System.setProperty("java.awt.headless", "true");
		db = DriverManager.getConnection("jdbc:sqlite::memory:");
		seed = Paths.get(System.getProperty("stub.seed", "stubs/seed"));
		try (Statement st = db.createStatement()) {
			st.executeUpdate("CREATE TABLE calls(path TEXT, body TEXT)");
			st.executeUpdate("CREATE TABLE short_link(url TEXT NOT NULL)");
			st.executeUpdate("CREATE TABLE tw_token(token TEXT, secret TEXT, verifier TEXT, user_id INTEGER, access INTEGER)");
			st.executeUpdate("CREATE TABLE fb_token(token TEXT, user_id INTEGER, perms TEXT, expires INTEGER)");
			for (String sql : new String(Files.readAllBytes(seed.resolve("seed.sql")), StandardCharsets.UTF_8)
					.replace("{base}", BASE).replace("{feeds}", FEEDS).split(";\\s*\\n"))
				if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty())
					st.executeUpdate(sql);
		}
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		try {
			record(path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()),
					new String(body, StandardCharsets.UTF_8));
			if (path.startsWith("/celeb/dbs/") && path.endsWith(".db.gz"))
				send(ex, 200, "application/octet-stream", catalogue(path.substring(11, path.length() - 6)));
			else if (path.equals("/celeb/geo/pivot_weight.php"))
				send(ex, 200, "text/xml; charset=UTF-8", weights(q).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/celeb/feedsearch.php"))
				send(ex, 200, "text/xml; charset=UTF-8", search(q).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/celeb/geo/pivot_feed.php"))
				send(ex, 200, "text/xml; charset=UTF-8", pivotFeed(q).getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/celeb/geo/upd_"))
				send(ex, 200, "text/plain", update(path.substring(15), q).getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/feeds/"))
				feed(ex, path.substring(7));
			else if (path.startsWith("/article/") && path.endsWith(".html"))
				article(ex, path);
			else if (path.startsWith("/site/") && path.endsWith(".html"))
				page(ex, path.substring(6, path.length() - 5));
			else if (path.startsWith("/img/"))
				send(ex, 200, "image/png", image(path.substring(5), q));
			else if (path.startsWith("/graph/"))
				graph(ex, path.substring(7), ex.getRequestMethod().equals("POST") ? query(new String(body, StandardCharsets.UTF_8)) : q);
			else if (path.startsWith("/twitter/"))
				twitter(ex, path.substring(9), q);
			else if (path.equals("/shorten"))
				shorten(ex, q.get("longUrl"));
			else if (path.startsWith("/s/"))
				expand(ex, path.substring(3));
			else if (path.equals("/celeb/stack_trace.php") && ex.getRequestMethod().equals("POST"))
				send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/stub/story"))
				send(ex, 200, "text/plain", addStory(q).getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/stub/calls"))
				send(ex, 200, "text/plain; charset=UTF-8", calls(q.get("prefix")).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (SQLException | RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- the app's backend

	/** Builds celeb.db, sources.db or feedsource.db from the seed and gzips it. */
	private byte[] catalogue(String name) throws SQLException, IOException {
		if (!catalogues.containsKey(name)) {
			File file = File.createTempFile(name, ".db");
			file.delete();
			String[] sql;
			switch (name) {
			case "celeb":
				sql = new String[] { "CREATE TABLE c.celeb(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, FB_pic_url TEXT, description TEXT, alias TEXT, language TEXT)",
						"INSERT INTO c.celeb(_id, name, FB_pic_url, description, alias, language) SELECT rowid, name, FB_pic_url, description, alias, language FROM celeb",
						"CREATE VIRTUAL TABLE c.ft_celeb USING fts3(name TEXT, alias TEXT)",
						"INSERT INTO c.ft_celeb(rowid, name, alias) SELECT rowid, name, alias FROM celeb" };
				break;
			case "sources":
				sql = new String[] { "CREATE TABLE c.sources(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, icon_url TEXT, logo_url TEXT, description TEXT, language TEXT)",
						"INSERT INTO c.sources(_id, name, icon_url, logo_url, description, language) SELECT rowid, name, icon_url, logo_url, description, language FROM sources",
						"CREATE VIRTUAL TABLE c.ft_sources USING fts3(name TEXT, description TEXT)",
						"INSERT INTO c.ft_sources(rowid, name, description) SELECT rowid, name, description FROM sources" };
				break;
			case "feedsource":
				sql = new String[] { "CREATE TABLE c.feedsource(_id INTEGER PRIMARY KEY, name TEXT NOT NULL, icon_url TEXT, language TEXT)",
						"INSERT INTO c.feedsource(_id, name, icon_url, language) SELECT rowid, name, icon_url, language FROM feedsource" };
				break;
			default:
				throw new IllegalArgumentException("no catalogue " + name);
			}
			try (Statement st = db.createStatement()) {
				st.execute("ATTACH DATABASE '" + file.getAbsolutePath() + "' AS c");
				try {
					for (String s : sql)
						st.execute(s);
				} finally {
					st.execute("DETACH DATABASE c");
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(Files.readAllBytes(file.toPath()));
			}
			file.delete();
			catalogues.put(name, out.toByteArray());
		}
		return catalogues.get(name);
	}

	private static String table(Map<String, String> q) {
		return "0".equals(q.get("pivotType")) ? "celeb" : "sources";
	}

	/** The weights of celebs (pivotType 0) or sites (2), and the ids followed by default. */
	private String weights(Map<String, String> q) throws SQLException {
		String table = table(q);
		StringBuilder follow = new StringBuilder(), rows = new StringBuilder();
		try (ResultSet rs = db.createStatement().executeQuery("SELECT rowid, weight, follow FROM " + table + " ORDER BY rowid")) {
			while (rs.next()) {
				if (rs.getInt(3) == 1)
					follow.append(follow.length() > 0 ? "," : "").append(rs.getLong(1));
				rows.append("<r w=\"").append(rs.getDouble(2)).append("\" i=\"").append(rs.getLong(1)).append("\"/>");
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feeds follow=\"" + follow + "\">" + rows + "</feeds>";
	}

	/** The newest stories of a site (pivotType 2) or of a celeb (0), in the row format of feedsearch.php. */
	private String pivotFeed(Map<String, String> q) throws SQLException {
		String where = "0".equals(q.get("pivotType")) ? "',' || s.celeb_ids || ',' LIKE '%,' || ? || ',%'" : "f.source_id = ?";
		return stories(where + " ORDER BY s.age, s.rowid DESC LIMIT ?", q.get("id"), num(q, "num_rec", 20));
	}

	/**
	 * Stories whose title or text has every word of search ("new* york* ") as a word start,
	 * newest first, num_rec of them from first_rec on.
	 */
	private String search(Map<String, String> q) throws SQLException {
		StringBuilder where = new StringBuilder("1");
		java.util.List<Object> args = new java.util.ArrayList<Object>();
		for (String word : q.getOrDefault("search", "").split("[\\s*]+")) {
			if (word.isEmpty())
				continue;
			where.append(" AND (' ' || s.title || ' ' || s.text) LIKE ?");
			args.add("% " + word + "%");
		}
		args.add(num(q, "num_rec", 20));
		args.add(num(q, "first_rec", 0));
		return stories(where + " ORDER BY s.age, s.rowid DESC LIMIT ? OFFSET ?", args.toArray());
	}

	/** Story rows as XML, from a where clause over story s joined with feedsource f. */
	private String stories(String where, Object... args) throws SQLException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feeds>");
		try (PreparedStatement ps = db.prepareStatement("SELECT s.rowid, s.feedsource_id, f.source_id, s.disptype, s.age, s.celeb_ids, "
				+ "s.title, s.text, s.html, s.image FROM story s JOIN feedsource f ON f.rowid = s.feedsource_id WHERE " + where)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String html = rs.getString(9) != null ? rs.getString(9) : "<p>" + esc(rs.getString(8)) + "</p>";
					xml.append("<row feedid=\"").append(rs.getLong(1)).append("\" source=\"").append(rs.getLong(2))
							.append("\" sourceId=\"").append(rs.getLong(3)).append("\" disptype=\"").append(esc(rs.getString(4)))
							.append("\" pub_date=\"").append(startSeconds - 60L * rs.getLong(5)).append("\" celebIds=\"")
							.append(esc(rs.getString(6))).append("\" title=\"").append(esc(rs.getString(7))).append("\" text=\"")
							.append(esc(rs.getString(8))).append("\" html=\"").append(esc(html)).append("\">");
					xml.append("<link url=\"").append(BASE).append("site/").append(rs.getLong(1)).append(".html\" fp=\"0\" lp=\"0\"/>");
					if (rs.getString(10) != null)
						xml.append("<image url=\"").append(BASE).append("img/").append(esc(rs.getString(10)))
								.append(".png?w=320&amp;h=200\" width=\"320\" height=\"200\"/>");
					xml.append("</row>");
				}
			}
		}
		return xml.append("</feeds>").toString();
	}

	/** Follow counts and the custom pivots users add; the answer is not read by the app. */
	private String update(String call, Map<String, String> q) throws SQLException {
		if (call.equals("celeb_follow_count.php") || call.equals("source_follow_count.php")) {
			String table = call.startsWith("celeb") ? "celeb" : "sources";
			try (PreparedStatement ps = db.prepareStatement("UPDATE " + table + " SET followers = followers + ? WHERE rowid = ?")) {
				ps.setInt(1, Integer.parseInt(q.get("follow")));
				ps.setLong(2, Long.parseLong(q.get("id")));
				return ps.executeUpdate() == 1 ? "OK" : "UNKNOWN";
			}
		}
		return "OK";
	}

	// ---------------------------------------------------------------- pages and images

	/** A story's web page. */
	private void page(HttpExchange ex, String id) throws IOException, SQLException {
		try (PreparedStatement ps = db.prepareStatement("SELECT title, text, image FROM story WHERE rowid = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					send(ex, 404, "text/html", "<html><body>no such story</body></html>".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String img = rs.getString(3) == null ? "" : "<img src=\"" + BASE + "img/" + esc(rs.getString(3)) + ".png?w=320&amp;h=200\" width=\"320\" height=\"200\">";
				send(ex, 200, "text/html; charset=UTF-8", ("<html><head><title>" + esc(rs.getString(1)) + "</title></head><body><h1>"
						+ esc(rs.getString(1)) + "</h1>" + img + "<p>" + esc(rs.getString(2)) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** A custom feed from seed/feeds, its dates set relative to now. */
	private void feed(HttpExchange ex, String name) throws IOException {
		String feed = feedText(name);
		if (feed == null)
			send(ex, 404, "text/plain", "no such feed".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, (name.endsWith(".atom") ? "application/atom+xml" : "application/rss+xml") + "; charset=UTF-8",
					feed.getBytes(StandardCharsets.UTF_8));
	}

	private String feedText(String name) throws IOException {
		Path file = seed.resolve("feeds").resolve(name);
		if (name.contains("/") || !Files.isRegularFile(file))
			return null;
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{feeds}", FEEDS);
		Matcher m = Pattern.compile("\\{(rfc822|rfc3339):(\\d+)\\}").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			ZonedDateTime time = ZonedDateTime.now(ZoneOffset.UTC).withNano(0).minusMinutes(Long.parseLong(m.group(2)));
			m.appendReplacement(sb, (m.group(1).equals("rfc822") ? DateTimeFormatter.RFC_1123_DATE_TIME : DateTimeFormatter.ISO_INSTANT).format(time));
		}
		return m.appendTail(sb).toString();
	}

	/** The page that a custom feed's item links to, made from that item. */
	private void article(HttpExchange ex, String path) throws IOException {
		try (DirectoryStream<Path> feeds = Files.newDirectoryStream(seed.resolve("feeds"))) {
			for (Path file : feeds) {
				Matcher m = Pattern.compile("<(item|entry)>(.*?)</\\1>", Pattern.DOTALL).matcher(feedText(file.getFileName().toString()));
				while (m.find()) {
					if (!m.group(2).contains(FEEDS + path.substring(1)))
						continue;
					String title = tag(m.group(2), "title"), text = tag(m.group(2), "description|summary");
					String image = FEEDS + "img" + path.substring(8, path.length() - 5) + ".png?w=400&h=300";
					send(ex, 200, "text/html; charset=UTF-8", ("<html><head><title>" + title + "</title><meta property=\"og:image\" content=\""
							+ image + "\"/></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		}
		send(ex, 404, "text/html", "<html><body>no such article</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private static String tag(String xml, String names) {
		Matcher m = Pattern.compile("<(" + names + ")>(.*?)</\\1>", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2) : "";
	}

	/** A PNG of the asked size (w, h; 96 by default), its colour taken from its name. */
	private static byte[] image(String name, Map<String, String> q) throws IOException {
		BufferedImage img = new BufferedImage(num(q, "w", 96), num(q, "h", 96), BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.8f);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- Facebook

	/** The Graph calls the app makes, for the person who signs in; every call but sign-in needs a valid token. */
	private void graph(HttpExchange ex, String call, Map<String, String> p) throws IOException, SQLException {
		long now = System.currentTimeMillis() / 1000;
		boolean post = ex.getRequestMethod().equals("POST");
		// Any request for a token here gets one: only scope is read, and the code, client id and
		// secret are never checked. The real Graph service refuses an access_token request whose
		// code or app secret is wrong.
		if (call.equals("oauth/access_token")) {
			String token = random();
			update("INSERT INTO fb_token VALUES (?, (SELECT id FROM fb_user WHERE account = 1), ?, ?)", token, p.getOrDefault("scope", ""), now + 5184000);
			graphSend(ex, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":5184000}");
			return;
		}
		String user = one("SELECT user_id FROM fb_token WHERE token = ? AND expires > ?", p.get("access_token"), now);
		if (user == null) {
			graphSend(ex, 400, "{\"error\":{\"message\":\"Error validating access token\",\"type\":\"OAuthException\"}}");
			return;
		}
		String id = call.contains("/") ? call.substring(0, call.indexOf('/')) : call;
		String edge = call.contains("/") ? call.substring(call.indexOf('/') + 1) : "";
		if (id.equals("me"))
			id = user;
		String json;
		if (call.equals("oauth/extend")) {
			update("UPDATE fb_token SET expires = ? WHERE token = ?", now + 5184000, p.get("access_token"));
			json = "{\"expires_in\":5184000}";
		} else if (call.equals("auth/logout")) {
			update("DELETE FROM fb_token WHERE token = ?", p.get("access_token"));
			json = "true";
		} else if (call.isEmpty() && post) {
			// A batch of picture requests; its JSON may carry a trailing comma, so only the URLs are read.
			StringBuilder batch = new StringBuilder("[");
			for (Matcher m = Pattern.compile("\"relative_url\"\\s*:\\s*\"(\\d+)/picture[^\"]*\"").matcher(p.getOrDefault("batch", "")); m.find();)
				batch.append(batch.length() > 1 ? "," : "").append("{\"code\":302,\"headers\":[{\"name\":\"Location\",\"value\":")
						.append(jsonString(one("SELECT picture FROM fb_user WHERE id = ?", m.group(1)))).append("}],\"body\":null}");
			json = batch.append("]").toString();
		} else if (id.equals("search")) {
			json = "{\"data\":" + list(query("SELECT id, name, username, category, picture FROM fb_user WHERE category IS NOT NULL AND name LIKE ? LIMIT 20 OFFSET ?",
					"%" + p.getOrDefault("q", "") + "%", num(p, "offset", 0)), 1) + "}";
		} else if (edge.isEmpty()) {
			json = list(query("SELECT id, name, username, category, picture FROM fb_user WHERE id = ?", id), 1);
			json = json.length() > 2 ? json.substring(1, json.length() - 1) : null;
		} else if (edge.equals("permissions")) {
			StringBuilder perms = new StringBuilder();
			for (String perm : one("SELECT perms FROM fb_token WHERE token = ?", p.get("access_token")).split(","))
				if (!perm.isEmpty())
					perms.append(perms.length() > 0 ? "," : "").append(jsonString(perm)).append(":1");
			json = "{\"data\":[{" + perms + "}]}";
		} else if (edge.equals("home") || (edge.equals("posts") && !post)) {
			String where = edge.equals("home") ? "p.from_id IN (SELECT friend_id FROM fb_friend WHERE user_id = ?) AND p.link IS NOT NULL" : "p.from_id = ?";
			json = "{\"data\":" + posts(where + " ORDER BY p.age LIMIT ?", id, num(p, "limit", 25)) + "}";
		} else if (edge.equals("feed") && post) {
			if (!("," + one("SELECT perms FROM fb_token WHERE token = ?", p.get("access_token")) + ",").contains(",publish_stream,")) {
				graphSend(ex, 403, "{\"error\":{\"message\":\"(#200) The user hasn't authorized the application to perform this action\",\"type\":\"OAuthException\"}}");
				return;
			}
			long postId = 1 + Long.parseLong(one("SELECT max(id) FROM fb_post"));
			update("INSERT INTO fb_post(id, from_id, message, link, name, description, picture, age) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", postId, user,
					p.get("message"), p.get("link"), p.get("name"), p.get("description"), p.get("picture"), (startSeconds - now) / 60);
			json = "{\"id\":\"" + user + "_" + postId + "\"}";
		} else if (edge.equals("comments") && post) {
			long commentId = 1 + Long.parseLong(one("SELECT max(id) FROM fb_comment"));
			update("INSERT INTO fb_comment VALUES (?, ?, ?, ?, ?)", commentId, id, user, p.get("message"), (startSeconds - now) / 60);
			json = "{\"id\":\"" + commentId + "\"}";
		} else if (edge.equals("comments")) {
			json = "{\"data\":" + comments(id) + "}";
		} else if (edge.equals("likes") && post) {
			update("INSERT INTO fb_like SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM fb_like WHERE post_id = ? AND user_id = ?)", id, user, id, user);
			json = "true";
		} else if (edge.equals("likes")) {
			json = "{\"data\":" + list(query("SELECT u.id, u.name FROM fb_like l JOIN fb_user u ON u.id = l.user_id WHERE l.post_id = ?", id), 1) + "}";
		} else {
			json = null;
		}
		if (json == null)
			graphSend(ex, 404, "{\"error\":{\"message\":\"Unknown path " + call + "\",\"type\":\"GraphMethodException\"}}");
		else
			graphSend(ex, 200, json);
	}

	private static void graphSend(HttpExchange ex, int status, String json) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	/** The rows as a JSON array of objects named by the columns, from column from on; ids are strings as Graph sends them. */
	private static String list(ResultSet rs, int from) throws SQLException {
		StringBuilder json = new StringBuilder("[");
		try (ResultSet rows = rs) {
			while (rows.next()) {
				json.append(json.length() > 1 ? ",{" : "{");
				for (int i = from; i <= rows.getMetaData().getColumnCount(); i++)
					json.append(i > from ? "," : "").append(jsonString(rows.getMetaData().getColumnLabel(i))).append(':').append(jsonString(rows.getString(i)));
				json.append('}');
			}
		}
		return json.append("]").toString();
	}

	private String posts(String where, Object... args) throws SQLException {
		StringBuilder json = new StringBuilder("[");
		try (ResultSet rs = query("SELECT p.id, p.message, p.link, p.name, p.description, p.picture, p.age, u.id, u.name FROM fb_post p"
				+ " JOIN fb_user u ON u.id = p.from_id WHERE " + where, args)) {
			while (rs.next()) {
				json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(rs.getLong(1)).append("\",\"from\":{\"id\":\"")
						.append(rs.getLong(8)).append("\",\"name\":").append(jsonString(rs.getString(9))).append("}");
				String[] names = { "message", "link", "name", "description", "picture" };
				for (int i = 0; i < names.length; i++)
					if (rs.getString(i + 2) != null)
						json.append(",\"").append(names[i]).append("\":").append(jsonString(rs.getString(i + 2)));
				json.append(",\"created_time\":\"").append(graphTime(rs.getLong(7))).append("\",\"comments\":{\"data\":")
						.append(comments(rs.getString(1))).append("}}");
			}
		}
		return json.append("]").toString();
	}

	private String comments(String postId) throws SQLException {
		StringBuilder json = new StringBuilder("[");
		try (ResultSet rs = query("SELECT c.id, c.message, c.age, u.id, u.name FROM fb_comment c JOIN fb_user u ON u.id = c.from_id"
				+ " WHERE c.post_id = ? ORDER BY c.id", postId)) {
			while (rs.next())
				json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(rs.getLong(1)).append("\",\"from\":{\"id\":\"")
						.append(rs.getLong(4)).append("\",\"name\":").append(jsonString(rs.getString(5))).append("},\"message\":")
						.append(jsonString(rs.getString(2))).append(",\"created_time\":\"").append(graphTime(rs.getLong(3))).append("\"}");
		}
		return json.append("]").toString();
	}

	private String graphTime(long age) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx").format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(startSeconds - 60 * age), ZoneOffset.UTC));
	}

	// ---------------------------------------------------------------- Twitter

	/** Twitter's OAuth 1.0a PIN sign-in and the API calls the app makes; every call must be signed. */
	private void twitter(HttpExchange ex, String call, Map<String, String> q) throws IOException, SQLException {
		String method = ex.getRequestMethod();
		// The PIN page appears at once for any pending request token, with no sign-in or consent
		// step. Twitter first asks the user to sign in and to authorize the app, and only then
		// shows the PIN.
		if (call.equals("oauth/authorize")) {
			String pin = one("SELECT verifier FROM tw_token WHERE token = ? AND access = 0", q.get("oauth_token"));
			send(ex, pin == null ? 404 : 200, "text/html; charset=UTF-8", ("<html><body><p>Let Feeds use your account?</p><code id=\"oauth_pin\">"
					+ (pin == null ? "" : pin) + "</code></body></html>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> oauth = oauthParams(ex);
		String token = oauth.getOrDefault("oauth_token", "");
		String tokenSecret = token.isEmpty() ? "" : one("SELECT secret FROM tw_token WHERE token = ?", token);
		if (tokenSecret == null || !signatureValid(ex, q, oauth, tokenSecret)) {
			send(ex, 401, "text/plain", "invalid signature or token".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (call.equals("oauth/request_token")) {
			String request = random(), secret = random(), pin = String.valueOf(1000000 + new java.util.Random().nextInt(9000000));
			update("INSERT INTO tw_token VALUES (?, ?, ?, (SELECT id FROM tw_user WHERE account = 1), 0)", request, secret, pin);
			send(ex, 200, "text/plain", ("oauth_token=" + request + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
		} else if (call.equals("oauth/access_token")) {
			String user = one("SELECT user_id FROM tw_token WHERE token = ? AND verifier = ? AND access = 0", token, oauth.get("oauth_verifier"));
			if (user == null) {
				send(ex, 401, "text/plain", "wrong PIN".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String access = random(), secret = random();
			update("DELETE FROM tw_token WHERE token = ?", token);
			update("INSERT INTO tw_token VALUES (?, ?, NULL, ?, 1)", access, secret, user);
			send(ex, 200, "text/plain", ("oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=" + user + "&screen_name="
					+ one("SELECT screen_name FROM tw_user WHERE id = ?", user)).getBytes(StandardCharsets.UTF_8));
		} else {
			String user = one("SELECT user_id FROM tw_token WHERE token = ? AND access = 1", token);
			String json;
			if (user == null)
				json = null;
			else if (call.equals("users/search.json"))
				json = twUsers("WHERE (name LIKE ? OR screen_name LIKE ?) AND account = 0 LIMIT 20 OFFSET ?", "%" + q.get("q") + "%", "%" + q.get("q") + "%",
						20 * (num(q, "page", 1) - 1));
			else if (call.equals("statuses/user_timeline.json"))
				json = tweets("WHERE t.user_id = ? ORDER BY t.age LIMIT ?", q.get("user_id"), num(q, "count", 20));
			else if (call.equals("statuses/update.json") && method.equals("POST"))
				json = tweets("WHERE t.id = ?", newTweet(user, q.get("status"), q.get("in_reply_to_status_id"), null));
			else if (call.startsWith("statuses/retweet/") && method.equals("POST")
					&& one("SELECT id FROM tweet WHERE id = ? AND user_id != ?", call.substring(17).replace(".json", ""), user) != null)
				json = tweets("WHERE t.id = ?", newTweet(user, "RT", null, call.substring(17).replace(".json", "")));
			else
				json = "";
			if (json == null)
				send(ex, 401, "application/json", "{\"error\":\"Could not authenticate you\"}".getBytes(StandardCharsets.UTF_8));
			else if (json.isEmpty())
				send(ex, 403, "application/json", "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		}
	}

	private long newTweet(String user, String text, String replyTo, String retweetOf) throws SQLException {
		long id = 1 + Long.parseLong(one("SELECT max(id) FROM tweet"));
		update("INSERT INTO tweet(id, user_id, text, age, in_reply_to, retweet_of) VALUES (?, ?, ?, ?, ?, ?)", id, user,
				retweetOf == null ? text : "RT " + one("SELECT text FROM tweet WHERE id = ?", retweetOf), (startSeconds - System.currentTimeMillis() / 1000) / 60,
				replyTo, retweetOf);
		return id;
	}

	private String twUsers(String where, Object... args) throws SQLException {
		StringBuilder json = new StringBuilder("[");
		try (ResultSet rs = query("SELECT id, name, screen_name, description, profile_image_url FROM tw_user " + where, args)) {
			while (rs.next())
				json.append(json.length() > 1 ? "," : "").append(twUser(rs, 1));
		}
		return json.append("]").toString();
	}

	private static String twUser(ResultSet rs, int from) throws SQLException {
		return "{\"id\":" + rs.getLong(from) + ",\"name\":" + jsonString(rs.getString(from + 1)) + ",\"screen_name\":" + jsonString(rs.getString(from + 2))
				+ ",\"description\":" + jsonString(rs.getString(from + 3)) + ",\"profile_image_url\":" + jsonString(rs.getString(from + 4)) + "}";
	}

	private String tweets(String where, Object... args) throws SQLException {
		StringBuilder json = new StringBuilder("[");
		java.time.format.DateTimeFormatter twitterDate = java.time.format.DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.US);
		try (ResultSet rs = query("SELECT t.id, t.text, t.age, t.in_reply_to, u.id, u.name, u.screen_name, u.description, u.profile_image_url"
				+ " FROM tweet t JOIN tw_user u ON u.id = t.user_id " + where, args)) {
			while (rs.next())
				json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(rs.getLong(1)).append(",\"text\":").append(jsonString(rs.getString(2)))
						.append(",\"created_at\":\"").append(twitterDate.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(startSeconds - 60 * rs.getLong(3)), ZoneOffset.UTC)))
						.append("\",\"in_reply_to_status_id\":").append(rs.getString(4)).append(",\"user\":").append(twUser(rs, 5)).append("}");
		}
		String list = json.append("]").toString();
		return where.startsWith("WHERE t.id") ? list.substring(1, list.length() - 1) : list;
	}

	/** The oauth_ parameters of the Authorization header. */
	private static Map<String, String> oauthParams(HttpExchange ex) {
		Map<String, String> oauth = new LinkedHashMap<String, String>();
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth "))
			for (Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header); m.find();)
				oauth.put(m.group(1), decode(m.group(2)));
		return oauth;
	}

	/** Checks an HMAC-SHA1 signature over the method, URL, query and oauth parameters. */
	private boolean signatureValid(HttpExchange ex, Map<String, String> q, Map<String, String> oauth, String tokenSecret) throws SQLException {
		// Neither oauth_timestamp nor oauth_nonce is checked, so a stale or replayed signed
		// request is accepted as long as its signature matches. Twitter rejects requests whose
		// timestamp is far from its own clock.
		String consumerSecret = one("SELECT secret FROM tw_app WHERE key = ?", oauth.get("oauth_consumer_key"));
		if (consumerSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method")))
			return false;
		java.util.TreeSet<String> params = new java.util.TreeSet<String>();
		for (Map<String, String> m : java.util.List.of(q, oauth))
			for (Map.Entry<String, String> e : m.entrySet())
				if (!e.getKey().equals("oauth_signature"))
					params.add(percent(e.getKey()) + "=" + percent(e.getValue()));
		String base = ex.getRequestMethod() + "&" + percent("http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase() + ex.getRequestURI().getPath())
				+ "&" + percent(String.join("&", params));
		try {
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
			mac.init(new javax.crypto.spec.SecretKeySpec((percent(consumerSecret) + "&" + percent(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return java.util.Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(oauth.get("oauth_signature"));
		} catch (java.security.GeneralSecurityException e) {
			return false;
		}
	}

	private static String percent(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String random() {
		return Long.toString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE, 36);
	}

	private static String jsonString(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private ResultSet query(String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	/** The first column of the first row, or null. */
	private String one(String sql, Object... args) throws SQLException {
		try (ResultSet rs = query(sql, args)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	// ---------------------------------------------------------------- the link shortener

	/** Answers a short link for an absolute http(s) URL, or INVALID_URI with status 500. */
	private void shorten(HttpExchange ex, String url) throws IOException, SQLException {
		if (url == null || !url.matches("(?i)https?://[^/\\s]+.*")) {
			send(ex, 500, "text/plain", "INVALID_URI".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try (PreparedStatement ps = db.prepareStatement("INSERT INTO short_link(url) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, url);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				send(ex, 200, "text/plain", (BASE + "s/" + Long.toString(keys.getLong(1), 36)).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Redirects a short link to its URL. */
	private void expand(HttpExchange ex, String code) throws IOException, SQLException {
		try (PreparedStatement ps = db.prepareStatement("SELECT url FROM short_link WHERE rowid = ?")) {
			ps.setLong(1, Long.parseLong(code, 36));
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					ex.getResponseHeaders().set("Location", rs.getString(1));
					send(ex, 302, "text/plain", rs.getString(1).getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 404, "text/plain", "no such link".getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}

	// ---------------------------------------------------------------- the record of calls

	private void record(String path, String body) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("INSERT INTO calls(path, body) VALUES (?, ?)")) {
			ps.setString(1, path);
			ps.setString(2, body);
			ps.executeUpdate();
		}
	}

	/** A story posted now to a feedsource of the backend (feedsource, title, text); answers its id. */
	private String addStory(Map<String, String> q) throws SQLException {
		long id = 1 + Long.parseLong(one("SELECT max(rowid) FROM story"));
		update("INSERT INTO story(rowid, feedsource_id, age, title, text) VALUES (?, ?, ?, ?, ?)", id, q.get("feedsource"),
				(startSeconds - System.currentTimeMillis() / 1000) / 60, q.get("title"), q.get("text"));
		return Long.toString(id);
	}

	/** The recorded calls whose path starts with prefix, one per line, each with its body. */
	private String calls(String prefix) throws SQLException {
		StringBuilder sb = new StringBuilder();
		try (PreparedStatement ps = db.prepareStatement("SELECT path, body FROM calls WHERE substr(path, 1, length(?)) = ? ORDER BY rowid")) {
			ps.setString(1, prefix == null ? "" : prefix);
			ps.setString(2, prefix == null ? "" : prefix);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					sb.append(rs.getString(1)).append(rs.getString(2).isEmpty() ? "" : " " + rs.getString(2)).append('\n');
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		return q;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static int num(Map<String, String> q, String key, int def) {
		return q.containsKey(key) ? Integer.parseInt(q.get(key)) : def;
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
