/*
 * Sends a GET or POST without a body and returns the whole response body as a string. request
 * opens the connection, reads the stream into memory in 4 KB chunks and disconnects in every case.
 * A Response therefore holds only text and no open connection.
 */
package kaka.wallpaper.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests over HttpURLConnection; an error status throws IOException.
 */
public class Http {

    public static class Response {
        private final String content;

        Response(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    public static Response post(String url) throws IOException {
        return request("POST", url);
    }

    public static Response get(String url) throws IOException {
        return request("GET", url);
    }

    private static Response request(String method, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // An error status makes getInputStream throw IOException, so callers never receive an
            // error page's body.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return new Response(out.toString("UTF-8"));
            }
        } finally {
            conn.disconnect();
        }
    }
}
