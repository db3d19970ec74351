/*
 * Fetches a URL with a blocking HTTP GET and returns the body decoded as UTF-8, or null on a
 * non-200 status or on any thrown error; the body is copied through a 4096-byte buffer into
 * memory, and the finally block disconnects on every path, including the early return.
 */
package com.example.tiger.zt;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

    /**
     * HTTP GET
     * @return 应答内容(UTF-8)，失败或状态码不是 200 时返回 null
     */
    public static String getRequest(String url) {
        // Declared outside the try so finally can disconnect it; if openConnection throws it stays
        // null, which the null check in finally allows for.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; any other status, e.g. 204 or 404, returns null
            // without reading the body.
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) return null;

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of stream; the > 0 test also ends the loop on a zero-length
            // read.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Throwable t) {
            // Catching Throwable sends network, I/O and decoding failures alike to the log and
            // then to the final return null.
            Log.e(MainActivity.TAG, "getRequest: " + Log.getStackTraceString(t));
        } finally {
            if (null != connection) connection.disconnect();
        }
        return null;
    }
}
