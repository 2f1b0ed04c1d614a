// Stand-in for the game's server (every https://*.example host the app asks; Https sends them here): getdata.php
// in the modes the code calls (ppolicy, ppdate, init, reg, ver, list, dl, entry, item, svup, save), banner.php,
// popup.php and the campaign result page. It works from its inputs and from the data folder (files/, catalog.txt,
// policy.txt, server.properties) and keeps members, purchases, backups and changed files in memory only.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class GameServer {
	private static final Pattern KEY8 = Pattern.compile("[0-9A-Za-z]{8}");
	private static final Pattern BACKUP_NAME = Pattern.compile("system\\.dat|nyl\\d{3}\\.SAVF?");

	/** One member: registered by its account names (reg, item), it owns SKUs and keeps one backup set. */
	private static final class Member {
		final int mid;
		final Set<String> skus = new LinkedHashSet<>();
		long changed;	// seconds of the last change of what it owns, so that mode=ver tells it a new list
		final Map<String, String[]> backups = new LinkedHashMap<>();	// name -> {time, base64url data}

		Member(int mid) {
			this.mid = mid;
		}
	}

	private final File dataDir;
	private final Properties settings = new Properties();
	private final HttpServer http;
	private final ExecutorService workers;
	private final Map<String, Member> membersByUid = new HashMap<>();
	private final List<Member> members = new ArrayList<>();
	private final Map<String, byte[]> changedFiles = new HashMap<>();
	private final Map<String, Long> changedStamps = new HashMap<>();
	private final Map<String, String> itemCodes = new HashMap<>();	// code -> voice SKU
	private final Set<String> campaignCodes = new LinkedHashSet<>();
	private final Map<String, Set<String>> entries = new HashMap<>();	// uuid -> codes entered
	private long latest;	// the newest stamp given out, so that every change makes mode=ver newer
	private int answersLeft;	// requests still answered before the server goes away; -1 = no limit
	private CountDownLatch gone;

	private GameServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "GameServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(workers);
		http.createContext("/", this::serve);
	}

	/** Starts a server on 127.0.0.1 on a free port, serving the data folder (stubs/gamedata). */
	public static GameServer start(File dataDir) {
		try {
			GameServer server = new GameServer(dataDir);
			server.http.start();
			System.setProperty("host.gamedata", dataDir.getAbsolutePath());
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Back to the state of a new start: settings read again; no members, backups, codes, entries or changed files; answering. */
	public synchronized void reset() throws IOException {
		settings.clear();
		try (Reader in = new InputStreamReader(Files.newInputStream(new File(dataDir, "server.properties").toPath()), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		membersByUid.clear();
		members.clear();
		changedFiles.clear();
		changedStamps.clear();
		itemCodes.clear();
		campaignCodes.clear();
		entries.clear();
		answersLeft = -1;
		latest = 0;
		for (File f : folderFiles().values()) latest = Math.max(latest, f.lastModified() / 1000);
		if (gone != null) gone.countDown();
		gone = new CountDownLatch(1);
	}

	public synchronized void stop() {
		gone.countDown();
		http.stop(0);
		workers.shutdownNow();
	}

	/** Changes a setting of server.properties (ppdate, app.version, catalog.version, campaign, ...) for this run. */
	public synchronized void set(String key, String value) {
		settings.setProperty(key, value);
	}

	/** Adds a bonus code to the item table: the code gives the catalog voice sold under this SKU (voice_01, ...). */
	public synchronized void addItemCode(String code, String voiceSku) {
		itemCodes.put(code, voiceSku);
	}

	/** Adds a code to the campaign's code table. */
	public synchronized void addCampaignCode(String code) {
		campaignCodes.add(code);
	}

	public synchronized void setCampaign(boolean running) {
		settings.setProperty("campaign", running ? "1" : "0");
	}

	/** Puts a new content for a data file (a changed or a new file): listed with a new stamp and tag, and a newer mode=ver. */
	public synchronized void changeFile(String name, byte[] content) {
		changedFiles.put(name, content.clone());
		changedStamps.put(name, nextStamp());
	}

	/** A stamp newer than every one before: now in seconds, or one more than the latest. */
	private long nextStamp() {
		latest = Math.max(System.currentTimeMillis() / 1000, latest + 1);
		return latest;
	}

	/** After this many more requests the server stops answering: it takes each connection and never replies. */
	public synchronized void goAway(int afterRequests) {
		answersLeft = afterRequests;
	}

	/** The signature Play's stand-in (Billing) gives a purchase's data and reg checks. */
	static String sign(String purchaseData) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec("play-stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(purchaseData.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		boolean answer;
		CountDownLatch away;
		synchronized (this) {
			answer = answersLeft != 0;
			if (answersLeft > 0) answersLeft--;
			away = gone;
		}
		if (!answer) {
			try {
				away.await();
			} catch (InterruptedException e) {
				// stopped
			}
			ex.close();
			return;
		}
		try {
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST")) {
				p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			String path = ex.getRequestURI().getPath();
			String page = path.substring(path.lastIndexOf('/') + 1);
			byte[] body;
			synchronized (this) {
				switch (page) {
					case "getdata.php":
						body = getdata(p);
						send(ex, 200, p.get("mode") != null && p.get("mode").equals("dl") ? "application/octet-stream" : "text/plain; charset=UTF-8", body);
						return;
					case "banner.php":
						body = banner(p);
						break;
					case "popup.php":
						body = popup(p);
						break;
					case "campaign.php":
						body = campaignPage(p);
						break;
					default:
						send(ex, 404, "text/html; charset=UTF-8", html("404 Not Found", "", "<p>" + path + " は見つかりません。</p>"));
						return;
				}
			}
			send(ex, 200, "text/html; charset=UTF-8", body);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "-9".getBytes());
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);	// a fixed length: the exact Content-Length
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> p = new HashMap<>();
		if (raw == null) return p;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private byte[] getdata(Map<String, String> p) throws IOException {
		String mode = String.valueOf(p.get("mode"));
		Member member = memberOf(p);
		switch (mode) {
			case "ppolicy":
				return read("policy.txt");
			case "ppdate":
				return text(settings.getProperty("ppdate"));
			case "init":
				return text(settings.getProperty("app.version") + "\n" + settings.getProperty("catalog.version") + "\n"
						+ new String(read("catalog.txt"), StandardCharsets.UTF_8));
			case "reg":
				return register(p);
			case "ver":
				return text(String.valueOf(version(member)));
			case "list":
				return list(member);
			case "dl":
				return download(p, member);
			case "entry":
				return entry(p);
			case "item":
				return item(p, member);
			case "svup":
				return backupUpload(p, member);
			case "save":
				return backupRead(p, member);
			default:
				return text("-9");
		}
	}

	/** mode=reg: the purchases Play signed and that are bought (purchaseState 0) are the member's; answers mid=N and its SKUs. */
	private byte[] register(Map<String, String> p) {
		Member member = memberByUid(p.getOrDefault("uid", ""));
		List<String> purchases = jsonObjects(p.getOrDefault("purch", ""));
		String[] signatures = p.getOrDefault("auth", "").split(",");
		for (int i = 0; i < purchases.size(); i++) {
			String data = purchases.get(i);
			if (i >= signatures.length || !signatures[i].equals(sign(data))) continue;
			if (!"0".equals(field(data, "purchaseState"))) continue;
			own(member, field(data, "productId"));
		}
		StringBuilder reply = new StringBuilder("mid=" + member.mid);
		for (String sku : member.skus) reply.append(',').append(sku);
		return text(reply.toString());
	}

	/** The concatenated JSON objects of reg's purch ("{..},{..}"), split where a top-level object ends. */
	private static List<String> jsonObjects(String s) {
		List<String> out = new ArrayList<>();
		int depth = 0;
		int start = -1;
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted) {
				if (c == '\\') i++;
				else if (c == '"') quoted = false;
			} else if (c == '"') {
				quoted = true;
			} else if (c == '{') {
				if (depth++ == 0) start = i;
			} else if (c == '}' && --depth == 0) {
				out.add(s.substring(start, i + 1));
			}
		}
		return out;
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
		if (!m.find()) return null;
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	private void own(Member member, String sku) {
		if (sku != null && member.skus.add(sku)) member.changed = nextStamp();
	}

	private Member memberByUid(String uid) {
		Member member = membersByUid.get(uid);
		if (member == null) {
			member = new Member(members.size() + 1);
			members.add(member);
			membersByUid.put(uid, member);
		}
		return member;
	}

	/** The member a request names with mid=N (the app appends "&mid=N" once reg answered); null when none. */
	private Member memberOf(Map<String, String> p) {
		try {
			int mid = Integer.parseInt(p.get("mid"));
			return mid >= 1 && mid <= members.size() ? members.get(mid - 1) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Every data file: the folder's files/ with the changed ones over them. */
	private TreeMap<String, File> folderFiles() {
		TreeMap<String, File> files = new TreeMap<>();
		File[] list = new File(dataDir, "files").listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isFile()) files.put(f.getName(), f);
			}
		}
		return files;
	}

	private byte[] content(String name) throws IOException {
		if (changedFiles.containsKey(name)) return changedFiles.get(name);
		File f = folderFiles().get(name);
		return f == null ? null : Files.readAllBytes(f.toPath());
	}

	/** A file's stamp (the list's second column): seconds of its last change; null when there is no such file. */
	private Long stampOf(String name) {
		if (changedStamps.containsKey(name)) return changedStamps.get(name);
		File f = folderFiles().get(name);
		return f == null ? null : f.lastModified() / 1000;
	}

	/** The list's tag of a file (sent back as auth=): the first 8 hex digits of its SHA-1, so it changes with the file. */
	private static String tag(byte[] content) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(content);
			return String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The SKUs that own a file: the sku.* settings whose pattern matches it, and the SKU of a catalog voice file. */
	private List<String> ownersOf(String name) throws IOException {
		List<String> owners = new ArrayList<>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("sku.") && name.matches(settings.getProperty(key))) owners.add(key.substring(4));
		}
		boolean voices = false;
		for (String line : new String(read("catalog.txt"), StandardCharsets.UTF_8).split("\n")) {
			if (line.startsWith("*")) voices = line.startsWith("*voices");
			String[] cols = line.split(",");
			if (voices && cols.length >= 4 && cols[2].equals(name)) owners.add(cols[3]);
		}
		return owners;
	}

	private boolean allowed(Member member, String name) throws IOException {
		List<String> owners = ownersOf(name);
		if (owners.isEmpty()) return true;
		if (member == null) return false;
		for (String sku : owners) {
			if (member.skus.contains(sku)) return true;
		}
		return false;
	}

	/** The names the member gets, sorted by byte order as the app merges them with its own sorted index. */
	private List<String> listed(Member member) throws IOException {
		Set<String> names = new TreeSet<>(folderFiles().keySet());
		names.addAll(changedFiles.keySet());
		List<String> out = new ArrayList<>();
		for (String name : names) {
			if (allowed(member, name)) out.add(name);
		}
		return out;
	}

	/** mode=ver: the newest stamp of the member's list, or of its last purchase; mode=list repeats it as its header. */
	private long version(Member member) throws IOException {
		long ver = member == null ? 0 : member.changed;
		for (String name : listed(member)) ver = Math.max(ver, stampOf(name));
		return ver;
	}

	/** mode=list: a header line, then "name stamp tag8" per file. */
	private byte[] list(Member member) throws IOException {
		StringBuilder out = new StringBuilder().append(version(member)).append('\n');
		for (String name : listed(member)) {
			out.append(name).append(' ').append(stampOf(name)).append(' ').append(tag(content(name))).append('\n');
		}
		return text(out.toString());
	}

	/**
	 * mode=dl: a listed file. With sauth (8 letters or digits), AES/CBC/PKCS5Padding under that key mirrored to 16 bytes,
	 * the IV first; an .ogg that this makes 1000000 bytes or longer gets only its first 992 bytes so (1024 bytes) and the
	 * rest plain. Without sauth (stmup* names and item files, which the app encrypts itself) the plain file.
	 */
	private byte[] download(Map<String, String> p, Member member) throws IOException {
		String name = String.valueOf(p.get("fn"));
		byte[] plain = content(name);
		if (plain == null || !allowed(member, name)) return text("-1");
		if (p.containsKey("auth") && !p.get("auth").equals(tag(plain))) return text("-1");
		String sauth = p.get("sauth");
		if (sauth == null || name.startsWith("stmup")) return plain;
		if (!KEY8.matcher(sauth).matches()) return text("-1");
		byte[] key = new byte[16];
		for (int i = 0; i < 8; i++) {
			key[i] = (byte) sauth.charAt(i);
			key[15 - i] = (byte) sauth.charAt(i);
		}
		int whole = 16 + (plain.length / 16 + 1) * 16;
		if (name.endsWith(".ogg") && whole >= 1000000) {
			byte[] head = encrypt(key, Arrays.copyOf(plain, 992));
			byte[] out = Arrays.copyOf(head, head.length + plain.length - 992);
			System.arraycopy(plain, 992, out, head.length, plain.length - 992);
			return out;
		}
		return encrypt(key, plain);
	}

	private static byte[] encrypt(byte[] key, byte[] plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] iv = cipher.getIV();
			byte[] ct = cipher.doFinal(plain);
			byte[] out = Arrays.copyOf(iv, 16 + ct.length);
			System.arraycopy(ct, 0, out, 16, ct.length);
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * mode=entry: without a code, 1 while the campaign runs, else 0. With a code: -2 when no campaign runs, -1 for a code
	 * not in the table, else "uuid,resultUrl" (the uuid sent, or a new one).
	 */
	private byte[] entry(Map<String, String> p) {
		String code = p.get("code");
		boolean running = "1".equals(settings.getProperty("campaign"));
		if (code == null) return text(running ? "1" : "0");
		if (!running) return text("-2");
		if (!campaignCodes.contains(code)) return text("-1");
		String uuid = p.get("uuid");
		if (uuid == null || uuid.isEmpty()) uuid = UUID.randomUUID().toString().replace("-", "");
		entries.computeIfAbsent(uuid, k -> new LinkedHashSet<>()).add(code);
		return text(uuid + ",https://game.example/campaign.php?uuid=" + uuid);
	}

	/** campaign.php: the entrant's result page, with the codes its uuid entered. */
	private byte[] campaignPage(Map<String, String> p) {
		Set<String> codes = entries.get(p.get("uuid"));
		if (codes == null) return html("ページが見つかりませんでした", "", "<p>応募が見つかりません。</p>");
		return html("キャンペーン", "", "<p>ご応募ありがとうございます。</p><p>受付済みのコード：" + String.join("、", codes) + "</p>");
	}

	/**
	 * mode=item: the code's voice (table from addItemCode, file from catalog.txt's *voices row of that SKU) becomes the
	 * member's; answers "mid,sku,fileName,stamp". -1 for a code not in the table.
	 */
	private byte[] item(Map<String, String> p, Member member) throws IOException {
		String sku = itemCodes.get(p.get("code"));
		if (sku == null) return text("-1");
		if (member == null) {
			if (!p.containsKey("uid")) return text("-3");
			member = memberByUid(p.get("uid"));
		}
		String file = null;
		boolean voices = false;
		for (String line : new String(read("catalog.txt"), StandardCharsets.UTF_8).split("\n")) {
			if (line.startsWith("*")) voices = line.startsWith("*voices");
			String[] cols = line.split(",");
			if (voices && cols.length >= 4 && cols[3].equals(sku)) file = cols[2];
		}
		if (file == null || stampOf(file) == null) return text("-3");
		own(member, sku);
		return text(member.mid + "," + sku + "," + file + "," + stampOf(file));
	}

	/** mode=svup: one backup file of the member (system.dat comes first and starts a new set); answers the server time. */
	private byte[] backupUpload(Map<String, String> p, Member member) {
		String name = String.valueOf(p.get("fn"));
		String time = String.valueOf(p.get("time"));
		String data = p.get("data");
		if (member == null || !BACKUP_NAME.matcher(name).matches() || !time.matches("\\d+") || data == null) return text("-1");
		try {
			Base64.getUrlDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			return text("-1");
		}
		if (name.equals("system.dat")) member.backups.clear();
		member.backups.put(name, new String[] { time, data });
		return text(String.valueOf(System.currentTimeMillis() / 1000));
	}

	/** mode=save: without fn the member's backup list ("name,time\n" each), with fn that file's base64url data; -1 when none. */
	private byte[] backupRead(Map<String, String> p, Member member) {
		if (member == null || member.backups.isEmpty()) return text("-1");
		String name = p.get("fn");
		if (name != null) {
			String[] backup = member.backups.get(name);
			return text(backup == null ? "-1" : backup[1]);
		}
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String[]> e : member.backups.entrySet()) {
			out.append(e.getKey()).append(',').append(e.getValue()[0]).append('\n');
		}
		return text(out.toString());
	}

	/** banner.php?w=N: the title's banner, N px wide (420x80 design), linking to banner.link. */
	private byte[] banner(Map<String, String> p) {
		int w = width(p, 420);
		return html("バナー", "<meta name=\"viewport\" content=\"width=" + w + "\">",
				"<a href=\"" + settings.getProperty("banner.link") + "\" style=\"display:block;width:" + w + "px;height:" + (w * 80 / 420)
						+ "px;background:#f6a;color:#fff;text-align:center;text-decoration:none\">" + settings.getProperty("banner.text") + "</a>");
	}

	/** popup.php?w=N: init's notice, N px wide, with the link to a URL ending in /close that closes it. */
	private byte[] popup(Map<String, String> p) {
		int w = width(p, 1152);
		return html(settings.getProperty("popup.title"), "<meta name=\"viewport\" content=\"width=" + w + "\">",
				"<div style=\"width:" + w + "px;background:#fff\"><h1>" + settings.getProperty("popup.title") + "</h1><p>"
						+ settings.getProperty("popup.text").replace("\n", "<br>") + "</p>"
						+ "<p><a href=\"https://game.example/close\">閉じる</a></p></div>");
	}

	private static int width(Map<String, String> p, int design) {
		try {
			return Integer.parseInt(p.get("w"));
		} catch (NumberFormatException e) {
			return design;
		}
	}

	private static byte[] html(String title, String head, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">" + head + "<title>" + title + "</title></head>"
				+ "<body style=\"margin:0;background:transparent\">" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(dataDir, name).toPath());
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
