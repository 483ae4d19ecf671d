/*
 * Stand-in for the app's own server, the one behind http://<host>/open/<name>.action (account, personal info,
 * day totals, SOS help contacts, version check and downloads), which cannot be reached from here.
 * The app reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), whatever
 * host its URLs name. Answers are the JSON the app parses: {status, errCode, msg, data} as GenericResult reads it,
 * and {status, msg, version} as VersionInfoResult for updateVersion. Data is held in memory and, when a data file
 * is given, kept in that file as JSON. The codes and mails it "sends" are written to System.out, as an SMS or
 * mail gateway would send them.
 *
 * Error codes (VolleyUtil.sErrCodes, strings err_code_0..7): 0 request failed (a bad parameter value),
 * 1 account does not exist, 2 wrong password, 3 account already exists, 4 wrong verification code,
 * 5 no verification code was sent (or the session is gone), 6 missing parameter, 7 SOS help is off or has no numbers.
 *
 * Run: java -cp <fastjson.jar>:<classes> stubserver.HtServer [port=8080] [dataFile] [type version file]...
 * (type "app" or "hardware": the versions and files it offers for download).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HtServer implements HttpHandler {

    public static final int ERR_FAILED = 0;
    public static final int ERR_NO_ACCOUNT = 1;
    public static final int ERR_PASSWORD = 2;
    public static final int ERR_ACCOUNT_EXISTS = 3;
    public static final int ERR_CODE = 4;
    public static final int ERR_NO_CODE = 5;
    public static final int ERR_MISSING = 6;
    public static final int ERR_HELP_OFF = 7;

    private static final String SESSION_COOKIE = "JSESSIONID";

    private final HttpServer mServer;
    private final File mDataFile;
    private final Random mRandom = new SecureRandom();
    /** Everything it holds: accounts, users, codes, sessions, energy, help, helpRequests, offers, files, counters. */
    private JSONObject mDb;

    private HtServer(int port, File dataFile) throws IOException {
        mDataFile = dataFile;
        if (dataFile != null && dataFile.exists()) {
            mDb = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } else {
            mDb = new JSONObject();
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.start();
        System.out.println("[server] listening on port " + getPort());
    }

    /** Starts a server on the port (0 = a free port) with its data in memory only. */
    public static HtServer start(int port) throws IOException {
        return new HtServer(port, null);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HtServer server = new HtServer(port, args.length > 1 ? new File(args[1]) : null);
        for (int i = 2; i + 2 < args.length; i += 3) {
            File file = new File(args[i + 2]);
            server.offer(args[i], args[i + 1], file.getName(), Files.readAllBytes(file.toPath()));
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Offers a download: type "app" (the Android app, appKindNum 1) or "hardware" (watch firmware). */
    public void offer(String type, String version, byte[] file) {
        offer(type, version, ("app".equals(type) ? "htwatch-" : "firmware-") + version
                + ("app".equals(type) ? ".apk" : ".zip"), file);
    }

    public synchronized void offer(String type, String version, String fileName, byte[] file) {
        table(table(mDb, "offers"), type).put(version, fileName);
        table(mDb, "files").put(fileName, Base64.getEncoder().encodeToString(file));
        save();
    }

    /** The last code (or mailed password) sent to a phone number or mail address, null when none. */
    public synchronized String lastCode(String account) {
        return table(mDb, "codes").getString(account);
    }

    /** The SOS help requests received so far, each with guestId, address, longitude, latitude, time. */
    public synchronized JSONArray helpRequests() {
        return (JSONArray) list("helpRequests").clone();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("[http] " + ex.getRequestMethod() + " " + ex.getRequestURI());
        if (path.startsWith("/files/")) {
            String file = table(mDb, "files").getString(path.substring("/files/".length()));
            send(ex, file == null ? 404 : 200, file == null ? new byte[0] : Base64.getDecoder().decode(file),
                    "application/octet-stream");
            return;
        }
        String action = path.startsWith("/open/") && path.endsWith(".action")
                ? path.substring("/open/".length(), path.length() - ".action".length()) : "";
        Map<String, String> p = params(ex);
        String body;
        try {
            body = answer(action, p, ex);
        } catch (RuntimeException e) {
            body = fail(ERR_FAILED, "Bad parameter: " + e.getMessage());
        }
        if (body == null) {
            send(ex, 404, new byte[0], "text/plain");
        } else {
            save();
            send(ex, 200, body.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
        }
    }

    private String answer(String action, Map<String, String> p, HttpExchange ex) {
        switch (action) {
            case "registUser2": return register(p);
            case "loginUser2": return login(p);
            case "otherLogin": return otherLogin(p);
            case "updatePersonInfo": return updatePersonInfo(p);
            case "bindHardwareVersion2": return bindHardwareVersion(p);
            case "sendCode": return sendCode(p, ex);
            case "updateUserPwd": return updateUserPwd(p, ex);
            case "sendMail": return sendMail(p);
            case "updateEnergy": return updateEnergy(p);
            case "getEnergy": return getEnergy(p);
            case "findAidPhones": return findAidPhones(p);
            case "bindAidPhones": return bindAidPhones(p);
            case "firstAidSms": return firstAidSms(p);
            case "updateVersion": return updateVersion(p, ex);
            default: return null;
        }
    }

    private String register(Map<String, String> p) {
        String missing = missing(p, "userName", "password");
        if (missing != null) return fail(ERR_MISSING, "Missing parameter " + missing);
        String name = p.get("userName");
        if (table(mDb, "accounts").containsKey(name)) return fail(ERR_ACCOUNT_EXISTS, "Account " + name + " exists");
        JSONObject user = newUser(name, p.get("password"));
        user.put("name", name);
        return ok(user);
    }

    private String login(Map<String, String> p) {
        String missing = missing(p, "userName", "password");
        if (missing != null) return fail(ERR_MISSING, "Missing parameter " + missing);
        JSONObject account = table(mDb, "accounts").getJSONObject(p.get("userName"));
        if (account == null) return fail(ERR_NO_ACCOUNT, "No account " + p.get("userName"));
        if (!p.get("password").equals(account.getString("password"))) return fail(ERR_PASSWORD, "Wrong password");
        return ok(table(mDb, "users").getJSONObject(account.getString("guestId")));
    }

    /** A third-party sign-in: the first one of an openId on a platform creates the account (weight 0: no info yet). */
    private String otherLogin(Map<String, String> p) {
        String missing = missing(p, "openId", "openAppName");
        if (missing != null) return fail(ERR_MISSING, "Missing parameter " + missing);
        String key = p.get("openAppName") + ":" + p.get("openId");
        JSONObject account = table(mDb, "accounts").getJSONObject(key);
        if (account != null) return ok(table(mDb, "users").getJSONObject(account.getString("guestId")));
        JSONObject user = newUser(key, null);
        user.put("nickName", p.get("nickName"));
        return ok(user);
    }

    private String updatePersonInfo(Map<String, String> p) {
        String missing = missing(p, "guestId", "nickName", "sex", "birthDate", "height", "weight");
        if (missing != null) return fail(ERR_MISSING, "Missing parameter " + missing);
        JSONObject user = table(mDb, "users").getJSONObject(p.get("guestId"));
        if (user == null) return fail(ERR_NO_ACCOUNT, "No account " + p.get("guestId"));
        user.put("nickName", p.get("nickName"));
        user.put("sex", Integer.parseInt(p.get("sex")));
        user.put("birthDate", p.get("birthDate"));
        user.put("height", Integer.parseInt(p.get("height")));
        user.put("weight", Integer.parseInt(p.get("weight")));
        return ok(null);
    }

    private String bindHardwareVersion(Map<String, String> p) {
        String missing = missing(p, "guestId", "hardwareNum");
        if (missing != null) return fail(ERR_MISSING, "Missing parameter " + missing);
        JSONObject user = table(mDb, "users").getJSONObject(p.get("guestId"));
        if (user == null) return fail(ERR_NO_ACCOUNT, "No account " + p.get("guestId"));
        user.put("deviceVersion", p.get("hardwareNum"));
        return ok(null);
    }

    /** Texts a code to a registered phone number; the code belongs to the session whose cookie it sets. */
    private String sendCode(Map<String, String> p, HttpExchange ex) {
        String phone = p.get("phoneNum");
        if (phone == null) return fail(ERR_MISSING, "Missing parameter phoneNum");
        if (!table(mDb, "accounts").containsKey(phone)) return fail(ERR_NO_ACCOUNT, "No account " + phone);
        String code = newCode();
        String session = Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
        JSONObject entry = new JSONObject();
        entry.put("phoneNum", phone);
        entry.put("code", code);
        table(mDb, "sessions").put(session, entry);
        table(mDb, "codes").put(phone, code);
        System.out.println("[sms] to " + phone + " code " + code);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return ok(null);
    }

    /** Sets a new password when the session's code was sent to this phone number and matches; the code is used up. */
    private String updateUserPwd(Map<String, String> p, HttpExchange ex) {
        String missing = missing(p, "phoneNum", "code", "newPwd");
        if (missing != null) return fail(ERR_MISSING, "Missing parameter " + missing);
        String session = cookie(ex, SESSION_COOKIE);
        JSONObject entry = session == null ? null : table(mDb, "sessions").getJSONObject(session);
        if (entry == null || !p.get("phoneNum").equals(entry.getString("phoneNum"))) {
            return fail(ERR_NO_CODE, "No code was sent to " + p.get("phoneNum"));
        }
        if (!p.get("code").equals(entry.getString("code"))) return fail(ERR_CODE, "Wrong code");
        table(mDb, "accounts").getJSONObject(p.get("phoneNum")).put("password", p.get("newPwd"));
        table(mDb, "sessions").remove(session);
        return ok(null);
    }

    /** Mails a new password to a registered mail address. */
    private String sendMail(Map<String, String> p) {
        String mail = p.get("email");
        if (mail == null) return fail(ERR_MISSING, "Missing parameter email");
        JSONObject account = table(mDb, "accounts").getJSONObject(mail);
        if (account == null) return fail(ERR_NO_ACCOUNT, "No account " + mail);
        String password = newCode();
        account.put("password", password);
        table(mDb, "codes").put(mail, password);
        System.out.println("[mail] to " + mail + " new password " + password);
        return ok(null);
    }

    /** Stores the sent days (TransformData JSON) by timeStamp; a new day gets a server id, a known one keeps it. */
    private String updateEnergy(Map<String, String> p) {
        String missing = missing(p, "guestId", "energyInfo");
        if (missing != null) return fail(ERR_MISSING, "Missing parameter " + missing);
        if (!table(mDb, "users").containsKey(p.get("guestId"))) return fail(ERR_NO_ACCOUNT, "No account " + p.get("guestId"));
        JSONObject days = table(table(mDb, "energy"), p.get("guestId"));
        for (Object o : JSON.parseArray(p.get("energyInfo"))) {
            JSONObject day = (JSONObject) o;
            String timeStamp = String.valueOf(day.getIntValue("timeStamp"));
            JSONObject old = days.getJSONObject(timeStamp);
            day.put("id", old != null ? old.getIntValue("id") : next("nextDayId"));
            days.put(timeStamp, day);
        }
        return ok(null);
    }

    private String getEnergy(Map<String, String> p) {
        if (p.get("guestId") == null) return fail(ERR_MISSING, "Missing parameter guestId");
        if (!table(mDb, "users").containsKey(p.get("guestId"))) return fail(ERR_NO_ACCOUNT, "No account " + p.get("guestId"));
        List<Object> days = new ArrayList<Object>(table(table(mDb, "energy"), p.get("guestId")).values());
        days.sort((a, b) -> Integer.compare(((JSONObject) a).getIntValue("timeStamp"),
                ((JSONObject) b).getIntValue("timeStamp")));
        return ok(new JSONArray(days));
    }

    private String findAidPhones(Map<String, String> p) {
        if (p.get("guestId") == null) return fail(ERR_MISSING, "Missing parameter guestId");
        if (!table(mDb, "users").containsKey(p.get("guestId"))) return fail(ERR_NO_ACCOUNT, "No account " + p.get("guestId"));
        JSONObject help = table(mDb, "help").getJSONObject(p.get("guestId"));
        if (help == null) {
            help = new JSONObject();
            help.put("isOn", 0);
            help.put("phoneNums", "");
            help.put("content", "");
        }
        return ok(help);
    }

    private String bindAidPhones(Map<String, String> p) {
        String missing = missing(p, "guestId", "isOn", "phoneNums", "content");
        if (missing != null) return fail(ERR_MISSING, "Missing parameter " + missing);
        if (!table(mDb, "users").containsKey(p.get("guestId"))) return fail(ERR_NO_ACCOUNT, "No account " + p.get("guestId"));
        JSONObject help = new JSONObject();
        help.put("isOn", Integer.parseInt(p.get("isOn")));
        help.put("phoneNums", p.get("phoneNums"));
        help.put("content", p.get("content"));
        table(mDb, "help").put(p.get("guestId"), help);
        return ok(null);
    }

    /** Stores the help request and texts the user's help message with the place to each help number. */
    private String firstAidSms(Map<String, String> p) {
        if (p.get("guestId") == null) return fail(ERR_MISSING, "Missing parameter guestId");
        if (!table(mDb, "users").containsKey(p.get("guestId"))) return fail(ERR_NO_ACCOUNT, "No account " + p.get("guestId"));
        JSONObject request = new JSONObject();
        request.putAll(p);
        request.put("time", System.currentTimeMillis());
        list("helpRequests").add(request);
        JSONObject help = table(mDb, "help").getJSONObject(p.get("guestId"));
        if (help == null || help.getIntValue("isOn") != 1 || help.getString("phoneNums").isEmpty()) {
            return fail(ERR_HELP_OFF, "Help is off or has no numbers");
        }
        String place = (p.get("address") == null ? "" : " at " + p.get("address"))
                + (p.get("latitude") == null ? "" : " (" + p.get("latitude") + ", " + p.get("longitude") + ")");
        for (String number : help.getString("phoneNums").split(",")) {
            if (!number.isEmpty()) System.out.println("[sms] to " + number + " " + help.getString("content") + place);
        }
        return ok(null);
    }

    /**
     * The latest offered app (for appKindNum 1, the Android app) and the latest firmware of the watch's hardware
     * line (same first character as hardwareNum; any line when it is empty), with their download URLs on this host.
     */
    private String updateVersion(Map<String, String> p, HttpExchange ex) {
        String hardwareNum = p.get("hardwareNum");
        String app = "1".equals(p.get("appKindNum")) ? latest("app", "") : null;
        String hardware = latest("hardware", hardwareNum == null || hardwareNum.isEmpty() ? "" : hardwareNum.substring(0, 1));
        JSONObject result = new JSONObject();
        if (app == null && hardware == null) {
            result.put("status", 0);
            result.put("msg", "No version offered");
            return result.toJSONString();
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        JSONObject version = new JSONObject();
        if (app != null) {
            String name = table(table(mDb, "offers"), "app").getString(app);
            version.put("appNum", app);
            version.put("appName", name);
            version.put("appUrl", base + name);
        }
        if (hardware != null) {
            String name = table(table(mDb, "offers"), "hardware").getString(hardware);
            version.put("hardwareNum", hardware);
            version.put("hardwareName", name);
            version.put("hardwareUrl", base + name);
            version.put("note", "Firmware " + hardware + " (" + name + ", "
                    + Base64.getDecoder().decode(table(mDb, "files").getString(name)).length + " bytes)");
        }
        result.put("status", 1);
        result.put("msg", "ok");
        result.put("version", version);
        return result.toJSONString();
    }

    /** The highest offered version of the type starting with prefix, compared as strings. */
    private String latest(String type, String prefix) {
        String latest = null;
        for (String version : table(table(mDb, "offers"), type).keySet()) {
            if (version.startsWith(prefix) && (latest == null || latest.compareTo(version) < 0)) latest = version;
        }
        return latest;
    }

    private JSONObject newUser(String loginKey, String password) {
        int guestId = next("nextGuestId");
        JSONObject account = new JSONObject();
        account.put("guestId", guestId);
        account.put("password", password);
        table(mDb, "accounts").put(loginKey, account);
        JSONObject user = new JSONObject();
        user.put("guestId", guestId);
        user.put("weight", 0);
        table(mDb, "users").put(String.valueOf(guestId), user);
        return user;
    }

    private int next(String counter) {
        int value = mDb.getIntValue(counter) + 1;
        mDb.put(counter, value);
        return value;
    }

    private String newCode() {
        return String.valueOf(100000 + mRandom.nextInt(900000));
    }

    private static JSONObject table(JSONObject parent, String name) {
        JSONObject table = parent.getJSONObject(name);
        if (table == null) {
            table = new JSONObject();
            parent.put(name, table);
        }
        return table;
    }

    private JSONArray list(String name) {
        JSONArray list = mDb.getJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            mDb.put(name, list);
        }
        return list;
    }

    private static String missing(Map<String, String> p, String... names) {
        for (String name : names) {
            if (p.get(name) == null) return name;
        }
        return null;
    }

    private static String ok(Object data) {
        JSONObject result = new JSONObject();
        result.put("status", 1);
        result.put("errCode", 0);
        result.put("msg", "ok");
        if (data != null) result.put("data", data);
        return result.toJSONString();
    }

    private static String fail(int errCode, String msg) {
        JSONObject result = new JSONObject();
        result.put("status", 0);
        result.put("errCode", errCode);
        result.put("msg", msg);
        return result.toJSONString();
    }

    private void save() {
        if (mDataFile == null) return;
        try {
            Files.write(mDataFile.toPath(), mDb.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The query's params, and a POST's form body params (bindHardwareVersion2 is sent as POST). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), params);
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            decode(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void decode(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String cookie : header.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
