// Stand-in for the IM backend (the real one can't be had): the REST surface of com.bellemex.im.rest.ImApiService
// under /api/v1/ (envelope {code, message, data}, code 0 = success; refusals come in HTTP 200, except 401 and 503,
// which are the HTTP status too) and the long connection of com.bellemex.im.wukong (framing and bodies in
// WKPacketCodec) on its TCP port. State lives in memory: users (known from their IM tokens, or an app backend's
// numeric uid on first reference), friends and requests,
// groups, direct/group/meeting messages with read marks, calls, meetings (with a join code), live rooms, smart-live
// profiles and uploaded files (served back under /files/).
// IM tokens are JWT-shaped "header.payload.signature" (payload {uid, name, exp}, HMAC-SHA256 with system property
// im.secret); the app backend stand-in mints them with token(). Chat messages and the signals clients wrap in them
// are relayed to the channel's other members; what a REST call causes (call, meeting, live, friend, group events)
// reaches the others as CMD packets (an unanswered call times out after 60 s). There is no media server: push, pull,
// WHIP and WHEP addresses only name streams. Smart-live generation is a plain stand-in made from the user's input:
// its speech engine (a seeded voice catalogue) speaks silence as long as the text takes to say, a generated script
// is the given subject, an avatar job is done at once with the uploaded portrait as its avatar; voice clones, text
// portraits, lip-sync video, streamed speech and viewer answers need engines it lacks and answer 503.
// Run on its own: java stubservers.ImServer [httpPort] [tcpPort] (default 18090 and 5100; Gson on the class path).
package stubservers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.bellemex.im.wukong.WKPacketCodec;
import com.bellemex.im.wukong.message.type.WKConnectReason;
import com.bellemex.im.wukong.message.type.WKConnectStatus;
import com.bellemex.im.wukong.message.type.WKMsgType;
import com.bellemex.im.wukong.message.type.WKSendMsgResult;

public final class ImServer {

  private static final long TOKEN_TTL_SECONDS = 7L * 24 * 60 * 60;
  private static final long RING_SECONDS = 60;
  /** The stand-in speech engine's clips: 16 kHz mono, 200 ms a character. */
  private static final int SPEECH_RATE = 16000;
  private static final int SPEECH_MS_PER_CHAR = 200;

  private static final class Fail extends Exception {
    final int code;

    Fail(int code, String msg) {
      super(msg);
      this.code = code;
    }
  }

  private static final class Conn {
    final Socket socket;
    final OutputStream out;
    String uid;

    Conn(Socket socket) throws IOException {
      this.socket = socket;
      this.out = socket.getOutputStream();
    }

    void send(short type, JsonObject body) {
      try {
        synchronized (out) {
          WKPacketCodec.write(out, type, body);
        }
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  private static final class Group {
    long id;
    String name;
    String avatar;
    String owner;
    final Map<String, Long> members = new LinkedHashMap<>();
  }

  private static final class Call {
    long id;
    String caller;
    String callee;
    boolean accepted;
    boolean over;
  }

  private static final class Meeting {
    long id;
    String code;
    String title;
    String host;
    String mode;
    String chatChannelId;
    String screenSharer;
    boolean ended;
    final Map<String, JsonObject> participants = new LinkedHashMap<>();
  }

  private static final class Room {
    long id;
    String host;
    String title;
    String mode;
    String visibility;
    String sourceFormat;
    boolean ended;
    long endedAt;
    int likes;
    final Set<String> viewers = new LinkedHashSet<>();
    final Set<String> kicked = new HashSet<>();
    final List<JsonObject> comments = new ArrayList<>();
    final Map<String, Set<String>> commentLikes = new HashMap<>();
    final Map<String, Integer> coins = new HashMap<>();
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    final Map<String, JsonObject> mics = new LinkedHashMap<>();
  }

  private final Random random = new Random();
  private final Map<String, JsonObject> users = new LinkedHashMap<>();
  private final Map<String, Map<String, String>> friends = new HashMap<>();
  private final List<JsonObject> friendRequests = new ArrayList<>();
  private final Map<Long, Group> groups = new LinkedHashMap<>();
  private final Map<String, List<JsonObject>> messages = new HashMap<>();
  private final Map<String, Long> seqs = new HashMap<>();
  private final Map<String, Long> readMarks = new HashMap<>();
  private final Map<Long, Call> calls = new HashMap<>();
  private final Map<Long, Meeting> meetings = new LinkedHashMap<>();
  private final Map<Long, Room> rooms = new LinkedHashMap<>();
  private final Map<String, JsonObject> pks = new HashMap<>();
  private final Map<Long, JsonObject> profiles = new LinkedHashMap<>();
  private final Map<Long, JsonObject> avatarJobs = new LinkedHashMap<>();
  private final Map<Long, JsonObject> textPortraits = new LinkedHashMap<>();
  private final Map<Long, byte[]> files = new HashMap<>();
  private final Map<Long, String> fileTypes = new HashMap<>();
  private final Map<Long, JsonObject> fileInfos = new HashMap<>();
  private final Map<String, List<Conn>> online = new HashMap<>();
  private final List<JsonObject> gifts = new ArrayList<>();
  private final List<JsonObject> voices = new ArrayList<>();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "im-timer");
    t.setDaemon(true);
    return t;
  });
  private long nextId = 1000;
  private HttpServer http;
  private ServerSocket tcp;

  private ImServer() {
    String[][] catalogue = {{"1", "Rose", "1"}, {"2", "Heart", "10"}, {"3", "Rocket", "100"}};
    for (String[] g : catalogue) {
      gifts.add(obj("giftId", g[0], "name", g[1], "icon", null, "coinPrice", Integer.parseInt(g[2])));
    }
    String[][] speakers = {{"standin_female_1", "Warm female"}, {"standin_male_1", "Calm male"},
        {"standin_female_2", "Bright female"}};
    for (String[] v : speakers) {
      voices.add(obj("id", v[0], "voiceCloneId", 0, "name", v[1], "mode", "preset", "voiceType", v[0],
          "status", "ready", "provider", "stand-in", "message", null, "ready", true));
    }
  }

  // ---- tokens

  private static String secret() {
    return System.getProperty("im.secret", "e3d-im-stand-in-secret");
  }

  /** Mints an IM token for uid (what the app backend's im/token hands out). */
  public static String token(long uid, String name) {
    return token(String.valueOf(uid), name);
  }

  static String token(String uid, String name) {
    Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
    String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    JsonObject payload = obj("uid", uid, "name", name, "exp", System.currentTimeMillis() / 1000 + TOKEN_TTL_SECONDS);
    String body = header + "." + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    return body + "." + b64.encodeToString(hmac(body));
  }

