/*
 * Stand-in for the app's backend: the HTTP server behind ApiClient's base URL that
 * com.callavio.callblocker.api.ApiService talks to (accounts, white list, black-list reports,
 * NotifyCall verification, self-test, purchases, remote logs). The real server can't be had here,
 * so this small in-memory server answers the same paths with the JSON the app sends and reads.
 * Nothing is canned: every answer comes from what earlier requests stored. Test code only.
 *
 * Run: java -cp <classes>:<gson.jar> com.callavio.backend.BackendStub [port]   (0 or none = any free)
 */
package com.callavio.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {
    /** Number handed out by GET /api/v2/SelfTest/TestNumber and as selfTestNumber at login. */
    public static final String TEST_NUMBER = "+12025550100";

    private static final String WHITELIST = "/api/v2/WhiteList";
    private static final String REPORTS = "/api/v2/BlackList/reports/";

    /** Same date pattern as the app's ApiClient Gson, so dateTime fields parse there. */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    private final Random random = new Random();
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    private final Map<String, Account> accountsByEmail = new LinkedHashMap<>();
    private final Map<String, Account> accountsById = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> selfTestReports = new ArrayList<>();

    private static class Account {
        String userId, email, password, phoneNumber, phoneNumber2, voiceMail, voiceMail2, twilioNumber;
        final Map<String, Contact> whitelist = new LinkedHashMap<>();
        final Map<String, Report> reports = new LinkedHashMap<>();
        final List<String> purchases = new ArrayList<>();
    }

    /** JSON of database/WhitelistContact. */
    private static class Contact {
        String phoneNumber, name;
        Date dateTime;
    }

    /** JSON of database/BlacklistItem. */
    private static class Report {
        String phoneNumber, reason, notes;
        Date dateTime;
    }

    /** JSON of response/NumberSettingsResponse. */
    private static class NumberSettings {
        String userId, twilioNumber, voiceMail, selfTestNumber;
    }

    /** JSON of response/VerificationResponse (additionalInfo = its CallRecordInfo). */
    private static class Verification {
        String verificationStatus;
        int subscriptionStatus;
        Info additionalInfo;
    }

    private static class Info {
        String phoneNumber, reason, notes, name;
        Date dateTime;
    }

    private static class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public BackendStub(int port) {
        this.requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:18080" (no trailing slash). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The code the last forgot-password request mailed (printed) for this email, or null. */
    public synchronized String getResetCode(String email) {
        return resetCodes.get(lower(email));
    }

    /** Lines received on /api/v2/Logs, as "userId: message". */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** Bodies received on /api/v2/SelfTest, as JSON text. */
    public synchronized List<String> getSelfTestReports() {
        return new ArrayList<>(selfTestReports);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("BackendStub listening on " + stub.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    read(exchange.getRequestBody()));
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            reply = text(400, "Bad request body: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = text(500, "Server error: " + e);
        }
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private synchronized Reply dispatch(String method, String path, String body) {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        boolean delete = "DELETE".equals(method);
        JsonObject in = get || body.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();

        if (post && path.equals("/api/v2/user/register")) return register(in);
        if (post && path.equals("/api/v2/user/login")) return login(in, false);
        if (post && path.equals("/api/User/Login")) return login(in, true);
        if (post && path.equals("/api/v2/user/forgotpassword")) return forgotPassword(in);
        if (post && path.equals("/api/v2/user/resetpassword")) return resetPassword(in);
        if (post && path.equals("/api/v2/user/purchase/Post")) return purchase(in);
        if (post && path.equals(WHITELIST + "/NotifyCall")) return notifyCall(in);
        if (post && path.equals(WHITELIST)) return addWhitelist(in);
        if (delete && path.equals(WHITELIST)) return deleteWhitelist(in);
        if (get && path.startsWith(WHITELIST + "/")) return getWhitelist(path.substring(WHITELIST.length() + 1));
        if (post && path.equals("/api/v2/BlackList/Report")) return report(in);
        if (delete && path.equals("/api/v2/BlackList/Report/Delete")) return deleteReport(in);
        if (get && path.startsWith(REPORTS)) return getReports(path.substring(REPORTS.length()));
        if (get && path.equals("/api/v2/SelfTest/TestNumber")) return new Reply(200, "text/plain; charset=utf-8", TEST_NUMBER);
        if (post && path.equals("/api/v2/SelfTest")) return selfTest(in);
        if (post && path.equals("/api/v2/Logs")) return log(in);
        return text(404, "No such endpoint: " + method + " " + path);
    }

    // accounts

    private Reply register(JsonObject in) {
        String email = str(in, "email");
        String password = str(in, "password");
        if (isEmpty(email) || isEmpty(password)) return text(400, "Email and password are required");
        if (accountsByEmail.containsKey(lower(email))) return text(409, "User with email " + email + " already exists");
        Account a = new Account();
        a.userId = java.util.UUID.randomUUID().toString();
        a.email = email.trim();
        a.password = password;
        a.phoneNumber = str(in, "phoneNumber");
        a.phoneNumber2 = str(in, "phoneNumber2");
        a.voiceMail = str(in, "voiceMail");
        a.voiceMail2 = str(in, "voiceMail2");
        a.twilioNumber = String.format("+1202555%04d", 101 + accountsById.size());
        accountsByEmail.put(lower(email), a);
        accountsById.put(a.userId, a);
        return ok();
    }

    /** v2 finds the account by email; v1 (legacy) by its phoneNumber field, which may hold an email or a phone number. */
    private Reply login(JsonObject in, boolean legacy) {
        String name = legacy ? str(in, "phoneNumber") : str(in, "email");
        Account a = accountsByEmail.get(lower(name));
        if (a == null && legacy && !isEmpty(key(name))) {
            for (Account b : accountsByEmail.values()) {
                if (key(name).equals(key(b.phoneNumber)) || key(name).equals(key(b.phoneNumber2))) a = b;
            }
        }
        if (a == null) return text(404, "User not found");
        if (!a.password.equals(str(in, "password"))) return text(401, "Wrong password");
        NumberSettings out = new NumberSettings();
        out.userId = a.userId;
        out.twilioNumber = a.twilioNumber;
        out.voiceMail = a.voiceMail;
        out.selfTestNumber = TEST_NUMBER;
        return json(out);
    }

    private Reply forgotPassword(JsonObject in) {
        String email = str(in, "email");
        if (!accountsByEmail.containsKey(lower(email))) return text(404, "User not found");
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(lower(email), code);
        System.out.println("[BackendStub] mail to " + email + ": your password reset code is " + code);
        return ok();
    }

    private Reply resetPassword(JsonObject in) {
        String email = str(in, "email");
        Account a = accountsByEmail.get(lower(email));
        if (a == null) return text(404, "User not found");
        String code = resetCodes.get(lower(email));
        if (code == null || !code.equals(str(in, "code"))) return text(400, "Invalid code");
        String password = str(in, "password");
        if (isEmpty(password)) return text(400, "Password is required");
        if (!password.equals(str(in, "confirmPassword"))) return text(400, "Passwords do not match");
        a.password = password;
        resetCodes.remove(lower(email));
        return ok();
    }

    private Reply purchase(JsonObject in) {
        Account a = accountsById.get(str(in, "userId"));
        if (a == null) return text(404, "Unknown user");
        a.purchases.add(str(in, "productId"));
        return ok();
    }

    // white list and black-list reports

    private Reply getWhitelist(String userId) {
        Account a = accountsById.get(userId);
        if (a == null) return text(404, "Unknown user");
        return json(new ArrayList<>(a.whitelist.values()));
    }

    private Reply addWhitelist(JsonObject in) {
        Account a = accountsById.get(str(in, "userId"));
        if (a == null) return text(404, "Unknown user");
        String number = str(in, "phoneNumber");
        if (isEmpty(key(number))) return text(400, "phoneNumber is required");
        Contact c = new Contact();
        c.phoneNumber = number;
        c.name = str(in, "name");
        c.dateTime = new Date();
        a.whitelist.put(key(number), c);
        return ok();
    }

    /** Deleting a number that is not there still answers 200. */
    private Reply deleteWhitelist(JsonObject in) {
        Account a = accountsById.get(str(in, "userId"));
        if (a == null) return text(404, "Unknown user");
        a.whitelist.remove(key(str(in, "phoneNumber")));
        return ok();
    }

    private Reply getReports(String userId) {
        Account a = accountsById.get(userId);
        if (a == null) return text(404, "Unknown user");
        return json(new ArrayList<>(a.reports.values()));
    }

    private Reply report(JsonObject in) {
        Account a = accountsById.get(str(in, "userId"));
        if (a == null) return text(404, "Unknown user");
        String number = str(in, "phoneNumber");
        if (isEmpty(key(number))) return text(400, "phoneNumber is required");
        Report r = new Report();
        r.phoneNumber = number;
        r.reason = str(in, "reason");
        r.notes = str(in, "notes");
        r.dateTime = new Date();
        a.reports.put(key(number), r);
        return ok();
    }

    private Reply deleteReport(JsonObject in) {
        Account a = accountsById.get(str(in, "userId"));
        if (a == null) return text(404, "Unknown user");
        a.reports.remove(key(str(in, "phoneNumber")));
        return ok();
    }

    /** "1" white-listed, "2" reported, "0" neither; subscriptionStatus 1 once a purchase is recorded. */
    private Reply notifyCall(JsonObject in) {
        Account a = accountsById.get(str(in, "userId"));
        if (a == null) return text(404, "Unknown user");
        String number = str(in, "phoneNumber");
        Contact c = a.whitelist.get(key(number));
        Report r = a.reports.get(key(number));
        Verification out = new Verification();
        out.verificationStatus = c != null ? "1" : r != null ? "2" : "0";
        out.subscriptionStatus = a.purchases.isEmpty() ? 0 : 1;
        if (c != null || r != null) {
            out.additionalInfo = new Info();
            out.additionalInfo.phoneNumber = number;
            out.additionalInfo.name = c != null ? c.name : null;
            out.additionalInfo.reason = c == null ? r.reason : null;
            out.additionalInfo.notes = c == null ? r.notes : null;
            out.additionalInfo.dateTime = c != null ? c.dateTime : r.dateTime;
        }
        return json(out);
    }

    // reports from the device

    private Reply selfTest(JsonObject in) {
        selfTestReports.add(in.toString());
        return ok();
    }

    private Reply log(JsonObject in) {
        String line = str(in, "userId") + ": " + str(in, "message");
        logs.add(line);
        System.out.println("[BackendStub] log " + line);
        return ok();
    }

    // helpers

    /** Phone numbers match on their last 10 digits, so "+1 555 123 4567" equals "5551234567". */
    private static String key(String number) {
        if (number == null) return "";
        String digits = number.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static String str(JsonObject in, String name) {
        JsonElement e = in.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private Reply json(Object body) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message);
    }

    private static Reply ok() {
        return new Reply(200, null, null);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
