/*
 * Stands in for the TPNS push server (TPNSManager.URL), which can't be had here: a plain HTTP server
 * on loopback for runs and tests that answers BaiduPush's GET requests. Per phone (udid) it keeps the
 * registration (cmd=client: os, appid, lang, token) and the device UIDs whose pushes go to that phone
 * (cmd=mapping adds one, rm_mapping removes one, mapsync replaces them all with the Base64 JSON list).
 * Each request it accepts gets "200 Success"; one that misses a value or names a phone that never
 * registered gets an error text, which TPNSTask retries.
 */
package com.tutk.kalay.push;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TPNSServer {
    public static class Phone {
        public String os, appid, lang, token;
        public final Set<String> uids = Collections.synchronizedSet(new LinkedHashSet<String>());
    }

    public final Map<String, Phone> phones = new ConcurrentHashMap<String, Phone>();
    /** The raw query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    /** Starts on loopback; port 0 takes a free one. */
    public static TPNSServer start(int port) throws IOException {
        return new TPNSServer(port);
    }

    private TPNSServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(query);
            byte[] body = answer(query == null ? "" : query).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The value for TPNSManager.URL (or -Dtpns.url) that points the app here. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tpns?";
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(String query) {
        // Values are URL-decoded, as a web server does: a '+' reads as a space, "%2B" as '+'.
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String cmd = q.get("cmd"), udid = q.get("udid");
        if (cmd == null || udid == null || udid.isEmpty()) return "400 Error: cmd and udid are required";
        if (cmd.equals("client")) {
            if (q.get("token") == null) return "400 Error: token is required";
            Phone phone = phones.containsKey(udid) ? phones.get(udid) : new Phone();
            phone.os = q.get("os");
            phone.appid = q.get("appid");
            phone.lang = q.get("lang");
            phone.token = q.get("token");
            phones.put(udid, phone);
            return "200 Success";
        }
        Phone phone = phones.get(udid);
        if (phone == null) return "404 Error: phone " + udid + " is not registered";
        String uid = q.get("uid");
        switch (cmd) {
            case "mapping":
                if (uid == null) return "400 Error: uid is required";
                phone.uids.add(uid);
                return "200 Success";
            case "rm_mapping":
                if (uid == null) return "400 Error: uid is required";
                phone.uids.remove(uid);
                return "200 Success";
            case "mapsync":
                try {
                    JSONArray map = new JSONArray(new String(Base64.getDecoder().decode(q.get("map")), "UTF-8"));
                    synchronized (phone.uids) {
                        phone.uids.clear();
                        for (int i = 0; i < map.length(); i++) phone.uids.add(map.getJSONObject(i).getString("uid"));
                    }
                    return "200 Success";
                } catch (JSONException | IllegalArgumentException | NullPointerException | IOException e) {
                    return "400 Error: map is not a Base64 JSON list";
                }
            default:
                return "400 Error: unknown cmd " + cmd;
        }
    }
}
