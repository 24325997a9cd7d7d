package com.privotec.ttplugins.ttpcore.common.httpconnector;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET over HttpURLConnection.
 */
public class TTPHttpConnector {
    private static final String TAG = "TTPHttpConnector";

    /**
     * GET of the url; a url without a scheme gets "http://" when useHttp is set, else "https://".
     * Returns the status and the body (null when there is none), or null when the request fails.
     */
    public Pair<Integer, String> getData(String url, int timeoutMs, boolean useHttp) {
        if (!url.contains("://")) {
            url = (useHttp ? "http://" : "https://") + url;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which can be null. The text
            // is then null, not empty.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = null;
            if (body != null) {
                try (InputStream in = body) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out);
                    // Decoded as UTF-8 whatever charset the response names.
                    text = out.toString(StandardCharsets.UTF_8.name());
                }
            }
            return new Pair<>(status, text);
        } catch (IOException e) {
            Log.w(TAG, "getData: " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the url into folder, in a file named after the url's last path segment (spaces
     * become "_", runs of dots one dot). True when the server answered 200 and the file is written.
     */
    public boolean startDownload(String url, String folder) {
        String fileName = url.substring(url.lastIndexOf('/') + 1).replace(" ", "_").replaceAll("[.][.]+", ".");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "startDownload: " + url + " answered " + connection.getResponseCode());
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(folder, fileName))) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "startDownload: " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies in 8 KB chunks until the end of the stream. Neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
