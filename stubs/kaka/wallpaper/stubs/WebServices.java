package kaka.wallpaper.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the web services that the app calls and that cannot be reached here: the
 * geocoder (maps.google.com), ForecastIO (api.forecast.io) and OpenWeatherMap
 * (api.openweathermap.org), all over HTTPS. It is an HTTP proxy on the port of the JVM's
 * http.proxyPort: the standard proxy settings point the app's requests at it. HTTPS arrives as
 * CONNECT and is spoken with the self-signed key in stub.p12; plain HTTP is refused. Answers
 * come from places.tsv and stations.tsv beside it.
 */
public class WebServices {
    private static final String DIR = "stubs/";
    private static ServerSocket server;
    private static SSLContext tls;
    private static List<String[]> places;
    private static List<String[]> stations;

    /** Starts the stand-in once per class loader. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        places = read("places.tsv");
        stations = read("stations.tsv");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "stub.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(Integer.getInteger("http.proxyPort"));
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DIR + name))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            String[] request = readHead(s.getInputStream());
            if (request[0].equals("CONNECT")) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String host = request[1].substring(0, request[1].indexOf(':'));
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true)) {
                    secure.setUseClientMode(false);
                    answer(URI.create("https://" + host + readHead(secure.getInputStream())[1]), secure.getOutputStream());
                }
            } else {
                // The services answer over HTTPS only.
                s.getOutputStream().write("HTTP/1.1 403 HTTPS required\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Reads a request's head and body; returns its method and target. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed in the request head");
            }
            head.write(b);
        }
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        for (String line : lines) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                in.readNBytes(Integer.parseInt(line.substring(15).trim()));
            }
        }
        return lines[0].split(" ");
    }

    private static void answer(URI uri, OutputStream out) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        int status = 200;
        JSONObject body;
        try {
            String path = uri.getPath();
            if (uri.getHost().equals("maps.google.com") && path.equals("/maps/api/geocode/json")) {
                // A request with no address parameter throws inside geocode and the connection
                // closes with no reply, where the real geocoder answers with an error status;
                // matching here is a case-insensitive substring test over places.tsv rather than
                // address parsing.
                body = geocode(query.get("address"));
            } else if (uri.getHost().equals("api.openweathermap.org") && path.equals("/data/2.5/weather")) {
                // The API key and units parameters are ignored, so no key is checked and the
                // temperature is copied from the table as is, whereas the real OpenWeatherMap
                // rejects a request without a key and reports kelvin by default.
                body = openWeatherMap(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            } else if (uri.getHost().equals("api.forecast.io") && path.matches("/forecast/[^/]+/[^/,]+,[^/,]+")) {
                String[] point = path.substring(path.lastIndexOf('/') + 1).split(",");
                body = forecastIO(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            } else if (uri.getHost().equals("api.forecast.io")) {
                status = 403;
                body = new JSONObject().put("code", status).put("error", "permission denied");
            } else {
                status = 404;
                body = new JSONObject().put("error", "no such service: " + uri);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        out.write(String.format(Locale.ROOT, "HTTP/1.1 %d %s\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                status, status == 200 ? "OK" : "Error", content.length).getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    /** Every place whose address holds the query, in the geocoder's JSON shape. */
    private static JSONObject geocode(String address) throws JSONException {
        JSONArray results = new JSONArray();
        for (String[] place : places) {
            if (place[0].toLowerCase(Locale.ROOT).contains(address.toLowerCase(Locale.ROOT))) {
                JSONObject location = new JSONObject().put("lat", Double.parseDouble(place[1])).put("lng", Double.parseDouble(place[2]));
                // Each result carries only formatted_address and geometry.location, while real
                // geocoder results also hold address_components, types and place_id.
                results.put(new JSONObject().put("formatted_address", place[0]).put("geometry", new JSONObject().put("location", location)));
            }
        }
        return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private static String[] nearestStation(double lat, double lon) {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] station : stations) {
            double dLat = Double.parseDouble(station[0]) - lat;
            double dLon = (Double.parseDouble(station[1]) - lon) * Math.cos(Math.toRadians(lat));
            double d = dLat * dLat + dLon * dLon;
            if (d < best) {
                best = d;
                nearest = station;
            }
        }
        return nearest;
    }

    private static JSONObject forecastIO(double lat, double lon) throws JSONException {
        String[] s = nearestStation(lat, lon);
        JSONObject currently = new JSONObject()
                .put("time", System.currentTimeMillis() / 1000)
                .put("temperature", Double.parseDouble(s[2]))
                .put("pressure", Double.parseDouble(s[3]))
                .put("humidity", Double.parseDouble(s[4]))
                .put("windSpeed", Double.parseDouble(s[5]))
                .put("cloudCover", Double.parseDouble(s[6]))
                .put("precipIntensity", Double.parseDouble(s[7]))
                .put("visibility", Double.parseDouble(s[9]));
        if (!s[8].equals("none")) {
            currently.put("precipType", s[8]);
        }
        return new JSONObject().put("latitude", lat).put("longitude", lon).put("currently", currently);
    }

    /** OpenWeatherMap reports the last hour in mm: sleet as rain and snow, hail as rain. */
    private static JSONObject openWeatherMap(double lat, double lon) throws JSONException {
        String[] s = nearestStation(lat, lon);
        double mm = Double.parseDouble(s[7]);
        JSONObject json = new JSONObject()
                .put("coord", new JSONObject().put("lat", Double.parseDouble(s[0])).put("lon", Double.parseDouble(s[1])))
                .put("dt", System.currentTimeMillis() / 1000)
                .put("main", new JSONObject()
                        .put("temp", Double.parseDouble(s[2]))
                        .put("pressure", Double.parseDouble(s[3]))
                        .put("humidity", Math.round(Double.parseDouble(s[4]) * 100)))
                .put("wind", new JSONObject().put("speed", Double.parseDouble(s[5])))
                .put("clouds", new JSONObject().put("all", Math.round(Double.parseDouble(s[6]) * 100)))
                .put("visibility", Math.round(Double.parseDouble(s[9]) * 1000));
        if (s[8].equals("rain") || s[8].equals("hail")) {
            json.put("rain", new JSONObject().put("1h", mm));
        } else if (s[8].equals("snow")) {
            json.put("snow", new JSONObject().put("1h", mm));
        } else if (s[8].equals("sleet")) {
            json.put("rain", new JSONObject().put("1h", mm / 2));
            json.put("snow", new JSONObject().put("1h", mm / 2));
        }
        return json;
    }
}
