package stub;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's file upload path /docrest/doc/file/uploadfile: takes a
 * multipart/form-data body under a live file token and keeps each file in memory.
 */
class FileApi {
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    FileApi(Gateway gateway) {
        gateway.route("/docrest/doc/file/uploadfile", Gateway.FILE_SCOPE, this::upload);
    }

    /** Answers the new file's id, its display name and the byte count received. */
    private Object upload(byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw Gateway.refuse("a multipart/form-data body is required");
        }
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.substring(at + "boundary=".length());
        int partStart = text.indexOf(delimiter);
        int headerEnd = text.indexOf("\r\n\r\n", partStart);
        int partEnd = text.indexOf("\r\n" + delimiter, headerEnd);
        if (partStart < 0 || headerEnd < 0 || partEnd < 0) {
            throw Gateway.refuse("the multipart body holds no file part");
        }
        String headers = new String(text.substring(partStart, headerEnd).getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8);
        Matcher name = FILENAME.matcher(headers);
        if (!name.find()) {
            throw Gateway.refuse("the file part has no filename");
        }
        byte[] content = text.substring(headerEnd + 4, partEnd).getBytes(StandardCharsets.ISO_8859_1);
        String fileId = "file-" + (files.size() + 1);
        files.put(fileId, content);
        JSONObject data = new JSONObject(true);
        data.put("fileId", fileId);
        data.put("fileName", name.group(1));
        data.put("length", content.length);
        return data;
    }
}