  /** The token's payload when its signature holds (and, unless allowExpired, it has not expired); else null. */
  private static JsonObject verify(String token, boolean allowExpired) {
    String[] parts = token == null ? new String[0] : token.split("\\.");
    if (parts.length != 3) {
      return null;
    }
    try {
      byte[] sig = Base64.getUrlDecoder().decode(parts[2]);
      if (!java.security.MessageDigest.isEqual(sig, hmac(parts[0] + "." + parts[1]))) {
        return null;
      }
      JsonObject payload = JsonParser.parseString(
          new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
      boolean expired = payload.get("exp").getAsLong() * 1000 <= System.currentTimeMillis();
      return expired && !allowExpired ? null : payload;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static byte[] hmac(String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- start

  public static ImServer start(int httpPort, int tcpPort) throws IOException {
    ImServer im = new ImServer();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    im.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
    im.http.createContext("/", im::handle);
    im.http.setExecutor(Executors.newCachedThreadPool());
    im.http.start();
    im.tcp = new ServerSocket(tcpPort, 50, loopback);
    Thread accept = new Thread(im::acceptLoop, "im-accept");
    accept.setDaemon(true);
    accept.start();
    return im;
  }

  public void stop() {
    http.stop(0);
    timer.shutdownNow();
    try {
      tcp.close();
    } catch (IOException ignored) {
    }
  }

  public static void main(String[] args) throws IOException {
    int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
    int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5100;
    start(httpPort, tcpPort);
    System.out.println("IM server stand-in: REST http://127.0.0.1:" + httpPort + "/api/v1/, long connection 127.0.0.1:"
        + tcpPort);
  }

  // ---- long connection

  private void acceptLoop() {
    while (!tcp.isClosed()) {
      try {
        Socket s = tcp.accept();
        Thread t = new Thread(() -> serve(s), "im-conn");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void serve(Socket s) {
    Conn c = null;
    try {
      c = new Conn(s);
      InputStream in = s.getInputStream();
      WKPacketCodec.Packet login = WKPacketCodec.read(in);
      JsonObject payload = login == null || login.type != WKMsgType.CONNECT ? null
          : verify(str(login.body, "token"), false);
      if (payload == null || !payload.get("uid").getAsString().equals(str(login.body, "uid"))) {
        c.send(WKMsgType.CONNACK, obj("code", 0, "reason", WKConnectReason.ReasonAuthFail));
        c.close();
        return;
      }
      synchronized (this) {
        c.uid = knowUser(payload).get("uid").getAsString();
        online.computeIfAbsent(c.uid, k -> new CopyOnWriteArrayList<>()).add(c);
      }
      c.send(WKMsgType.CONNACK, obj("code", WKConnectStatus.success));
      while (true) {
        WKPacketCodec.Packet p = WKPacketCodec.read(in);
        if (p == null) {
          break;
        }
        if (p.type == WKMsgType.PING) {
          c.send(WKMsgType.PONG, new JsonObject());
        } else if (p.type == WKMsgType.SEND) {
          c.send(WKMsgType.SENDACK, send(c.uid, p.body));
        } else if (p.type == WKMsgType.DISCONNECT) {
          break;
        }
      }
    } catch (IOException | RuntimeException e) {
      // the link dropped
    } finally {
      if (c != null) {
        synchronized (this) {
          List<Conn> list = c.uid == null ? null : online.get(c.uid);
          if (list != null) {
            list.remove(c);
          }
        }
        c.close();
      }
    }
  }

  /** One SEND: store it (chat and call logs), apply read marks and revokes, relay to the channel's others. */
  private synchronized JsonObject send(String from, JsonObject b) {
    String channelId = str(b, "channelId");
    int channelType = b.has("channelType") ? b.get("channelType").getAsInt() : 1;
    String payload = str(b, "payload");
    JsonObject ack = obj("clientSeq", b.get("clientSeq"), "messageId", 0, "messageSeq", 0,
        "code", WKSendMsgResult.send_fail);
    Collection<String> members = members(channelId, channelType);
    if (channelId == null || payload == null || members == null || (channelType != 1 && !members.contains(from))) {
      return ack;
    }
    String key = convKey(from, channelId, channelType);
    List<JsonObject> list = messages.computeIfAbsent(key, k -> new ArrayList<>());
    long seq = seqs.merge(key, 1L, Long::sum);
    long messageId = ++nextId;
    long now = System.currentTimeMillis() / 1000;
    String signal = signalType(payload);
    if ("msg_read".equals(signal)) {
      readMarks.put(from + "|" + key, seq);
    } else if ("msg_revoke".equals(signal)) {
      String cid = str(JsonParser.parseString(payload).getAsJsonObject().getAsJsonObject("data"), "cid");
      list.removeIf(m -> from.equals(str(m, "fromUid")) && cid != null && cid.equals(mid(str(m, "content"))));
    }
    if (signal == null || "call_log".equals(signal)) {
      list.add(obj("messageSeq", seq, "timestamp", now, "fromUid", from, "channelType", channelType,
          "content", payload));
    }
    for (String to : members) {
      if (!to.equals(from)) {
        deliver(to, obj("messageId", messageId, "messageSeq", seq, "fromUid", from,
            "channelId", channelType == 1 ? from : channelId, "channelType", channelType, "timestamp", now,
            "payload", payload));
      }
    }
    ack.addProperty("messageId", messageId);
    ack.addProperty("messageSeq", seq);
    ack.addProperty("code", WKSendMsgResult.send_success);
    return ack;
  }

  /** Everyone in a channel: a direct channel's peer, a group's ("g" id) or meeting chat's ("m" id) members. */
  private Collection<String> members(String channelId, int channelType) {
    if (channelId == null) {
      return null;
    }
    if (channelType == 1) {
      return List.of(channelId);
    }
    Long id = channelId.length() > 1 ? number(channelId.substring(1)) : null;
    if (channelId.startsWith("g") && id != null && groups.containsKey(id)) {
      return groups.get(id).members.keySet();
    }
    for (Meeting m : meetings.values()) {
      if (channelId.equals(m.chatChannelId) && !m.ended) {
        return m.participants.keySet();
      }
    }
    return null;
  }

  private static String convKey(String self, String channelId, int channelType) {
    if (channelType != 1) {
      return channelId;
    }
    return self.compareTo(channelId) < 0 ? "d:" + self + ":" + channelId : "d:" + channelId + ":" + self;
  }

  /** The "type" of a signal envelope {"type":..., "data":...} (no "imt"), else null. */
  private static String signalType(String payload) {
    try {
      JsonElement e = JsonParser.parseString(payload);
      if (e.isJsonObject() && !e.getAsJsonObject().has("imt") && e.getAsJsonObject().has("type")
          && e.getAsJsonObject().get("type").isJsonPrimitive()) {
        return e.getAsJsonObject().get("type").getAsString();
      }
    } catch (RuntimeException ignored) {
    }
    return null;
  }

  private static String mid(String payload) {
    try {
      JsonElement e = JsonParser.parseString(payload);
      return e.isJsonObject() ? str(e.getAsJsonObject(), "mid") : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private void deliver(String uid, JsonObject received) {
    List<Conn> list = online.get(uid);
    if (list != null) {
      for (Conn c : list) {
        c.send(WKMsgType.RECEIVED, received);
      }
    }
  }

  /** A command packet {messageId, cmd, param} to each of uids (param.fromUid names who caused it). */
  private void cmd(Collection<String> uids, String cmd, JsonObject param) {
    for (String uid : new ArrayList<>(uids)) {
      deliver(uid, obj("messageId", ++nextId, "messageSeq", 0, "cmd", cmd, "param", param));
    }
  }

  private void cmd(String uid, String cmd, JsonObject param) {
    cmd(List.of(uid), cmd, param);
  }

  // ---- REST

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
    byte[] body = exchange.getRequestBody().readAllBytes();
    String host = exchange.getRequestHeaders().getFirst("Host");
    String base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
    if (path.startsWith("files/")) {
      Long id = number(path.split("/")[1]);
      byte[] data;
      String type;
      synchronized (this) {
        data = id == null ? null : files.get(id);
        type = id == null ? null : fileTypes.get(id);
      }
      reply(exchange, data == null ? 404 : 200, type != null ? type : "application/octet-stream",
          data == null ? new byte[0] : data);
      return;
    }
    JsonObject answer = new JsonObject();
    int status = 200;
    try {
      if (!path.startsWith("api/v1/")) {
        throw new Fail(404, "not found");
      }
      JsonObject q = new JsonObject();
      String query = exchange.getRequestURI().getRawQuery();
      if (query != null) {
        for (String pair : query.split("&")) {
          int eq = pair.indexOf('=');
          if (eq > 0) {
            q.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
          }
        }
      }
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      JsonObject p = new JsonObject();
      Map<String, Object[]> parts = new HashMap<>();
      if (type != null && type.startsWith("multipart/")) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (m.find()) {
          multipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), parts);
        }
      } else if (body.length > 0) {
        JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (json.isJsonObject()) {
          p = json.getAsJsonObject();
        }
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
      String route = exchange.getRequestMethod() + " " + path.substring(7);
      JsonElement data;
      synchronized (this) {
        data = route(route, token, q, p, parts, base);
      }
      answer.addProperty("code", 0);
      answer.addProperty("message", "ok");
      answer.add("data", data);
    } catch (Fail f) {
      // business refusals travel in an HTTP 200 envelope (the client reads their message); 401 and 5xx are HTTP too
      status = f.code == 401 || f.code >= 500 ? f.code : 200;
      answer.addProperty("code", f.code);
      answer.addProperty("message", f.getMessage());
    } catch (RuntimeException e) {
      status = 400;
      answer.addProperty("code", 400);
      answer.addProperty("message", "bad request");
    }
    reply(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JsonElement route(String route, String token, JsonObject q, JsonObject p, Map<String, Object[]> parts,
      String base) throws Fail {
    String[] s = route.split(" ", 2)[1].split("/");
    String method = route.split(" ", 2)[0];
    // calls that need no login
    if (route.equals("POST auth/token")) {
      JsonObject payload = verify(str(p, "credential"), false);
      if (payload == null) {
        throw new Fail(401, "invalid credential");
      }
      return tokenResp(knowUser(payload), base);
    } else if (route.equals("POST auth/refresh")) {
      JsonObject payload = verify(token, true);
      if (payload == null) {
        throw new Fail(401, "invalid token");
      }
      return tokenResp(knowUser(payload), base);
    } else if (route.startsWith("POST meeting/guest/")) {
      return guest(s[2], p, base);
    }
    JsonObject payload = verify(token, false);
    if (payload == null) {
      throw new Fail(401, "login expired");
    }
    JsonObject me = knowUser(payload);
    String uid = me.get("uid").getAsString();
    switch (s[0]) {
      case "user":
      case "users":
      case "friend":
      case "friends":
        return relations(method, s, uid, me, q, p);
      case "file":
        return upload(parts, base, "file");
      case "groups":
      case "group":
        return group(method, s, uid, me, p);
      case "conversations":
        return conversations(uid);
      case "messages":
        return history(uid, q);
      case "call":
        return call(s[1], uid, me, p);
      case "meeting":
        return meeting(method, s, uid, me, p, base);
      case "live":
        return live(method, s, uid, me, q, p, base);
      case "smart-live":
        return smartLive(method, s, uid, q, p, parts, base);
      case "digital-humans":
        if (s.length > 1) {
          throw new Fail(404, "no such digital human");
        }
        return obj("list", new JsonArray(), "total", 0);
      default:
        throw new Fail(404, "not found");
    }
  }

  // ---- users and friends

  /** The user a token names, recorded on first sight (ids come from the app backend). */
  private JsonObject knowUser(JsonObject payload) {
    String uid = payload.get("uid").getAsString();
    JsonObject u = users.get(uid);
    if (u == null) {
      String name = str(payload, "name");
      u = obj("uid", uid, "nickname", name == null || name.isEmpty() ? "User " + uid : name, "avatar", null,
          "imNo", uid, "online", false, "isGuest", payload.has("guest"));
      users.put(uid, u);
    } else if (str(payload, "name") != null && !str(payload, "name").isEmpty()
        && str(u, "nickname").equals("User " + uid)) {
      // first seen by reference: the token brings the name
      u.addProperty("nickname", str(payload, "name"));
    }
    return u;
  }

  private JsonObject profile(String uid) {
    JsonObject u = users.get(uid).deepCopy();
    List<Conn> conns = online.get(uid);
    u.addProperty("online", conns != null && !conns.isEmpty());
    return u;
  }

  private JsonObject user(String uid) throws Fail {
    if (uid != null && !users.containsKey(uid) && number(uid) != null) {
      // an app backend user (numeric id) who has not opened IM yet: known from the first reference on
      knowUser(obj("uid", uid));
    }
    if (uid == null || !users.containsKey(uid)) {
      throw new Fail(404, "no such user");
    }
    return users.get(uid);
  }

  private JsonObject tokenResp(JsonObject user, String base) {
    String uid = user.get("uid").getAsString();
    return obj("uid", uid, "imNo", uid, "imToken", token(uid, str(user, "nickname")), "wsUrl", wsUrl(),
        "defaultAvatarUrl", null, "user", profile(uid));
  }

  private static String wsUrl() {
    return System.getProperty("im.ws", "ws://127.0.0.1:5200");
  }

  private JsonElement relations(String method, String[] s, String uid, JsonObject me, JsonObject q, JsonObject p)
      throws Fail {
    String path = String.join("/", s);
    Map<String, String> mine = friends.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    switch (method + " " + path) {
      case "GET user/me":
        return profile(uid);
      case "PATCH user/me":
        if (p.has("nickname") && !p.get("nickname").isJsonNull()) {
          me.addProperty("nickname", str(p, "nickname"));
        }
        if (p.has("avatar") && !p.get("avatar").isJsonNull()) {
          me.addProperty("avatar", str(p, "avatar"));
        }
        return profile(uid);
      case "GET user/search": {
        String k = q.has("q") ? str(q, "q").trim().toLowerCase(Locale.ROOT) : "";
        JsonArray list = new JsonArray();
        for (JsonObject u : users.values()) {
          String id = u.get("uid").getAsString();
          if (!k.isEmpty() && !id.equals(uid) && (id.equals(k)
              || str(u, "nickname").toLowerCase(Locale.ROOT).contains(k))) {
            list.add(profile(id));
          }
        }
        return list;
      }
      case "GET user/qrcode":
        return obj("content", "im:user:" + uid, "uid", uid);
      case "GET friends": {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> f : mine.entrySet()) {
          JsonObject u = profile(f.getKey());
          list.add(obj("uid", f.getKey(), "nickname", str(u, "nickname"), "remark", f.getValue(),
              "avatar", str(u, "avatar"), "online", u.get("online").getAsBoolean()));
        }
        return list;
      }
      case "GET friend/requests": {
        JsonArray list = new JsonArray();
        for (JsonObject r : friendRequests) {
          if (uid.equals(str(r, "toUid"))) {
            JsonObject from = users.get(str(r, "fromUid"));
            list.add(obj("requestId", r.get("requestId"), "fromUid", str(r, "fromUid"),
                "nickname", str(from, "nickname"), "avatar", str(from, "avatar"), "status", str(r, "status"),
                "message", str(r, "message")));
          }
        }
        return list;
      }
      case "POST friend/request":
        return friendRequest(uid, me, str(p, "toUid"), str(p, "message"));
      case "POST friend/scan": {
        String content = str(q, "content");
        if (content == null || !content.startsWith("im:user:")) {
          throw new Fail(400, "无法识别的二维码");
        }
        return friendRequest(uid, me, content.substring(8), null);
      }
      case "POST friend/handle": {
        long id = p.get("requestId").getAsLong();
        for (JsonObject r : friendRequests) {
          if (r.get("requestId").getAsLong() == id && uid.equals(str(r, "toUid"))) {
            if (!"pending".equals(str(r, "status"))) {
              throw new Fail(409, "该请求已处理");
            }
            boolean accept = "accept".equals(str(p, "action"));
            r.addProperty("status", accept ? "accepted" : "rejected");
            if (accept) {
              String from = str(r, "fromUid");
              mine.put(from, null);
              friends.computeIfAbsent(from, k -> new LinkedHashMap<>()).put(uid, null);
              cmd(from, "friend_accepted", obj("fromUid", uid, "fromName", str(me, "nickname")));
            }
            return null;
          }
        }
        throw new Fail(404, "no such request");
      }
      case "DELETE friend": {
        String other = str(q, "friendUid");
        mine.remove(other);
        Map<String, String> theirs = friends.get(other);
        if (theirs != null) {
          theirs.remove(uid);
        }
        return null;
      }
      case "POST friend/remark": {
        String other = str(p, "friendUid");
        if (!mine.containsKey(other)) {
          throw new Fail(404, "not a friend");
        }
        String remark = str(p, "remark");
        mine.put(other, remark == null || remark.isEmpty() ? null : remark);
        return null;
      }
      default:
        if (method.equals("GET") && s[0].equals("users") && s.length == 2) {
          user(s[1]);
          return profile(s[1]);
        }
        throw new Fail(404, "not found");
    }
  }

  private JsonElement friendRequest(String uid, JsonObject me, String to, String message) throws Fail {
    user(to);
    if (to.equals(uid)) {
      throw new Fail(400, "不能添加自己为好友");
    }
    if (friends.computeIfAbsent(uid, k -> new LinkedHashMap<>()).containsKey(to)) {
      throw new Fail(409, "已经是好友");
    }
    long id = ++nextId;
    friendRequests.add(obj("requestId", id, "fromUid", uid, "toUid", to, "message", message, "status", "pending"));
    cmd(to, "friend_request", obj("requestId", id, "fromUid", uid, "fromName", str(me, "nickname"),
        "message", message == null ? "" : message));
    return null;
  }

  // ---- groups

  private JsonObject groupJson(Group g) {
    JsonArray members = new JsonArray();
    for (Map.Entry<String, Long> m : g.members.entrySet()) {
      members.add(obj("uid", m.getKey(), "nickname", str(users.get(m.getKey()), "nickname"),
          "role", m.getKey().equals(g.owner) ? "owner" : "member", "joinedAt", m.getValue()));
    }
    return obj("groupId", String.valueOf(g.id), "channelId", "g" + g.id, "channelType", 2, "name", g.name,
        "ownerUid", g.owner, "avatar", g.avatar, "memberCount", g.members.size(), "members", members);
  }

  private Group memberGroup(JsonObject p, String key, String uid) throws Fail {
    Group g = groups.get(p.get(key).getAsLong());
    if (g == null || !g.members.containsKey(uid)) {
      throw new Fail(404, "群不存在或已退出");
    }
    return g;
  }

  private JsonElement group(String method, String[] s, String uid, JsonObject me, JsonObject p) throws Fail {
    long now = System.currentTimeMillis() / 1000;
    if (s[0].equals("groups")) {
      JsonArray list = new JsonArray();
      for (Group g : groups.values()) {
        if (g.members.containsKey(uid)) {
          list.add(groupJson(g));
        }
      }
      return list;
    }
    String action = s[1];
    if (method.equals("GET")) {
      Group g = groups.get(number(action));
      if (g == null || !g.members.containsKey(uid)) {
        throw new Fail(404, "群不存在或已退出");
      }
      return groupJson(g);
    }
    switch (action) {
      case "create": {
        Group g = new Group();
        g.id = ++nextId;
        g.name = str(p, "name");
        g.avatar = str(p, "avatar");
        g.owner = uid;
        g.members.put(uid, now);
        for (JsonElement m : array(p, "memberUids")) {
          if (users.containsKey(m.getAsString())) {
            g.members.put(m.getAsString(), now);
          }
        }
        groups.put(g.id, g);
        for (String m : g.members.keySet()) {
          if (!m.equals(uid)) {
            cmd(m, "group_invited", obj("groupId", String.valueOf(g.id), "name", g.name, "byUid", uid,
                "byName", str(me, "nickname")));
          }
        }
        return groupJson(g);
      }
      case "invite": {
        Group g = memberGroup(p, "groupId", uid);
        JsonArray added = new JsonArray();
        for (JsonElement m : array(p, "uids")) {
          String id = m.getAsString();
          if (users.containsKey(id) && !g.members.containsKey(id)) {
            g.members.put(id, now);
            added.add(id);
            cmd(id, "group_invited", obj("groupId", String.valueOf(g.id), "name", g.name, "byUid", uid,
                "byName", str(me, "nickname")));
            cmd(g.members.keySet(), "group_member_joined", obj("groupId", String.valueOf(g.id), "uid", id));
          }
        }
        return obj("groupId", String.valueOf(g.id), "added", added);
      }
      case "leave": {
        Group g = memberGroup(p, "groupId", uid);
        if (uid.equals(g.owner)) {
          cmd(g.members.keySet(), "group_dismissed", obj("groupId", String.valueOf(g.id)));
          groups.remove(g.id);
          return null;
        }
        cmd(g.members.keySet(), "group_member_left", obj("groupId", String.valueOf(g.id), "uid", uid));
        g.members.remove(uid);
        return null;
      }
      case "kick":
      case "transfer": {
        Group g = memberGroup(p, "groupId", uid);
        String target = str(p, action.equals("kick") ? "uid" : "toUid");
        if (!uid.equals(g.owner)) {
          throw new Fail(409, "只有群主可以操作");
        }
        if (!g.members.containsKey(target) || target.equals(uid)) {
          throw new Fail(400, "成员不在群内");
        }
        if (action.equals("kick")) {
          cmd(g.members.keySet(), "group_member_left", obj("groupId", String.valueOf(g.id), "uid", target));
          g.members.remove(target);
        } else {
          g.owner = target;
          cmd(g.members.keySet(), "group_owner_transferred", obj("groupId", String.valueOf(g.id), "newOwner", target));
        }
        return null;
      }
      case "update": {
        Group g = memberGroup(p, "groupId", uid);
        if (str(p, "name") != null) {
          g.name = str(p, "name");
        }
        if (str(p, "avatar") != null) {
          g.avatar = str(p, "avatar");
        }
        cmd(g.members.keySet(), "group_updated", obj("groupId", String.valueOf(g.id), "name", g.name,
            "avatar", g.avatar));
        return null;
      }
      default:
        throw new Fail(404, "not found");
    }
  }

  // ---- conversations and history

  private JsonElement conversations(String uid) {
    JsonArray list = new JsonArray();
    for (Map.Entry<String, List<JsonObject>> e : messages.entrySet()) {
      String key = e.getKey();
      String channelId;
      int channelType;
      if (key.startsWith("d:")) {
        String[] pair = key.split(":");
        if (!pair[1].equals(uid) && !pair[2].equals(uid)) {
          continue;
        }
        channelId = pair[1].equals(uid) ? pair[2] : pair[1];
        channelType = 1;
      } else {
        Long id = number(key.substring(1));
        if (!key.startsWith("g") || id == null || !groups.containsKey(id) || !groups.get(id).members.containsKey(uid)) {
          continue;
        }
        channelId = key;
        channelType = 2;
      }
      List<JsonObject> list0 = e.getValue();
      if (list0.isEmpty()) {
        continue;
      }
      long read = readMarks.getOrDefault(uid + "|" + key, 0L);
      int unread = 0;
      for (JsonObject m : list0) {
        if (m.get("messageSeq").getAsLong() > read && !uid.equals(str(m, "fromUid"))) {
          unread++;
        }
      }
      JsonObject last = list0.get(list0.size() - 1);
      list.add(obj("channelType", channelType, "channelId", channelId, "unread", unread,
          "lastMsgSeq", last.get("messageSeq"), "timestamp", last.get("timestamp")));
    }
    return obj("conversations", list);
  }

  private JsonElement history(String uid, JsonObject q) throws Fail {
    String channelId = str(q, "channel_id");
    int channelType = q.has("channel_type") ? q.get("channel_type").getAsInt() : 1;
    int limit = q.has("limit") ? Math.max(1, q.get("limit").getAsInt()) : 20;
    long before = q.has("before_seq") ? q.get("before_seq").getAsLong() : 0;
    Collection<String> members = members(channelId, channelType);
    if (members == null || (channelType != 1 && !members.contains(uid))) {
      throw new Fail(404, "会话不存在");
    }
    List<JsonObject> all = messages.getOrDefault(convKey(uid, channelId, channelType), List.of());
    List<JsonObject> page = new ArrayList<>();
    for (JsonObject m : all) {
      if (before <= 0 || m.get("messageSeq").getAsLong() < before) {
        page.add(m);
      }
    }
    JsonArray out = new JsonArray();
    for (JsonObject m : page.subList(Math.max(0, page.size() - limit), page.size())) {
      JsonObject d = m.deepCopy();
      d.addProperty("channelId", channelId);
      out.add(d);
    }
    return obj("messages", out);
  }

  // ---- calls (1:1, signalled P2P)

  private JsonElement call(String action, String uid, JsonObject me, JsonObject p) throws Fail {
    if (action.equals("invite")) {
      String callee = str(p, "calleeUid");
      user(callee);
      for (Call c : calls.values()) {
        if (!c.over && (callee.equals(c.caller) || callee.equals(c.callee))) {
          return null;
        }
      }
      Call c = new Call();
      c.id = ++nextId;
      c.caller = uid;
      c.callee = callee;
      calls.put(c.id, c);
      timer.schedule(() -> {
        synchronized (this) {
          if (!c.over && !c.accepted) {
            c.over = true;
            cmd(List.of(c.caller, c.callee), "call_timeout", obj("sessionId", String.valueOf(c.id)));
          }
        }
      }, RING_SECONDS, TimeUnit.SECONDS);
      cmd(callee, "call_invite", obj("sessionId", String.valueOf(c.id), "fromUid", uid,
          "fromName", str(me, "nickname"), "mode", str(p, "mode"), "rtcMode", "p2p", "audioOnly", false));
      return obj("sessionId", String.valueOf(c.id), "iceServers", new JsonArray(), "pushUrl", null, "rtcMode", "p2p");
    }
    Call c = calls.get(number(str(p, "sessionId")));
    if (c == null || !(uid.equals(c.caller) || uid.equals(c.callee))) {
      throw new Fail(404, "通话不存在");
    }
    if (c.over) {
      throw new Fail(409, "通话已结束");
    }
    String peer = uid.equals(c.caller) ? c.callee : c.caller;
    JsonObject sig = obj("sessionId", String.valueOf(c.id), "fromUid", uid);
    switch (action) {
      case "accept":
        c.accepted = true;
        cmd(peer, "call_accept", sig);
        return obj("iceServers", new JsonArray(), "pullUrl", null, "pushUrl", null, "rtcMode", "p2p");
      case "reject":
      case "hangup":
        c.over = true;
        cmd(peer, action.equals("reject") ? "call_reject" : "call_hangup", sig);
        return null;
      case "offer":
      case "answer":
        sig.addProperty("sdp", str(p, "sdp"));
        cmd(peer, action.equals("offer") ? "call_offer_sdp" : "call_answer_sdp", sig);
        return null;
      case "ice":
        sig.addProperty("candidate", str(p, "candidate"));
        sig.addProperty("sdpMid", str(p, "sdpMid"));
        sig.add("sdpMLineIndex", p.get("sdpMLineIndex"));
        cmd(peer, "call_ice_candidate", sig);
        return null;
      default:
        throw new Fail(404, "not found");
    }
  }

  // ---- meetings

  private static String whip(String base, String stream) {
    return base + "rtc/whip/" + stream;
  }

  private static String whep(String base, String stream) {
    return base + "rtc/whep/" + stream;
  }

  private JsonObject participant(Meeting m, String uid, String base) {
    JsonObject u = users.get(uid);
    return obj("uid", uid, "nickname", str(u, "nickname"), "avatar", str(u, "avatar"),
        "role", uid.equals(m.host) ? "host" : "participant", "cameraOff", false, "muted", false,
        "whepUrl", whep(base, "m" + m.id + "_" + uid), "pullUrl", null);
  }

  private JsonObject enter(Meeting m, String uid, String base) {
    JsonObject part = participant(m, uid, base);
    if (!m.participants.containsKey(uid)) {
      m.participants.put(uid, part);
      JsonObject sig = part.deepCopy();
      sig.addProperty("meetingId", String.valueOf(m.id));
      cmd(others(m.participants.keySet(), uid), "participant_joined", sig);
    }
    JsonArray list = new JsonArray();
    m.participants.values().forEach(list::add);
    return obj("meetingId", String.valueOf(m.id), "pushUrl", null, "whipUrl", whip(base, "m" + m.id + "_" + uid),
        "code", m.code, "participants", list, "chatChannelId", m.chatChannelId, "chatChannelType", 2);
  }

  private static List<String> others(Collection<String> uids, String uid) {
    List<String> out = new ArrayList<>(uids);
    out.remove(uid);
    return out;
  }

  private Meeting openMeeting(String id, String uid) throws Fail {
    Meeting m = meetings.get(number(id));
    if (m == null || m.ended) {
      throw new Fail(404, "会议不存在或已结束");
    }
    if (uid != null && !m.participants.containsKey(uid)) {
      throw new Fail(409, "不在会议中");
    }
    return m;
  }

  private Meeting newMeeting(String uid, String title, String mode, String groupId) {
    Meeting m = new Meeting();
    m.id = ++nextId;
    do {
      m.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    } while (byCode(m.code) != null);
    m.title = title;
    m.host = uid;
    m.mode = mode;
    m.chatChannelId = groupId != null && groups.containsKey(number(groupId)) ? "g" + groupId : "m" + m.id;
    meetings.put(m.id, m);
    return m;
  }

  private Meeting byCode(String code) {
    for (Meeting m : meetings.values()) {
      if (!m.ended && m.code.equals(code)) {
        return m;
      }
    }
    return null;
  }

  private JsonElement meeting(String method, String[] s, String uid, JsonObject me, JsonObject p, String base)
      throws Fail {
    switch (s[1]) {
      case "create": {
        String groupId = str(p, "groupId");
        Meeting m = newMeeting(uid, str(p, "title"), str(p, "mode"), groupId);
        Set<String> invitees = new LinkedHashSet<>();
        for (JsonElement e : array(p, "invitees")) {
          invitees.add(e.getAsString());
        }
        if (groupId != null && groups.containsKey(number(groupId))) {
          invitees.addAll(groups.get(number(groupId)).members.keySet());
        }
        invitees.remove(uid);
        JsonObject invite = enter(m, uid, base);
        cmd(invitees, "meeting_invite", obj("meetingId", String.valueOf(m.id), "fromUid", uid,
            "fromName", str(me, "nickname"), "title", m.title == null ? "" : m.title, "code", m.code,
            "groupCall", groupId != null, "groupId", groupId, "video", !p.has("video") || p.get("video").isJsonNull()
                || p.get("video").getAsBoolean(), "mode", m.mode));
        invite.remove("participants");
        return invite;
      }
      case "join": {
        String code = str(p, "code");
        Meeting m = code != null ? byCode(code) : meetings.get(number(str(p, "meetingId")));
        if (m == null || m.ended) {
          throw new Fail(400, code != null ? "会议码错误或会议已结束" : "会议不存在或已结束");
        }
        return enter(m, uid, base);
      }
      case "leave":
      case "end": {
        Meeting m = openMeeting(str(p, "meetingId"), uid);
        if (s[1].equals("end")) {
          if (!uid.equals(m.host)) {
            throw new Fail(409, "只有主持人可以结束会议");
          }
          m.ended = true;
          cmd(others(m.participants.keySet(), uid), "meeting_end",
              obj("meetingId", String.valueOf(m.id), "reason", "host_ended"));
          return null;
        }
        m.participants.remove(uid);
        if (uid.equals(m.screenSharer)) {
          m.screenSharer = null;
          cmd(m.participants.keySet(), "screen_stopped", obj("meetingId", String.valueOf(m.id), "uid", uid));
        }
        cmd(m.participants.keySet(), "participant_left", obj("meetingId", String.valueOf(m.id), "uid", uid));
        if (uid.equals(m.host) && !m.participants.isEmpty()) {
          m.host = m.participants.keySet().iterator().next();
          m.participants.get(m.host).addProperty("role", "host");
          cmd(m.participants.keySet(), "meeting_control",
              obj("meetingId", String.valueOf(m.id), "uid", m.host, "action", "host_transferred"));
        } else if (m.participants.isEmpty()) {
          m.ended = true;
        }
        return null;
      }
      default:
        break;
    }
    Meeting m = openMeeting(s[1], uid);
    String mid = String.valueOf(m.id);
    switch (s[2]) {
      case "participants": {
        JsonArray list = new JsonArray();
        m.participants.values().forEach(list::add);
        return obj("participants", list, "screenSharer", m.screenSharer, "screenPullUrl", null,
            "screenWhepUrl", m.screenSharer == null ? null : whep(base, "m" + mid + "_screen"));
      }
      case "share": {
        if (s[3].equals("start")) {
          if (m.screenSharer != null && !m.screenSharer.equals(uid)) {
            throw new Fail(409, "已有成员在共享屏幕");
          }
          m.screenSharer = uid;
          cmd(m.participants.keySet(), "screen_started", obj("meetingId", mid, "uid", uid,
              "whepUrl", whep(base, "m" + mid + "_screen")));
          return obj("screenStreamId", "m" + mid + "_screen", "pushUrl", null,
              "whipUrl", whip(base, "m" + mid + "_screen"), "pullUrl", null, "meetingId", mid);
        }
        boolean stopped = uid.equals(m.screenSharer);
        if (stopped) {
          m.screenSharer = null;
          cmd(m.participants.keySet(), "screen_stopped", obj("meetingId", mid, "uid", uid));
        }
        return obj("stopped", stopped, "sharer", m.screenSharer, "meetingId", mid);
      }
      case "control": {
        String target = str(p, "targetUid");
        String action = str(p, "action");
        boolean self = uid.equals(target);
        if (!self && !uid.equals(m.host)) {
          throw new Fail(409, "只有主持人可以操作");
        }
        JsonObject part = m.participants.get(target);
        if (part == null) {
          throw new Fail(404, "成员不在会议中");
        }
        if ("mute".equals(action) || "unmute".equals(action)) {
          part.addProperty("muted", "mute".equals(action));
        } else if ("camera_off".equals(action) || "camera_on".equals(action)) {
          part.addProperty("cameraOff", "camera_off".equals(action));
        } else if ("host_transferred".equals(action)) {
          m.participants.get(m.host).addProperty("role", "participant");
          m.host = target;
          part.addProperty("role", "host");
        }
        cmd(m.participants.keySet(), "meeting_control", obj("meetingId", mid, "uid", target, "action", action,
            "fromUid", uid));
        if ("kick".equals(action)) {
          m.participants.remove(target);
          cmd(m.participants.keySet(), "participant_left", obj("meetingId", mid, "uid", target));
        }
        return null;
      }
      default:
        throw new Fail(404, "not found");
    }
  }

  /** Guests: a temporary user with its own IM token, then create, join (by code) or just sign in. */
  private JsonElement guest(String action, JsonObject p, String base) throws Fail {
    String name = str(p, "displayName");
    String id = String.valueOf(++nextId);
    JsonObject payload = obj("uid", id, "name", name == null || name.isEmpty() ? "Guest " + id : name, "guest", true);
    Meeting m = null;
    if (action.equals("create")) {
      m = newMeeting(id, str(p, "title"), str(p, "mode"), null);
    } else if (action.equals("join")) {
      m = byCode(str(p, "code"));
      if (m == null) {
        throw new Fail(400, "会议码错误或会议已结束");
      }
    } else if (!action.equals("auth")) {
      throw new Fail(404, "not found");
    }
    JsonObject u = knowUser(payload);
    JsonObject out = obj("uid", id, "nickname", str(u, "nickname"), "imToken", token(id, str(u, "nickname")),
        "wsUrl", wsUrl());
    if (m != null) {
      JsonObject joined = enter(m, id, base);
      for (String k : new String[]{"meetingId", "pushUrl", "whipUrl", "code", "chatChannelId", "chatChannelType"}) {
        out.add(k, joined.get(k));
      }
    }
    return out;
  }

  // ---- live

  private Room room(String id) throws Fail {
    Room r = rooms.get(number(id));
    if (r == null) {
      throw new Fail(404, "直播间不存在");
    }
    return r;
  }

  private Room liveRoom(String id) throws Fail {
    Room r = room(id);
    if (r.ended) {
      throw new Fail(409, "直播已结束");
    }
    return r;
  }

  private static String rtmp(String stream) {
    return "rtmp://127.0.0.1:1935/live/" + stream;
  }

  private static String pull(String base, String stream) {
    return base + "live/" + stream + ".flv";
  }

  /** Public rooms are open to all; any other visibility ("friend") to the host and the host's friends. */
  private boolean visible(Room r, String uid) {
    return "public".equals(r.visibility) || uid.equals(r.host)
        || friends.getOrDefault(r.host, Map.of()).containsKey(uid);
  }

  private Set<String> audience(Room r) {
    Set<String> all = new LinkedHashSet<>(r.viewers);
    all.add(r.host);
    return all;
  }

  private void roomCmd(Room r, String cmd, JsonObject param) {
    param.addProperty("roomId", String.valueOf(r.id));
    cmd(audience(r), cmd, param);
  }

  private JsonObject comment(Room r, JsonObject c, String viewer) {
    JsonObject out = c.deepCopy();
    Set<String> likes = r.commentLikes.getOrDefault(str(c, "commentId"), Set.of());
    out.addProperty("likeCount", likes.size());
    out.addProperty("likedByMe", likes.contains(viewer));
    out.addProperty("canDelete", viewer.equals(str(c, "fromUid")) || viewer.equals(r.host));
    out.addProperty("canPin", viewer.equals(r.host));
    int replies = 0;
    for (JsonObject o : r.comments) {
      if (str(c, "commentId").equals(str(o, "parentId"))) {
        replies++;
      }
    }
    out.addProperty("replyCount", replies);
    return out;
  }

  private JsonObject commentPage(Room r, String parent, String viewer, JsonObject q) {
    List<JsonObject> list = new ArrayList<>();
    for (int i = r.comments.size() - 1; i >= 0; i--) {
      JsonObject c = r.comments.get(i);
      if (parent == null ? str(c, "parentId") == null : parent.equals(str(c, "parentId"))) {
        list.add(c);
      }
    }
    list.sort((a, b) -> Boolean.compare(b.get("pinned").getAsBoolean(), a.get("pinned").getAsBoolean()));
    int limit = q.has("limit") ? Math.max(1, q.get("limit").getAsInt()) : 20;
    int from = q.has("cursor") ? Math.max(0, q.get("cursor").getAsInt()) : 0;
    int to = Math.min(list.size(), from + limit);
    JsonArray page = new JsonArray();
    for (JsonObject c : list.subList(Math.min(from, to), to)) {
      page.add(comment(r, c, viewer));
    }
    return obj("comments", page, "nextCursor", to < list.size() ? String.valueOf(to) : null,
        "hasMore", to < list.size());
  }

  private JsonObject findComment(Room r, String id) throws Fail {
    for (JsonObject c : r.comments) {
      if (str(c, "commentId").equals(id)) {
        return c;
      }
    }
    throw new Fail(404, "评论不存在");
  }

  private JsonElement live(String method, String[] s, String uid, JsonObject me, JsonObject q, JsonObject p,
      String base) throws Fail {
    String name = str(me, "nickname");
    switch (method + " " + s[1]) {
      case "GET list": {
        JsonArray list = new JsonArray();
        for (Room r : rooms.values()) {
          if (!r.ended && visible(r, uid)) {
            JsonObject h = users.get(r.host);
            list.add(obj("roomId", r.id, "title", r.title, "cover", null, "mode", r.mode,
                "viewerCount", r.viewers.size(), "hostUid", r.host, "hostNickname", str(h, "nickname"),
                "hostAvatar", str(h, "avatar"), "visibility", r.visibility, "sourceFormat", r.sourceFormat));
          }
        }
        return list;
      }
      case "GET gifts": {
        JsonArray list = new JsonArray();
        gifts.forEach(list::add);
        return list;
      }
      case "POST start": {
        for (Room r : rooms.values()) {
          if (!r.ended && r.host.equals(uid)) {
            r.ended = true;
            r.endedAt = System.currentTimeMillis();
            roomCmd(r, "live_end", obj("reason", "restarted"));
          }
        }
        Room r = new Room();
        r.id = ++nextId;
        r.host = uid;
        r.title = str(p, "title");
        r.mode = str(p, "mode");
        r.visibility = str(p, "visibility");
        r.sourceFormat = str(p, "sourceFormat");
        rooms.put(r.id, r);
        Set<String> told = new LinkedHashSet<>(online.keySet());
        told.removeIf(o -> o.equals(uid) || !visible(r, o));
        cmd(told, "live_start", obj("roomId", String.valueOf(r.id),
            "hostUid", uid, "hostName", name, "title", r.title == null ? "" : r.title, "cover", ""));
        return obj("roomId", String.valueOf(r.id), "pushUrl", rtmp("live" + r.id), "degradation", null,
            "sourceFormat", r.sourceFormat);
      }
      case "POST join": {
        Room r = liveRoom(str(p, "roomId"));
        if (r.kicked.contains(uid)) {
          throw new Fail(409, "你已被移出直播间");
        }
        if (!uid.equals(r.host) && r.viewers.add(uid)) {
          roomCmd(r, "live_join", obj("uid", uid, "fromName", name, "avatar", str(me, "avatar"),
              "viewerCount", r.viewers.size()));
        }
        return obj("pullUrl", pull(base, "live" + r.id), "hostUid", r.host, "roomId", String.valueOf(r.id),
            "title", r.title, "mode", r.mode, "viewerCount", r.viewers.size(), "likeCount", r.likes,
            "commentCount", r.comments.size(), "sourceFormat", r.sourceFormat);
      }
      case "POST stop": {
        Room r = room(str(p, "roomId"));
        if (!uid.equals(r.host)) {
          throw new Fail(409, "只有主播可以结束直播");
        }
        if (!r.ended) {
          r.ended = true;
          r.endedAt = System.currentTimeMillis();
          roomCmd(r, "live_end", obj("reason", "host_stopped"));
        }
        return null;
      }
      case "POST leave": {
        Room r = room(str(p, "roomId"));
        if (r.viewers.remove(uid)) {
          roomCmd(r, "live_leave", obj("uid", uid, "fromName", name, "viewerCount", r.viewers.size()));
        }
        return null;
      }
      case "POST pk": {
        return pk(s[2], uid, base, p);
      }
      default:
        break;
    }
    Room r = room(s[1]);
    String rid = String.valueOf(r.id);
    String sub = s.length > 2 ? s[2] : "";
    boolean host = uid.equals(r.host);
    switch (method + " " + sub + (s.length > 4 ? "/" + s[4] : s.length > 3 && sub.equals("mic") ? "/" + s[3] : "")) {
      case "GET status":
        return obj("roomId", r.id, "status", r.ended ? "ended" : "live", "publishing", null,
            "endedAt", r.ended ? r.endedAt : null);
      case "GET viewers": {
        JsonArray list = new JsonArray();
        int limit = q.has("limit") ? Math.max(1, q.get("limit").getAsInt()) : 50;
        int from = q.has("cursor") ? Math.max(0, q.get("cursor").getAsInt()) : 0;
        List<String> all = new ArrayList<>(r.viewers);
        int to = Math.min(all.size(), from + limit);
        for (String v : all.subList(Math.min(from, to), to)) {
          list.add(profile(v));
        }
        return obj("count", all.size(), "nextCursor", to < all.size() ? String.valueOf(to) : null, "viewers", list);
      }
      case "POST like":
        liveRoom(rid);
        r.likes++;
        roomCmd(r, "live_like", obj("fromUid", uid, "fromName", name, "total", r.likes));
        return null;
      case "POST comment": {
        liveRoom(rid);
        if (!host && r.kicked.contains(uid)) {
          throw new Fail(409, "你已被移出直播间");
        }
        JsonObject c = obj("commentId", String.valueOf(++nextId), "roomId", rid, "fromUid", uid, "fromName", name,
            "avatar", str(me, "avatar"), "text", str(p, "text"), "createdAt", System.currentTimeMillis(),
            "pinned", false, "parentId", null, "replyToCommentId", null, "replyToUid", null, "replyToName", null,
            "mentions", p.has("mentions") ? p.get("mentions") : null);
        long parent = p.has("parentId") ? p.get("parentId").getAsLong() : 0;
        long replyTo = p.has("replyToCommentId") ? p.get("replyToCommentId").getAsLong() : 0;
        if (parent > 0) {
          findComment(r, String.valueOf(parent));
          c.addProperty("parentId", String.valueOf(parent));
        }
        if (replyTo > 0) {
          JsonObject target = findComment(r, String.valueOf(replyTo));
          c.addProperty("replyToCommentId", String.valueOf(replyTo));
          c.addProperty("replyToUid", str(target, "fromUid"));
          c.addProperty("replyToName", str(target, "fromName"));
        }
        r.comments.add(c);
        JsonObject sig = comment(r, c, "");
        sig.addProperty("total", r.comments.size());
        roomCmd(r, "live_comment", sig);
        return obj("comment", comment(r, c, uid), "total", r.comments.size());
      }
      case "GET comments":
        return commentPage(r, null, uid, q);
      case "GET comments/replies":
        return commentPage(r, findComment(r, s[3]).get("commentId").getAsString(), uid, q);
      case "POST comments/like":
      case "POST comments/pin":
      case "POST comments/report":
      case "DELETE comments": {
        JsonObject c = findComment(r, s[3]);
        String cid = str(c, "commentId");
        JsonObject change = obj("commentId", cid, "parentId", str(c, "parentId"), "actorUid", uid,
            "pinned", c.get("pinned").getAsBoolean(), "total", r.comments.size());
        if (sub.equals("comments") && s.length == 4) {
          if (!uid.equals(str(c, "fromUid")) && !host) {
            throw new Fail(409, "无权删除该评论");
          }
          int before = r.comments.size();
          r.comments.removeIf(o -> cid.equals(str(o, "commentId")) || cid.equals(str(o, "parentId")));
          change.addProperty("action", "deleted");
          change.addProperty("deletedCount", before - r.comments.size());
          change.addProperty("total", r.comments.size());
          roomCmd(r, "live_comment_changed", change.deepCopy());
          return change;
        } else if (s[4].equals("report")) {
          return null;
        } else if (s[4].equals("pin")) {
          if (!host) {
            throw new Fail(409, "只有主播可以置顶");
          }
          boolean pin = p.has("pinned") && p.get("pinned").getAsBoolean();
          for (JsonObject o : r.comments) {
            if (pin || cid.equals(str(o, "commentId"))) {
              o.addProperty("pinned", pin && cid.equals(str(o, "commentId")));
            }
          }
          change.addProperty("action", pin ? "pinned" : "unpinned");
          change.addProperty("pinned", pin);
          roomCmd(r, "live_comment_changed", change);
          return null;
        }
        Set<String> likes = r.commentLikes.computeIfAbsent(cid, k -> new HashSet<>());
        boolean liked = p.has("liked") && p.get("liked").getAsBoolean();
        if (liked) {
          likes.add(uid);
        } else {
          likes.remove(uid);
        }
        change.addProperty("action", "liked");
        change.addProperty("liked", liked);
        change.addProperty("likeCount", likes.size());
        roomCmd(r, "live_comment_changed", change);
        return obj("commentId", cid, "liked", liked, "likeCount", likes.size());
      }
      case "POST gift": {
        liveRoom(rid);
        JsonObject gift = null;
        for (JsonObject g : gifts) {
          if (str(g, "giftId").equals(str(p, "giftId"))) {
            gift = g;
          }
        }
        if (gift == null) {
          throw new Fail(404, "礼物不存在");
        }
        int count = Math.max(1, p.has("count") ? p.get("count").getAsInt() : 1);
        int total = gift.get("coinPrice").getAsInt() * count;
        r.coins.merge(uid, total, Integer::sum);
        roomCmd(r, "live_gift", obj("fromUid", uid, "fromName", name, "avatar", str(me, "avatar"),
            "giftId", str(gift, "giftId"), "giftName", str(gift, "name"), "count", count, "coinTotal", total,
            "comboId", str(p, "comboId")));
        return obj("coinTotal", total, "balance", 0, "comboId", str(p, "comboId"));
      }
      case "GET contribution": {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(r.coins.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        int limit = q.has("limit") ? Math.max(1, q.get("limit").getAsInt()) : 10;
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Integer> e : list.subList(0, Math.min(limit, list.size()))) {
          JsonObject u = users.get(e.getKey());
          out.add(obj("uid", e.getKey(), "nickname", str(u, "nickname"), "avatar", str(u, "avatar"),
              "coinTotal", e.getValue(), "rank", out.size() + 1));
        }
        return obj("roomId", rid, "contribution", out);
      }
      case "POST invite":
        user(str(p, "toUid"));
        cmd(str(p, "toUid"), "live_invite", obj("roomId", rid, "fromUid", uid, "fromName", name,
            "title", r.title == null ? "" : r.title));
        return null;
      case "POST report":
        return null;
      case "POST moderate": {
        if (!host) {
          throw new Fail(409, "只有主播可以管理");
        }
        String target = str(p, "targetUid");
        String action = str(p, "action");
        roomCmd(r, "live_moderation", obj("uid", target, "action", action));
        if ("mute".equals(action)) {
          int seconds = p.has("durationSec") ? p.get("durationSec").getAsInt() : 0;
          roomCmd(r, "live_muted", obj("uid", target, "until",
              seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L));
        } else if ("kick".equals(action)) {
          roomCmd(r, "live_kicked", obj("uid", target, "reason", "kicked"));
          r.kicked.add(target);
          r.viewers.remove(target);
        }
        return null;
      }
      case "GET products": {
        JsonArray list = new JsonArray();
        r.products.values().forEach(list::add);
        return list;
      }
      case "POST products": {
        if (!host) {
          throw new Fail(409, "只有主播可以上架商品");
        }
        String pid = str(p, "productId");
        r.products.put(pid, obj("productId", pid, "title", str(p, "title"), "image", str(p, "image"),
            "price", str(p, "price"), "url", str(p, "url")));
        return null;
      }
      case "POST products/push":
      case "POST products/click": {
        JsonObject product = r.products.get(s[3]);
        if (product == null) {
          throw new Fail(404, "商品不存在");
        }
        if (s[4].equals("click")) {
          return obj("url", str(product, "url"));
        }
        if (!host) {
          throw new Fail(409, "只有主播可以推送商品");
        }
        roomCmd(r, "live_product_push", product.deepCopy());
        return null;
      }
      case "DELETE products":
        if (!host) {
          throw new Fail(409, "只有主播可以下架商品");
        }
        r.products.remove(s[3]);
        return null;
      case "POST mic/request": {
        liveRoom(rid);
        JsonObject mic = obj("micId", String.valueOf(++nextId), "streamId", "live" + rid + "_" + uid,
            "pushUrl", rtmp("live" + rid + "_" + uid), "status", "pending");
        r.mics.put(uid, mic);
        cmd(r.host, "live_mic_request", obj("roomId", rid, "uid", uid, "fromName", name));
        return mic;
      }
      case "GET mic/status": {
        JsonObject mic = r.mics.get(uid);
        return mic != null ? mic : obj("status", "none");
      }
      case "POST mic/handle": {
        String target = str(p, "uid");
        JsonObject mic = r.mics.get(target);
        if (!host || mic == null) {
          throw new Fail(host ? 404 : 409, host ? "没有该连麦申请" : "只有主播可以处理连麦");
        }
        boolean accept = p.has("accept") && p.get("accept").getAsBoolean();
        if (accept) {
          mic.addProperty("status", "accepted");
          roomCmd(r, "live_mic_started", obj("uid", target, "fromName", str(users.get(target), "nickname"),
              "pullUrl", pull(base, str(mic, "streamId"))));
        } else {
          r.mics.remove(target);
          cmd(target, "live_mic_stopped", obj("roomId", rid, "uid", target));
        }
        return null;
      }
      case "POST mic/stop": {
        String target = str(p, "uid") != null ? str(p, "uid") : uid;
        if (!host && !target.equals(uid)) {
          throw new Fail(409, "无权结束他人连麦");
        }
        r.mics.remove(target);
        roomCmd(r, "live_mic_stopped", obj("uid", target));
        return null;
      }
      case "POST smart-spoken":
        return null;
      case "POST smart-answer":
        throw new Fail(503, "智能问答服务不可用");
      case "GET smart-answers":
        return obj("roomId", rid, "items", new JsonArray(), "summary", null);
      default:
        throw new Fail(404, "not found");
    }
  }

  private JsonElement pk(String action, String uid, String base, JsonObject p) throws Fail {
    if (action.equals("invite")) {
      String to = str(p, "toHostUid");
      Room mine = null;
      Room theirs = null;
      for (Room r : rooms.values()) {
        if (!r.ended && r.host.equals(uid)) {
          mine = r;
        } else if (!r.ended && r.host.equals(to)) {
          theirs = r;
        }
      }
      if (mine == null || theirs == null) {
        throw new Fail(409, "双方都需要正在直播");
      }
      String pkId = String.valueOf(++nextId);
      pks.put(pkId, obj("a", mine.id, "b", theirs.id));
      cmd(to, "live_pk_invite", obj("roomId", String.valueOf(theirs.id), "pkId", pkId, "peerHostUid", uid));
      return null;
    }
    JsonObject pk = pks.get(str(p, "pkId"));
    if (pk == null) {
      throw new Fail(404, "PK 不存在");
    }
    Room a = room(pk.get("a").getAsString());
    Room b = room(pk.get("b").getAsString());
    if (!uid.equals(a.host) && !uid.equals(b.host)) {
      throw new Fail(409, "不在该 PK 中");
    }
    if (action.equals("accept")) {
      long endsAt = System.currentTimeMillis() + 5 * 60 * 1000;
      roomCmd(a, "live_pk_start", obj("pkId", str(p, "pkId"), "peerHostUid", b.host,
          "peerPullUrl", pull(base, "live" + b.id), "endsAt", endsAt));
      roomCmd(b, "live_pk_start", obj("pkId", str(p, "pkId"), "peerHostUid", a.host,
          "peerPullUrl", pull(base, "live" + a.id), "endsAt", endsAt));
      return null;
    }
    int scoreA = a.coins.values().stream().mapToInt(Integer::intValue).sum();
    int scoreB = b.coins.values().stream().mapToInt(Integer::intValue).sum();
    String winner = scoreA == scoreB ? "" : scoreA > scoreB ? a.host : b.host;
    pks.remove(str(p, "pkId"));
    roomCmd(a, "live_pk_end", obj("pkId", str(p, "pkId"), "winner", winner));
    roomCmd(b, "live_pk_end", obj("pkId", str(p, "pkId"), "winner", winner));
    return null;
  }

  // ---- smart live

  private JsonElement smartLive(String method, String[] s, String uid, JsonObject q, JsonObject p,
      Map<String, Object[]> parts, String base) throws Fail {
    String what = s[1];
    String tail = s.length > 2 ? s[2] : "";
    switch (method + " " + what) {
      case "POST portraits":
        return upload(parts, base, "portrait");
      case "GET profiles": {
        if (tail.isEmpty()) {
          return page(profiles.values(), uid);
        }
        if (tail.equals("by-source")) {
          JsonObject found = bySource(uid, str(q, "sourceKey"));
          if (found == null) {
            throw new Fail(404, "没有该来源的配置");
          }
          return found;
        }
        return ownProfile(tail, uid);
      }
      case "POST profiles": {
        if (tail.equals("ensure")) {
          JsonObject found = bySource(uid, str(p, "sourceKey"));
          if (found != null) {
            return found;
          }
          JsonObject draft = p.deepCopy();
          return saveProfile(obj("sourceKey", str(p, "sourceKey")), draft, uid);
        }
        return saveProfile(new JsonObject(), p, uid);
      }
      case "PUT profiles":
        return saveProfile(ownProfile(tail, uid), p, uid);
      case "DELETE profiles":
        profiles.remove(ownProfile(tail, uid).get("id").getAsLong());
        return null;
      case "GET avatar-jobs":
        if (tail.isEmpty()) {
          return page(avatarJobs.values(), uid);
        }
        return own(avatarJobs, tail, uid);
      case "POST avatar-jobs": {
        JsonObject job = tail.isEmpty() ? p.deepCopy() : own(avatarJobs, tail, uid);
        // the stand-in's avatar is the uploaded portrait itself: a job is done at once
        JsonObject portrait = null;
        for (String key : new String[]{"portraitFileId", "faceFileId", "bodyFileId", "referenceFileId"}) {
          if (portrait == null && job.has(key) && !job.get(key).isJsonNull()) {
            portrait = fileInfos.get(job.get(key).getAsLong());
          }
        }
        if (portrait == null) {
          throw new Fail(400, "请先上传人物照片");
        }
        if (tail.isEmpty()) {
          job.addProperty("id", ++nextId);
          job.addProperty("ownerUid", uid);
          job.addProperty("createdAt", System.currentTimeMillis());
          avatarJobs.put(job.get("id").getAsLong(), job);
        } else if (s.length > 3 && s[3].equals("confirm")) {
          job.addProperty("status", "confirmed");
          job.addProperty("canConfirm", false);
          job.addProperty("updatedAt", System.currentTimeMillis());
          return job;
        }
        job.addProperty("status", "done");
        job.addProperty("progress", 100);
        job.addProperty("previewUrl", str(portrait, "url"));
        job.add("errorMessage", null);
        job.addProperty("canRetry", false);
        job.addProperty("canConfirm", true);
        job.addProperty("updatedAt", System.currentTimeMillis());
        return job;
      }
      case "DELETE avatar-jobs":
        avatarJobs.remove(own(avatarJobs, tail, uid).get("id").getAsLong());
        return null;
      case "GET text-portraits":
        if (tail.isEmpty()) {
          return page(textPortraits.values(), uid);
        }
        return own(textPortraits, tail, uid);
      case "GET voices": {
        JsonArray list = new JsonArray();
        voices.forEach(list::add);
        return obj("total", list.size(), "list", list);
      }
      case "POST voices":
        if (tail.equals("preview")) {
          // a voice introduces itself: its name, spoken
          JsonObject voice = voices.stream().filter(v -> str(v, "voiceType").equals(str(p, "voiceType")))
              .findFirst().orElseThrow(() -> new Fail(404, "没有该音色"));
          return obj("voiceType", str(voice, "voiceType"), "audioBase64", base64(speech(str(voice, "name"))),
              "mimeType", "audio/wav", "cached", false);
        }
        break;
      case "POST script":
        if (tail.equals("generate")) {
          String subject = str(p, "subject") == null ? "" : str(p, "subject").trim();
          if (subject.isEmpty()) {
            throw new Fail(400, "请填写直播主题");
          }
          return obj("content", subject, "characterCount", subject.length(), "model", "stand-in", "faqs",
              new JsonArray(), "faqWarning", "问答生成服务不可用");
        }
        break;
      case "POST speech":
        if (tail.equals("script")) {
          JsonObject profile = ownProfile(str(p, "profileId"), uid);
          byte[] wav = speech(str(profile, "scriptContent"));
          JsonObject file = store("script-" + str(profile, "id") + ".wav", wav, "audio/wav", base, "speech");
          return obj("profileId", profile.get("id"), "url", str(file, "url"), "fileId", file.get("fileId"),
              "mimeType", "audio/wav", "bytes", wav.length, "sampleRate", SPEECH_RATE, "channels", 1,
              "expiresAt", 0);
        } else if (tail.isEmpty() || tail.equals("interject")) {
          byte[] wav = speech(str(p, "text"));
          JsonObject out = obj("profileId", p.get("profileId"), "audioBase64", base64(wav), "mimeType", "audio/wav",
              "cached", false);
          if (tail.equals("interject")) {
            out.addProperty("bridgeText", str(p, "text"));
            out.addProperty("durationMs", (wav.length - 44) * 1000L / (SPEECH_RATE * 2));
            out.add("resumeMs", p.get("resumeMs"));
          }
          return out;
        }
        break;
      default:
        break;
    }
    // voice clones, text portraits, lip-sync video and streamed speech need generators this server lacks
    throw new Fail(503, "智能直播生成服务不可用");
  }

  /** The stand-in speech engine: a silent 16-bit mono WAV as long as the text takes to say. */
  private static byte[] speech(String text) throws Fail {
    if (text == null || text.trim().isEmpty()) {
      throw new Fail(400, "没有要合成的文字");
    }
    int samples = text.trim().length() * SPEECH_MS_PER_CHAR * SPEECH_RATE / 1000;
    ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
    wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
    wav.putInt(SPEECH_RATE).putInt(SPEECH_RATE * 2).putShort((short) 2).putShort((short) 16);
    wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
    return wav.array();
  }

  private static String base64(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  private JsonObject page(Collection<JsonObject> all, String uid) {
    JsonArray list = new JsonArray();
    for (JsonObject o : all) {
      if (uid.equals(str(o, "ownerUid"))) {
        list.add(o);
      }
    }
    return obj("total", list.size(), "list", list);
  }

  private JsonObject own(Map<Long, JsonObject> map, String id, String uid) throws Fail {
    JsonObject o = map.get(number(id));
    if (o == null || !uid.equals(str(o, "ownerUid"))) {
      throw new Fail(404, "不存在");
    }
    return o;
  }

  private JsonObject ownProfile(String id, String uid) throws Fail {
    return own(profiles, id, uid);
  }

  private JsonObject bySource(String uid, String sourceKey) {
    for (JsonObject o : profiles.values()) {
      if (uid.equals(str(o, "ownerUid")) && sourceKey != null && sourceKey.equals(str(o, "sourceKey"))) {
        return o;
      }
    }
    return null;
  }

  private JsonObject saveProfile(JsonObject profile, JsonObject draft, String uid) {
    draft.entrySet().forEach(e -> profile.add(e.getKey(), e.getValue()));
    if (!profile.has("id")) {
      profile.addProperty("id", ++nextId);
      profile.addProperty("ownerUid", uid);
      profiles.put(profile.get("id").getAsLong(), profile);
    }
    long fileId = profile.has("sourceImageFileId") ? profile.get("sourceImageFileId").getAsLong() : 0;
    if (fileId > 0 && files.containsKey(fileId)) {
      // the uploaded portrait is the avatar
      profile.addProperty("sourceImageUrl", str(fileInfos.get(fileId), "url"));
      profile.addProperty("avatarCoverUrl", str(fileInfos.get(fileId), "url"));
    }
    return profile;
  }

  // ---- uploads

  private JsonElement upload(Map<String, Object[]> parts, String base, String kind) throws Fail {
    Object[] file = parts.containsKey("file") ? parts.get("file") : parts.get("image"); // portraits come as image
    if (file == null) {
      throw new Fail(400, "没有文件");
    }
    return store((String) file[0], (byte[]) file[1], (String) file[2], base, kind);
  }

  private JsonObject store(String name, byte[] data, String type, String base, String kind) {
    long id = ++nextId;
    files.put(id, data);
    fileTypes.put(id, type);
    String url = base + "files/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    JsonObject info = obj("filename", name, "id", String.valueOf(id), "fileId", id, "url", url, "size", data.length,
        "type", kind, "expiresAt", 0);
    fileInfos.put(id, info);
    return info;
  }

  private static void multipart(byte[] body, byte[] delimiter, Map<String, Object[]> parts) {
    byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delimiter, 0);
    while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
      int start = pos + delimiter.length + 2;
      int dataStart = indexOf(body, headerEnd, start);
      int next = dataStart < 0 ? -1 : indexOf(body, delimiter, dataStart + 4);
      if (next < 0) {
        return;
      }
      String headers = new String(body, start, dataStart - start, StandardCharsets.UTF_8);
      Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
      Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
      Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
      if (name.find()) {
        parts.put(name.group(1), new Object[]{fileName.find() ? fileName.group(1) : name.group(1),
            Arrays.copyOfRange(body, dataStart + 4, next - 2), type.find() ? type.group(1).trim() : null});
      }
      pos = next;
    }
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int k = 0; k < pattern.length; k++) {
        if (data[i + k] != pattern[k]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  // ---- wire helpers

  private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static JsonObject obj(Object... keyValues) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < keyValues.length; i += 2) {
      String key = (String) keyValues[i];
      Object v = keyValues[i + 1];
      if (v == null) {
        o.add(key, null);
      } else if (v instanceof JsonElement) {
        o.add(key, (JsonElement) v);
      } else if (v instanceof Number) {
        o.addProperty(key, (Number) v);
      } else if (v instanceof Boolean) {
        o.addProperty(key, (Boolean) v);
      } else {
        o.addProperty(key, v.toString());
      }
    }
    return o;
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o == null ? null : o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  private static JsonArray array(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
  }

  private static Long number(String s) {
    try {
      return s == null ? null : Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
