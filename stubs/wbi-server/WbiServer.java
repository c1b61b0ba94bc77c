/*
 * Stand-in for the WBI server (<wbi_url>/api/v1/api.php), which can't be reached from here: a small
 * local HTTP server, JDK only, that answers the actions the app posts from the accounts it holds.
 * It "sends" each SMS and email by printing it and keeps the last one per account.
 *
 * Start it from the project's root (the port is the one that the string wbi_url names):
 *     java stubs/wbi-server/WbiServer.java [port] [accounts file]
 * Each line of the accounts file: email password phone-or-"-" session-id
 */
package wbiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WbiServer {

    /** Where the links in the emails point: the web app, whose links the app opens. */
    public static final String WEB_APP_URL = "https://app.valbeto.org";

    public static class Account {
        final String email;
        final String password;
        final String phone;
        String lastMessage;

        Account(String email, String password, String phone) {
            this.email = email;
            this.password = password;
            this.phone = phone;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> magicLinks = new HashMap<>();
    private final Map<String, Account> codes = new HashMap<>();
    private HttpServer http;

    /** Each line: email password phone-or-"-" session-id; blank lines and lines from # are skipped. */
    public WbiServer(List<String> accountLines) {
        for (String line : accountLines) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 4 || f[0].startsWith("#")) {
                continue;
            }
            Account account = new Account(f[0], f[1], f[2].equals("-") ? null : f[2]);
            accounts.put(account.email, account);
            sessions.put(f[3], account);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        String file = args.length > 1 ? args[1] : "stubs/wbi-server/accounts.txt";
        new WbiServer(Files.readAllLines(Paths.get(file))).start(port);
        System.out.println("WBI server stand-in on http://localhost:" + port + "/api/v1/api.php");
    }

    public WbiServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/v1/api.php", this::exchange);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The last SMS or email sent to the account, or null. */
    public synchronized String lastMessage(String email) {
        return accounts.get(email).lastMessage;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        parseForm(body.toString("UTF-8"), params);

        byte[] answer = answer(params).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Answers one action, shaped like a query string. */
    synchronized String answer(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        if (action.equals("verify_magic_link")) {
            Account account = magicLinks.remove(p.getOrDefault("magic_link_id", ""));
            if (account == null) {
                return error("This sign-in link is invalid or has already been used.");
            }
            String session = token(24);
            sessions.put(session, account);
            return "action_success=yes&app_session_id=" + encode(session);
        }

        Account account = sessions.get(p.getOrDefault("session", ""));
        if (account == null) {
            return error("Your session has expired, please sign in again.");
        }
        switch (action) {
            case "verify_password":
                return account.password.equals(p.get("password")) ? "action_success=yes" : error("Incorrect password.");
            case "send_password_reset":
                send(account, "Email to " + account.email + ": reset your password at "
                        + WEB_APP_URL + "/reset-password?id=" + token(24));
                return "action_success=yes";
            case "sms_available":
                return account.phone == null ? "available=no" : "available=yes&phone=" + encode(account.phone);
            case "send_sms_code":
                if (account.phone == null) {
                    return error("There is no phone number on your account.");
                }
                // The form the SMS Retriever takes: the code, then the app's hash at the end.
                send(account, "<#> Your Well-Being Index code is " + newCode(account) + "\n" + p.getOrDefault("app_hash", ""));
                return "action_success=yes";
            case "send_magic_link":
                String linkId = token(24);
                magicLinks.put(linkId, account);
                send(account, "Email to " + account.email + ": your Well-Being Index code is " + newCode(account)
                        + ", or sign in with " + WEB_APP_URL + "/verify-code?id=" + linkId);
                return "action_success=yes";
            case "verify_sms_code":
                String code = p.getOrDefault("code", "");
                if (codes.get(code) != account) {
                    return error("The code is incorrect or has expired.");
                }
                codes.remove(code);
                return "action_success=yes";
            default:
                return error("Unknown action.");
        }
    }

    private String newCode(Account account) {
        String code;
        do {
            code = String.valueOf(100000 + random.nextInt(900000));
        } while (codes.containsKey(code));
        codes.put(code, account);
        return code;
    }

    private void send(Account account, String message) {
        account.lastMessage = message;
        System.out.println(message);
    }

    private String token(int length) {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(Character.forDigit(random.nextInt(36), 36));
        }
        return token.toString();
    }

    private static String error(String words) {
        return "error=" + encode(words);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
