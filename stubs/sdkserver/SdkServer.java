// A small working replacement of the SDK's web server (that server is not here), on a free
// loopback port with the JDK's HTTP server. It serves the paths of com.mitetor.HttpUtils and keeps
// devices, accounts, tokens, mailed codes and orders in memory. Mail is "sent" by printing the
// address and the code on the given stream. Each answer is one JSON object on one line:
// {"status":200,"data":...} or an error status that SdkUtils.showErrorMessage knows.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    static final int FACEBOOK = 1 << 1, GOOGLE = 1 << 4, MAIL = 1 << 5;
    private static final String MAIL_PATTERN = "^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$";

    static class Account {
        String uid, mail, password, guestDevice, facebookId, googleId;

        int flags() {
            return (facebookId != null ? FACEBOOK : 0) | (googleId != null ? GOOGLE : 0) | (mail != null ? MAIL : 0);
        }

        int waysIn() {
            return Integer.bitCount(flags()) + (guestDevice != null ? 1 : 0);
        }
    }

    private final HttpServer server;
    private final PrintStream mailbox;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> deviceGuids = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    /** access token -> uid */
    private final Map<String, String> tokens = new HashMap<>();
    /** mail -> code */
    private final Map<String, String> codes = new HashMap<>();
    /** cp order id -> product id */
    private final Map<String, String> orders = new HashMap<>();

    public SdkServer(PrintStream mailbox) throws IOException {
        this.mailbox = mailbox;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The base URL that HttpUtils.baseUrl is set to. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        Object answer;
        try {
            synchronized (this) {
                answer = answer(path, params(exchange.getRequestBody()));
            }
        } catch (JSONException e) {
            answer = status(40000);
        }
        JSONObject reply = new JSONObject();
        try {
            if (answer instanceof Status) {
                reply.put("status", ((Status) answer).code);
            } else {
                reply.put("status", 200).put("data", answer);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** JSON from sendJsonPost, form text from post. */
    private static JSONObject params(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        String body = bytes.toString("UTF-8").trim();
        if (body.startsWith("{")) {
            return new JSONObject(body);
        }
        JSONObject form = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The answer's data, or an error Status. */
    private Object answer(String path, JSONObject p) throws JSONException {
        switch (path) {
            case "sdk/getDeviceID": {
                if (p.optString("client_id").isEmpty()) {
                    return status(40000);
                }
                String device = p.optString("imei");
                if (!deviceGuids.containsKey(device)) {
                    deviceGuids.put(device, UUID.randomUUID().toString());
                }
                return deviceGuids.get(device);
            }
            case "sdk/register":
                return register(p);
            case "sdk/login": {
                Account account = byMail(p.optString("mail"));
                if (account == null || !account.password.equals(p.optString("password"))) {
                    return status(40008);
                }
                return session(account);
            }
            case "sdk/autologin": {
                Account account = byToken(p.optString("access_token"));
                if (account == null || !account.uid.equals(p.optString("uid"))) {
                    return status(40008);
                }
                return session(account);
            }
            case "sdk/logout":
                tokens.remove(p.optString("access_token"));
                return "";
            case "sdk/sendForgetPwdCaptcha":
                return byMail(p.optString("email")) == null ? status(40002) : mailCode(p.optString("email"));
            case "sdk/sendBindCaptcha": {
                String mail = p.optString("email");
                Account account = byToken(p.optString("access_token"));
                if (account == null || !account.uid.equals(p.optString("uid"))) {
                    return status(40008);
                }
                if (!mail.matches(MAIL_PATTERN)) {
                    return status(40002);
                }
                return byMail(mail) != null ? status(40509) : mailCode(mail);
            }
            case "sdk/resetPassword":
            case "sdk/bindEmail": {
                String mail = p.optString("mail");
                Object checked = checkCode(mail, p.optString("captcha"));
                if (checked != null) {
                    return checked;
                }
                Account account = path.equals("sdk/bindEmail") ? byUid(p.optString("uid")) : byMail(mail);
                if (account == null) {
                    return status(40002);
                }
                codes.remove(mail);
                account.mail = mail;
                account.password = p.getString("password");
                return new JSONObject().put("uid", account.uid);
            }
            case "sdk/bindingStatus": {
                Account account = byUid(p.optString("guestId"));
                return account == null ? status(40008) : account.flags();
            }
            case "sdk/binding":
            case "sdk/rmBinding":
                return binding(path.equals("sdk/binding"), p);
            case "order/apply": {
                if (byToken(p.optString("token")) == null || p.optString("cporderid").isEmpty()) {
                    return status(40008);
                }
                orders.put(p.getString("cporderid"), p.optString("productid"));
                return "success";
            }
            case "order/checkGooglePlay": {
                JSONObject purchase = new JSONObject(p.getString("purchaseData"));
                String product = orders.get(p.optString("cpOrderId"));
                return product != null && product.equals(purchase.optString("productId")) ? "success" : "fail";
            }
            default:
                return status(40400);
        }
    }

    private Object register(JSONObject p) throws JSONException {
        int type = p.optInt("register_type");
        Account account = null;
        if (type == 1) {
            String device = p.optString("device_id");
            for (Account a : accounts) {
                if (device.equals(a.guestDevice)) {
                    account = a;
                }
            }
            if (account == null) {
                account = newAccount();
                account.guestDevice = device;
            }
        } else if (type == 2) {
            String mail = p.optString("mail");
            if (mail.isEmpty()) {
                return status(40004);
            }
            if (!mail.matches(MAIL_PATTERN)) {
                return status(40002);
            }
            if (p.optString("password").isEmpty()) {
                return status(40005);
            }
            if (byMail(mail) != null) {
                return status(40003);
            }
            account = newAccount();
            account.mail = mail;
            account.password = p.getString("password");
        } else if (type == 3 || type == 4) {
            String id = p.optString("access_id");
            for (Account a : accounts) {
                if (id.equals(type == 3 ? a.facebookId : a.googleId)) {
                    account = a;
                }
            }
            if (account == null) {
                account = newAccount();
                if (type == 3) {
                    account.facebookId = id;
                } else {
                    account.googleId = id;
                }
            }
        } else {
            return status(40000);
        }
        return session(account);
    }

    private Object binding(boolean bind, JSONObject p) {
        Account account = byToken(p.optString("access_token"));
        if (account == null || !account.uid.equals(p.optString("login_id"))) {
            return status(40008);
        }
        boolean facebook = "3".equals(p.optString("binding_type"));
        String id = p.optString("binding_id");
        if (bind) {
            for (Account a : accounts) {
                if (a != account && id.equals(facebook ? a.facebookId : a.googleId)) {
                    return status(40514);
                }
            }
        } else if (account.waysIn() <= 1) {
            return status(40512);
        }
        if (facebook) {
            account.facebookId = bind ? id : null;
        } else {
            account.googleId = bind ? id : null;
        }
        return "";
    }

    private Account newAccount() {
        Account account = new Account();
        account.uid = String.valueOf(100000 + accounts.size());
        accounts.add(account);
        return account;
    }

    private JSONObject session(Account account) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.uid);
        return new JSONObject().put("uid", account.uid).put("access_token", token)
                .put("verify_token", UUID.randomUUID().toString())
                .put("refresh_token", UUID.randomUUID().toString()).put("expires_in", "7200");
    }

    /** An error status in place of data. */
    static final class Status {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }

    private static Status status(int code) {
        return new Status(code);
    }

    private int mailCode(String mail) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mail, code);
        mailbox.println("mail to " + mail + ": code " + code);
        return 0;
    }

    private Object checkCode(String mail, String code) {
        if (!codes.containsKey(mail) || code.isEmpty()) {
            return status(40510);
        }
        return codes.get(mail).equals(code) ? null : status(40511);
    }

    private Account byMail(String mail) {
        for (Account a : accounts) {
            if (a.mail != null && a.mail.equalsIgnoreCase(mail)) {
                return a;
            }
        }
        return null;
    }

    private Account byUid(String uid) {
        for (Account a : accounts) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    private Account byToken(String token) {
        return byUid(tokens.get(token));
    }
}
