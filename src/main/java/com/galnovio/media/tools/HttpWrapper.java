package com.galnovio.media.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * A form POST to one URL: collect the values, post(), then isError() and getResponseString().
 */
public class HttpWrapper {
    private final URI uri;
    private final StringBuilder form = new StringBuilder();
    private boolean error;
    private String response;

    public HttpWrapper(String url) throws URISyntaxException {
        this.uri = new URI(url);
    }

    public void addPostValue(String name, String value) {
        try {
            // The separator goes only between pairs, so two values give "a=1&b=2" with no leading
            // '&'.
            if (form.length() > 0) {
                form.append('&');
            }
            // Both name and value are encoded, so an '&' or '=' inside them cannot split a pair. A
            // null name or value throws NullPointerException from URLEncoder.
            form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this cannot happen in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the values as application/x-www-form-urlencoded. Any failure, or a status other than
     * 2xx, leaves isError() true.
     */
    public void post() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Only 2xx counts as success, e.g. 200 or 204; a 301 or 404 sets the error and the
            // body is not read.
            error = status / 100 != 2;
            if (!error) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // read() returns -1 at end of stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
                response = body.toString("UTF-8");
            }
        } catch (Exception e) {
            // Any failure, including a connect or read timeout after 15 s, ends here; post() never
            // throws to the caller.
            error = true;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    public boolean isError() {
        return error;
    }

    public String getResponseString() {
        return response;
    }
}
