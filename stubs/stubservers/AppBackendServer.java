// Stand-in for the app backend behind E3DConstantUrl (the real one can't be had; its address is nowhere in the
// tree). State lives in memory: accounts, verification codes (printed as "[sms] <account> code <6 digits>", as an
// SMS/mail gateway would deliver them), login tokens (sent in the "token" header; unknown ones get HTTP 401, calls without one a "please log in" answer), device
// authorisation (a trial until its expiry: nothing grants more), lens films (only the seeded serials, plus those in
// system property e3d.backend.serials, can be activated), app version (e3d.backend.latestVersion; by default the
// caller's own, so no update), sample files, cloud conversion jobs and IM tokens. Uploaded and placeholder files are
// served under /files/, the user agreement and privacy pages under /protocol/. The conversion is not done here: the
// uploaded file itself is served as the finished result.
// Answers use the envelope {code, msg, data}, code 0 = success.
// Run on its own: java stubservers.AppBackendServer [port] [serial...] (default 18080; Gson on the class path).
package stubservers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class AppBackendServer {

  private static final int ERROR = -1;
  private static final int NO_SPACE = 10021;
  private static final int DEVICE_ERROR = 20010;
  private static final long CONVERT_SPACE = 500L * 1024 * 1024;
  private static final long DAY = 24L * 60 * 60 * 1000;
  private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private static final class User {
    long id;
    String account;
    String phone;
    String email;
    String password;
    String userName;
    String avatar;
    String inviteCode;
    // third-party accounts by loginType (1 WeChat, 2 Apple, 3 Google): {id, name}
    final Map<Integer, String[]> third = new HashMap<>();
  }

  private static final class Film {
    String id;
    String sn;
    Long owner;
    String recordId;
    String deviceId;
    String deviceName;
    String deviceModel;
  }

  private static final class Job {
    long id;
    long owner;
    int fileType;
    String strength;
    int status;
    long size;
    String file;
    long createTime;
    long expiryDate;
  }

  private static final class Req {
    final JsonObject p = new JsonObject();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileNames = new HashMap<>();
    String token;
    User user;
    String base;

    User need() throws Fail {
      if (user == null && (token == null || token.isEmpty())) {
        throw new Fail(-1, "please log in");
      }
      if (user == null) {
        throw new Fail(401, "login token expired");
      }
      return user;
    }

    String str(String key) {
      JsonElement e = p.get(key);
      return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    int integer(String key) {
      String s = str(key);
      return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }
  }

  private static final class Fail extends Exception {
    final int code;

    Fail(int code, String msg) {
      super(msg);
      this.code = code;
    }
  }

  private final Gson gson = new Gson();
  private final Random random = new Random();
  private final Map<Long, User> users = new LinkedHashMap<>();
  private final Map<String, Long> tokens = new HashMap<>();
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, Long> forgetTokens = new HashMap<>();
  private final Map<String, Long> updateTokens = new HashMap<>();
  private final Map<String, Film> films = new LinkedHashMap<>();
  private final Map<String, String> deviceExpiry = new HashMap<>();
  private final Map<String, JsonObject> applications = new HashMap<>();
  private final Map<Long, Job> jobs = new LinkedHashMap<>();
  private final Map<String, byte[]> files = new HashMap<>();
  private final List<JsonObject> samples = new ArrayList<>();
  private long nextId = 1;

  private AppBackendServer() throws IOException {
    String serials = "E3DFILM0001,E3DFILM0002,E3DFILM0003," + System.getProperty("e3d.backend.serials", "");
    for (String sn : serials.split(",")) {
      if (!sn.trim().isEmpty() && !films.containsKey(sn.trim())) {
        Film f = new Film();
        f.id = String.valueOf(films.size() + 1);
        f.sn = sn.trim();
        films.put(f.sn, f);
      }
    }
    files.put("sample-2d.png", png(false));
    files.put("sample-sbs.png", png(true));
    files.put("sample-2d.mp4", "placeholder video (not decodable)".getBytes(StandardCharsets.UTF_8));
    files.put("sample-sbs.mp4", "placeholder SBS video (not decodable)".getBytes(StandardCharsets.UTF_8));
    files.put("calibrate_tutorials.mp4", "placeholder calibration tutorial video (not decodable)".getBytes(StandardCharsets.UTF_8));
    sample("Sample picture", 1, false, "sample-2d.png", "sample-2d.png", 0);
    sample("Sample SBS picture", 1, true, "sample-sbs.png", "sample-sbs.png", 0);
    sample("Sample video", 2, false, "sample-2d.mp4", "sample-2d.png", 10000);
    sample("Sample SBS video", 2, true, "sample-sbs.mp4", "sample-sbs.png", 10000);
  }

  public static HttpServer start(int port) throws IOException {
    AppBackendServer backend = new AppBackendServer();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", backend::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
    if (args.length > 1) {
      String extra = String.join(",", Arrays.asList(args).subList(1, args.length));
      System.setProperty("e3d.backend.serials", System.getProperty("e3d.backend.serials", "") + "," + extra);
    }
    start(port);
    System.out.println("app backend stand-in on 127.0.0.1:" + port);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (path.startsWith("files/")) {
      byte[] data = files.get(path.substring(6));
      send(exchange, data == null ? 404 : 200, contentType(path), data == null ? new byte[0] : data);
      return;
    }
    if (path.matches("protocol/(agreement|privacy)_(zh|en|tc|kr|ja)\\.html")) {
      send(exchange, 200, "text/html; charset=utf-8", protocolPage(path.contains("agreement")));
      return;
    }
    Req r = new Req();
    String host = exchange.getRequestHeaders().getFirst("Host");
    r.base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
    r.token = exchange.getRequestHeaders().getFirst("token");
    Long uid = r.token == null ? null : tokens.get(r.token);
    r.user = uid == null ? null : users.get(uid);
    JsonObject answer = new JsonObject();
    int status = 200;
    try {
      parse(exchange, body, r);
      if (path.equals("convert/upload")) {
        answer = upload(r);
      } else {
        answer.addProperty("code", 0);
        answer.addProperty("msg", "ok");
        answer.add("data", route(path, r));
      }
    } catch (Fail e) {
      status = e.code == 401 ? 401 : 200;
      answer.addProperty("code", e.code);
      answer.addProperty("msg", e.getMessage());
    } catch (RuntimeException e) {
      answer.addProperty("code", ERROR);
      answer.addProperty("msg", "bad request: " + e);
    }
    send(exchange, status, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
  }

  private JsonElement route(String path, Req r) throws Fail {
    switch (path) {
      case "user/sendVcode": return sendCode(r);
      case "user/login": return login(r);
      case "user/loginThird": return loginThird(r);
      case "user/registerDiaphragm": return register(r);
      case "user/forget": return forget(r);
      case "user/newPassword": return newPassword(r);
      case "user/verifyPassword": return verifyPassword(r);
      case "user/updatePassword": return updatePassword(r);
      case "user/info": return userJson(r.need(), r.base);
      case "user/updateInfo": return updateInfo(r);
      case "user/bindPhoneOrEmail": return bindPhoneOrEmail(r);
      case "user/bindThirdAccount": return bindThird(r);
      case "user/destroyAccount": return destroyAccount(r);
      case "user/destroyAccountForce":
        delete(r.need());
        return null;
      case "user/logout":
        r.need();
        tokens.remove(r.token);
        return null;
      case "device/authInfo": return authInfo(r);
      case "device/applyAuth": return applyAuth(r);
      case "device/applyAuthStatus": return applications.get(r.str("deviceId"));
      case "device/permitModels": return permitModels();
      case "diaphragm/list": return filmList(r);
      case "diaphragm/auth": return activateFilm(r);
      case "diaphragm/update": return renameFilm(r);
      case "diaphragm/use": return useFilm(r);
      case "app/checkVersion": return checkVersion(r);
      case "sample/pageList": return sampleList(r);
      case "convert/create": return createJob(r);
      case "convert/list": return jobList(r);
      case "convert/deleteById": return deleteJobs(r);
      case "convert/countExpired": return countExpired(r);
      case "im/token": return imToken(r);
      case "im/searchUser": return searchUser(r);
      default: throw new Fail(ERROR, "unknown endpoint " + path);
    }
  }

  // ---- accounts

  private JsonElement sendCode(Req r) throws Fail {
    String account = r.str("sendAccount");
    if (account.isEmpty()) {
      throw new Fail(ERROR, "account required");
    }
    String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
    codes.put(account, code);
    System.out.println("[sms] " + account + " code " + code);
    return null;
  }

  private void checkCode(String account, String code) throws Fail {
    if (code.isEmpty() || !code.equals(codes.get(account))) {
      throw new Fail(ERROR, "wrong verification code");
    }
    codes.remove(account);
  }

  private JsonElement login(Req r) throws Fail {
    String account = r.str("loginAccount");
    String voucher = r.str("loginVoucher");
    User u = findByAccount(account);
    if (r.integer("loginType") == 1) {
      if (u == null && account.contains("@")) {
        throw new Fail(ERROR, "account not registered");
      }
      checkCode(account, voucher);
      if (u == null) {
        u = newUser(account, "");
        u.phone = account;
      }
    } else if (u == null || u.password == null || !u.password.equals(voucher)) {
      throw new Fail(ERROR, "wrong account or password");
    }
    return loginAnswer(u, r.base);
  }

  private JsonElement loginThird(Req r) throws Fail {
    int type = r.integer("loginType");
    String id = r.str("loginVoucher");
    if (id.isEmpty()) {
      throw new Fail(ERROR, "third-party id required");
    }
    User u = findByThird(type, id);
    if (u == null) {
      u = newUser(null, r.str("userName"));
      u.avatar = r.str("avatarUrl");
      u.third.put(type, new String[]{id, r.str("userName")});
      String email = r.str("email");
      if (!email.isEmpty() && findByAccount(email) == null) {
        u.email = email;
      }
    }
    return loginAnswer(u, r.base);
  }

  private JsonElement register(Req r) throws Fail {
    String account = r.str("registerReason");
    if (account.isEmpty() || r.str("registerPassword").isEmpty()) {
      throw new Fail(ERROR, "account and password required");
    }
    if (findByAccount(account) != null) {
      throw new Fail(ERROR, "account already registered");
    }
    Film film = r.str("serialSn").isEmpty() ? null : freeFilm(r.str("serialSn"));
    checkCode(account, r.str("registerVCode"));
    User u = newUser(account, r.str("registerUserName"));
    if (r.integer("registerType") == 2) {
      u.email = account;
    } else {
      u.phone = account;
    }
    u.password = r.str("registerPassword");
    if (film != null) {
      activate(film, u, r);
    }
    return null;
  }

  private JsonElement forget(Req r) throws Fail {
    String account = r.str("forgetFrom");
    User u = findByAccount(account);
    if (u == null) {
      throw new Fail(ERROR, "account not registered");
    }
    checkCode(account, r.str("forgetVCode"));
    String token = UUID.randomUUID().toString();
    forgetTokens.put(token, u.id);
    return obj("forgetToken", token);
  }

  private JsonElement newPassword(Req r) throws Fail {
    Long id = forgetTokens.remove(r.str("forgetToken"));
    User u = id == null ? null : users.get(id);
    if (u == null || r.str("newPassword").isEmpty()) {
      throw new Fail(ERROR, "password reset expired, please start again");
    }
    u.password = r.str("newPassword");
    return null;
  }

  private JsonElement verifyPassword(Req r) throws Fail {
    User u = r.need();
    if (u.password == null || !u.password.equals(r.str("oldPassword"))) {
      throw new Fail(ERROR, "wrong password");
    }
    String token = UUID.randomUUID().toString();
    updateTokens.put(token, u.id);
    return obj("updatePasswordToken", token);
  }

  private JsonElement updatePassword(Req r) throws Fail {
    User u = r.need();
    Long id = updateTokens.remove(r.str("updatePasswordToken"));
    if (id == null || id != u.id || r.str("newPassword").isEmpty()) {
      throw new Fail(ERROR, "password change expired, please start again");
    }
    u.password = r.str("newPassword");
    return null;
  }

  private JsonElement updateInfo(Req r) throws Fail {
    User u = r.need();
    if (!r.str("userName").isEmpty()) {
      u.userName = r.str("userName");
    }
    for (Map.Entry<String, byte[]> e : r.files.entrySet()) {
      String name = "avatar-" + u.id + "-" + (nextId++) + "-" + safeName(r.fileNames.get(e.getKey()));
      files.put(name, e.getValue());
      u.avatar = "files/" + name;
    }
    return userJson(u, r.base);
  }

  private JsonElement bindPhoneOrEmail(Req r) throws Fail {
    User u = r.need();
    String account = r.str("account");
    User other = findByAccount(account);
    if (account.isEmpty() || other != null && other != u) {
      throw new Fail(ERROR, "already bound to another account");
    }
    checkCode(account, r.str("voucher"));
    if (r.integer("type") == 1) {
      u.email = account;
    } else {
      u.phone = account;
    }
    return null;
  }

  private JsonElement bindThird(Req r) throws Fail {
    User u = r.need();
    int type = r.integer("type");
    String id = r.str("voucher");
    User other = findByThird(type, id);
    if (id.isEmpty() || other != null && other != u) {
      throw new Fail(ERROR, "already bound to another account");
    }
    u.third.put(type, new String[]{id, r.str("userName")});
    return null;
  }

  private JsonElement destroyAccount(Req r) throws Fail {
    User u = r.need();
    String account = r.str("account");
    if (!account.equals(u.phone) && !account.equals(u.email)) {
      throw new Fail(ERROR, "not this account's phone or email");
    }
    checkCode(account, r.str("voucher"));
    delete(u);
    return null;
  }

  private User newUser(String account, String userName) {
    User u = new User();
    u.id = nextId++;
    u.account = account != null ? account : "u" + u.id;
    u.userName = userName.isEmpty() ? "user" + u.id : userName;
    u.inviteCode = String.format(Locale.ROOT, "%06X", random.nextInt(0x1000000));
    users.put(u.id, u);
    return u;
  }

  private void delete(User u) {
    users.remove(u.id);
    tokens.values().removeIf(id -> id == u.id);
    for (Film f : films.values()) {
      if (Long.valueOf(u.id).equals(f.owner)) {
        f.owner = null;
      }
    }
    jobs.values().removeIf(j -> j.owner == u.id);
  }

  private User findByAccount(String account) {
    for (User u : users.values()) {
      if (!account.isEmpty() && (account.equals(u.account) || account.equals(u.phone) || account.equals(u.email))) {
        return u;
      }
    }
    return null;
  }

  private User findByThird(int type, String id) {
    for (User u : users.values()) {
      String[] t = u.third.get(type);
      if (t != null && t[0].equals(id)) {
        return u;
      }
    }
    return null;
  }

  private JsonObject loginAnswer(User u, String base) {
    String token = UUID.randomUUID().toString().replace("-", "");
    tokens.put(token, u.id);
    JsonObject json = userJson(u, base);
    json.addProperty("token", token);
    return json;
  }

  private JsonObject userJson(User u, String base) {
    String[] wx = u.third.getOrDefault(1, new String[2]);
    String[] ios = u.third.getOrDefault(2, new String[2]);
    String[] google = u.third.getOrDefault(3, new String[2]);
    String avatar = u.avatar == null || u.avatar.isEmpty() || u.avatar.startsWith("http") ? u.avatar : base + u.avatar;
    return obj("userId", String.valueOf(u.id), "account", u.account, "userName", u.userName, "avatarUrl", avatar,
        "gender", 0, "convertTotalSpace", CONVERT_SPACE, "convertUsableSpace", usableSpace(u.id),
        "email", u.email, "inviteCode", u.inviteCode, "phone", u.phone, "vipType", 0,
        "wxOpenId", wx[0], "wxUserName", wx[1], "iosAppleId", ios[0], "iosUserName", ios[1],
        "googleUnionid", google[0], "googleUserName", google[1], "withoutAuth", false);
  }

  // ---- device authorisation and lens films

  private JsonElement authInfo(Req r) throws Fail {
    String deviceId = r.str("deviceId");
    if (deviceId.isEmpty()) {
      throw new Fail(DEVICE_ERROR, "device information error");
    }
    SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.ROOT);
    String expire = deviceExpiry.get(deviceId);
    if (expire == null) {
      // a new device gets the trial the app started locally, at most 3 days from now
      long trialEnd = System.currentTimeMillis() + 3 * DAY;
      long asked;
      try {
        asked = format.parse(r.str("expireTime")).getTime();
      } catch (Exception e) {
        asked = trialEnd;
      }
      expire = format.format(Math.min(asked, trialEnd));
      deviceExpiry.put(deviceId, expire);
    }
    return obj("local", false, "expireType", 1, "expireTime", expire);
  }

  private JsonElement applyAuth(Req r) throws Fail {
    String deviceId = r.str("deviceId");
    if (deviceId.isEmpty()) {
      throw new Fail(DEVICE_ERROR, "device information error");
    }
    applications.put(deviceId, obj("status", 0, "deviceId", deviceId, "deviceType", r.integer("deviceType"),
        "deviceName", r.str("deviceName"), "deviceModel", r.str("deviceModel"), "applyExplain", r.str("applyExplain")));
    return null;
  }

  private JsonElement permitModels() {
    JsonArray list = new JsonArray();
    for (String model : new String[]{"Z9101", "CP3NV1"}) {
      list.add(obj("deviceModel", model));
    }
    return list;
  }

  private JsonElement filmList(Req r) throws Fail {
    User u = r.need();
    JsonArray list = new JsonArray();
    for (Film f : films.values()) {
      if (Long.valueOf(u.id).equals(f.owner)) {
        list.add(obj("id", f.recordId, "diaphragmId", f.id, "diaphragmSn", f.sn, "deviceName", f.deviceName,
            "deviceModel", f.deviceModel));
      }
    }
    return list;
  }

  private Film freeFilm(String sn) throws Fail {
    Film f = films.get(sn);
    if (f == null) {
      throw new Fail(ERROR, "unknown serial number " + sn);
    }
    if (f.owner != null) {
      throw new Fail(ERROR, "serial number " + sn + " is already activated");
    }
    return f;
  }

  private void activate(Film f, User u, Req r) {
    f.owner = u.id;
    f.recordId = String.valueOf(nextId++);
    f.deviceId = r.str("deviceId");
    f.deviceName = r.str("deviceName");
    f.deviceModel = r.str("deviceModel");
  }

  private JsonElement activateFilm(Req r) throws Fail {
    User u = r.need();
    activate(freeFilm(r.str("serialSn")), u, r);
    return null;
  }

  private Film ownFilm(User u, String key, String value) throws Fail {
    for (Film f : films.values()) {
      if (Long.valueOf(u.id).equals(f.owner) && value.equals(key.equals("id") ? f.recordId : f.id)) {
        return f;
      }
    }
    throw new Fail(ERROR, "film not found");
  }

  private JsonElement renameFilm(Req r) throws Fail {
    Film f = ownFilm(r.need(), "id", r.str("id"));
    f.deviceName = r.str("deviceName");
    return null;
  }

  private JsonElement useFilm(Req r) throws Fail {
    Film f = ownFilm(r.need(), "diaphragmId", r.str("diaphragmId"));
    f.deviceId = r.str("deviceId");
    return null;
  }

  // ---- app update and samples

  private JsonElement checkVersion(Req r) {
    int current = r.integer("verisonCode");
    int latest = Integer.getInteger("e3d.backend.latestVersion", current);
    boolean update = current < latest;
    String url = "";
    if (update) {
      String name = "e3dplayer-" + latest + ".apk";
      files.putIfAbsent(name, ("placeholder apk, version " + latest).getBytes(StandardCharsets.UTF_8));
      url = r.base + "files/" + name;
    }
    return obj("update", update, "updateType", 1, "updateUrl", url, "versionCode", latest,
        "content", update ? "Version " + latest + " is available." : "");
  }

  private void sample(String name, int type, boolean sbs, String file, String cover, long duration) {
    samples.add(obj("name", name, "type", type, "isSbs", sbs, "playUrl", "files/" + file, "coverUrl", "files/" + cover,
        "duration", duration, "size", (long) files.get(file).length));
  }

  private JsonElement sampleList(Req r) {
    JsonArray list = new JsonArray();
    for (JsonObject s : samples) {
      if (s.get("type").getAsInt() == r.integer("type") && s.get("isSbs").getAsBoolean() == Boolean.parseBoolean(r.str("isSbs"))) {
        JsonObject copy = s.deepCopy();
        copy.addProperty("playUrl", r.base + s.get("playUrl").getAsString());
        copy.addProperty("coverUrl", r.base + s.get("coverUrl").getAsString());
        list.add(copy);
      }
    }
    return obj("list", list, "total", list.size(), "page", 1);
  }

  // ---- cloud conversion

  private long usableSpace(long userId) {
    long used = 0;
    for (Job j : jobs.values()) {
      if (j.owner == userId) {
        used += j.size;
      }
    }
    return Math.max(0, CONVERT_SPACE - used);
  }

  private JsonElement createJob(Req r) throws Fail {
    User u = r.need();
    if (usableSpace(u.id) <= 0) {
      throw new Fail(NO_SPACE, "not enough conversion space");
    }
    Job j = new Job();
    j.id = nextId++;
    j.owner = u.id;
    j.fileType = r.integer("fileType");
    j.strength = r.str("strength3DParam");
    j.createTime = System.currentTimeMillis();
    jobs.put(j.id, j);
    return obj("convertId", String.valueOf(j.id), "updateApi", r.base + "convert/upload");
  }

  private JsonObject upload(Req r) throws Fail {
    User u = r.need();
    Job j = r.str("convertId").matches("\\d+") ? jobs.get(Long.parseLong(r.str("convertId"))) : null;
    byte[] data = r.files.get("file");
    String msg = null;
    if (j == null || j.owner != u.id || j.status != 0) {
      msg = "unknown conversion job";
    } else if (data == null) {
      msg = "no file";
    } else if (data.length > usableSpace(u.id)) {
      msg = "not enough conversion space";
    } else {
      j.file = "convert-" + j.id + "-" + safeName(r.fileNames.get("file"));
      files.put(j.file, data);
      j.size = data.length;
      j.status = 3;
      j.expiryDate = System.currentTimeMillis() + 7 * DAY;
    }
    return obj("code", msg == null ? 1 : ERROR, "msg", msg == null ? "ok" : msg);
  }

  private JsonElement jobList(Req r) throws Fail {
    User u = r.need();
    int limit = Math.max(1, r.integer("limit"));
    int skip = (Math.max(1, r.integer("page")) - 1) * limit;
    List<Job> own = new ArrayList<>();
    for (Job j : jobs.values()) {
      if (j.owner == u.id) {
        own.add(0, j);
      }
    }
    JsonArray list = new JsonArray();
    for (Job j : own.subList(Math.min(skip, own.size()), Math.min(skip + limit, own.size()))) {
      String url = j.file == null ? "" : r.base + "files/" + j.file;
      list.add(obj("id", j.id, "fileType", j.fileType, "strength3DParam", j.strength, "fileSize", j.size, "status", j.status,
          "fileName", j.file == null ? "" : j.file.substring(j.file.indexOf('-', 8) + 1),
          "downloadUrl", url, "coverUrl", j.fileType == 1 ? url : "", "createTime", j.createTime,
          "expiryDate", j.expiryDate, "expiryDateStatus", j.status == 3 && j.expiryDate < System.currentTimeMillis() ? 1 : 0));
    }
    return obj("list", list, "total", own.size(), "page", skip / limit + 1);
  }

  private JsonElement deleteJobs(Req r) throws Fail {
    User u = r.need();
    for (String id : r.str("ids").split(",")) {
      Job j = id.trim().matches("\\d+") ? jobs.get(Long.parseLong(id.trim())) : null;
      if (j != null && j.owner == u.id) {
        jobs.remove(j.id);
        if (j.file != null) {
          files.remove(j.file);
        }
      }
    }
    return new JsonPrimitive(true);
  }

  private JsonElement countExpired(Req r) throws Fail {
    User u = r.need();
    int[] counts = new int[4];
    for (Job j : jobs.values()) {
      if (j.owner == u.id && j.status == 3) {
        int days = daysUntil(j.expiryDate);
        if (days >= 1 && days <= 3) {
          counts[days]++;
        }
      }
    }
    return obj("oneExpired", counts[1], "twoExpired", counts[2], "threeExpired", counts[3]);
  }

  private static int daysUntil(long time) {
    Calendar today = Calendar.getInstance();
    Calendar day = Calendar.getInstance();
    day.setTimeInMillis(time);
    for (Calendar c : new Calendar[]{today, day}) {
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
    }
    return (int) Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / (double) DAY);
  }

  // ---- IM

  private JsonElement imToken(Req r) throws Fail {
    User u = r.need();
    String token = ImServer.token(u.id, u.userName);
    return obj("imToken", token, "uid", String.valueOf(u.id), "wsUrl", System.getProperty("im.ws", "ws://127.0.0.1:5200"));
  }

  private JsonElement searchUser(Req r) throws Fail {
    User self = r.need();
    String keyword = r.str("keyword");
    JsonArray list = new JsonArray();
    for (User u : users.values()) {
      boolean match = keyword.equals(u.account) || keyword.equals(u.phone) || keyword.equals(u.email)
          || u.userName.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
      if (u != self && !keyword.isEmpty() && match) {
        list.add(obj("uid", String.valueOf(u.id), "nickname", u.userName, "account", u.account, "phone", u.phone));
      }
    }
    return list;
  }

  // ---- wire helpers

  private static JsonObject obj(Object... keyValues) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < keyValues.length; i += 2) {
      String key = (String) keyValues[i];
      Object v = keyValues[i + 1];
      if (v instanceof JsonElement) {
        o.add(key, (JsonElement) v);
      } else if (v instanceof Number) {
        o.addProperty(key, (Number) v);
      } else if (v instanceof Boolean) {
        o.addProperty(key, (Boolean) v);
      } else if (v != null) {
        o.addProperty(key, v.toString());
      }
    }
    return o;
  }

  /**
   * Query string, JSON object, form or multipart body into r.p (texts) and r.files (file parts).
   */
  private static void parse(HttpExchange exchange, byte[] body, Req r) {
    String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      form(query, r.p);
    }
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || body.length == 0) {
      return;
    }
    if (type.startsWith("application/json")) {
      JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
      if (json.isJsonObject()) {
        json.getAsJsonObject().entrySet().forEach(e -> r.p.add(e.getKey(), e.getValue()));
      }
    } else if (type.startsWith("application/x-www-form-urlencoded")) {
      form(new String(body, StandardCharsets.UTF_8), r.p);
    } else if (type.startsWith("multipart/")) {
      Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
      if (m.find()) {
        multipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), r);
      }
    }
  }

  private static void form(String text, JsonObject p) {
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        p.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
  }

  private static void multipart(byte[] body, byte[] delimiter, Req r) {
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
      byte[] data = Arrays.copyOfRange(body, dataStart + 4, next - 2);
      String name = attribute(headers, "name");
      String fileName = attribute(headers, "filename");
      if (name != null && fileName != null) {
        r.files.put(name, data);
        r.fileNames.put(name, fileName);
      } else if (name != null) {
        r.p.addProperty(name, new String(data, StandardCharsets.UTF_8));
      }
      pos = next;
    }
  }

  private static String attribute(String headers, String key) {
    Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
    return m.find() ? m.group(1) : null;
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

  private static String safeName(String name) {
    String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    return s.isEmpty() ? "file" : s;
  }

  private static String contentType(String path) {
    if (path.endsWith(".png")) {
      return "image/png";
    } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
      return "image/jpeg";
    } else if (path.endsWith(".mp4")) {
      return "video/mp4";
    } else if (path.endsWith(".apk")) {
      return "application/vnd.android.package-archive";
    }
    return "application/octet-stream";
  }

  /**
   * The user agreement or privacy policy page (E3DProtocolUrl), the same text in every language.
   */
  private static byte[] protocolPage(boolean agreement) {
    String title = agreement ? "User Agreement" : "Privacy Policy";
    String text = agreement
        ? "By using E3DPlayer and its account service you agree to use them lawfully and only with content you have the right to use."
        : "The account service keeps your phone number or email, nickname, avatar and the devices and lens films bound to the account; camera images used for eye tracking stay on the device.";
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>" + title
        + "</h2><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A small sample picture: one colour, or two differently coloured halves for side by side.
   */
  private static byte[] png(boolean sbs) throws IOException {
    BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(0x2E7D32));
    g.fillRect(0, 0, 320, 180);
    if (sbs) {
      g.setColor(new Color(0x1565C0));
      g.fillRect(160, 0, 160, 180);
    }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
