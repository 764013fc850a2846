/*
 * Both public methods call perform. perform opens one HttpURLConnection per call, writes a body
 * only for POST, and reads the whole reply as UTF-8 text. I/O failures come back as a returned
 * string instead of an exception, so callers tell success from failure by the HTTP_RESPONSE_ERROR
 * prefix.
 */
package com.zenmerix.connect.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP requests that return the response body. A connection failure or a non-2xx status
 * returns a string starting with HTTP_RESPONSE_ERROR that says what went wrong instead.
 */
public class HttpHelper
{
    public static final String HTTP_RESPONSE_ERROR = "HTTP_RESPONSE_ERROR";

    /**
     * Sends the params form-encoded.
     */
    public String performPost(String url, Map<String, String> params)
    {
        StringBuilder form = new StringBuilder();
        // Pairs are joined in the map's own iteration order, so {appKey=app, method=create} may be
        // sent as appKey=app&method=create. A null value is sent as the text "null" because of
        // String.valueOf.
        for (Map.Entry<String, String> param : params.entrySet())
        {
            if (form.length() > 0)
            {
                form.append('&');
            }
            // URLEncoder turns spaces into '+' and reserved characters into %XX, which matches the
            // form content type set in perform.
            form.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8));
            form.append('=');
            form.append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
        }
        return perform(url, form.toString().getBytes(StandardCharsets.UTF_8));
    }

    public String performGet(String url)
    {
        return perform(url, null);
    }

    /**
     * A null body means GET, which is HttpURLConnection's default method. Any non-null body makes
     * the request a POST, including the empty array that performPost builds from an empty map.
     */
    private String perform(String url, byte[] body)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (body != null)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body);
                }
            }
            // getResponseCode sends the request if it has not gone out yet and can throw
            // IOException. The catch below turns that into the error string.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299)
            {
                return HTTP_RESPONSE_ERROR + ": status " + status + " " + connection.getResponseMessage();
            }
            // This is reached only for a 2xx status, so getInputStream does not throw here because
            // of an error status.
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                in.transferTo(response);
                return response.toString(StandardCharsets.UTF_8);
            }
        }
        catch (IOException e)
        {
            // The exception's toString gives its class name and message after the prefix.
            return HTTP_RESPONSE_ERROR + ": " + e;
        }
        finally
        {
            // Runs after every return above, whether it succeeded or failed.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
