package com.galvonex.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * A multipart/form-data upload: the file token goes in the query string as accessToken, each file
 * goes in its own part, and finish() sends the request and returns the response text.
 */
public class Multipart {
    private static final String LINE_END = "\r\n";
    private final String boundary = "----galvonex" + System.nanoTime();
    private final String charset;
    private final HttpURLConnection conn;
    private final OutputStream out;

    public Multipart(String url, String charset, String fileToken) throws IOException {
        this.charset = charset;
        String tokenUrl = url + "?accessToken=" + URLEncoder.encode(String.valueOf(fileToken), charset);
        conn = (HttpURLConnection) new URL(tokenUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = conn.getOutputStream();
    }

    /**
     * Adds the file's bytes under the given display name; a file that can't be read adds nothing.
     */
    public void addFilePart(String name, File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        write("--" + boundary + LINE_END);
        write("Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"" + LINE_END);
        write("Content-Type: application/octet-stream" + LINE_END + LINE_END);
        out.write(content);
        write(LINE_END);
    }

    /**
     * Ends the body, sends the request and returns the response text.
     */
    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE_END);
        out.close();
        return IOUtil.readResponse(conn);
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
