// Stand-in for the log server that the app's logs are sent to (SendLog, LogServerUrl): a
// localhost server that takes the multipart upload (username, domain, the zipped log files),
// keeps it and answers with a new reference id.
package localhost;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LogServer extends LocalHttpServer {

    /** A received log: the form's fields and the files of its zip archive, by name. */
    public static class Upload {
        public final String referenceId;
        public final Map<String, String> fields;
        public final Map<String, String> files;

        Upload(String referenceId, Map<String, String> fields, Map<String, String> files) {
            this.referenceId = referenceId;
            this.fields = fields;
            this.files = files;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final List<Upload> uploads = new CopyOnWriteArrayList<>();

    public LogServer() throws IOException {
    }

    public List<Upload> received() {
        return new ArrayList<>(uploads);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (!"POST".equals(exchange.getRequestMethod()) || !boundary.find()) {
            answer(exchange, 400, "multipart upload expected");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String> files = new LinkedHashMap<>();
        // ISO-8859-1 keeps each byte as one char, so the parts can be cut as text.
        String body = new String(readBody(exchange), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (part.substring(0, headerEnd).contains("filename=")) {
                files.putAll(unzip(content.getBytes(StandardCharsets.ISO_8859_1)));
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (files.isEmpty()) {
            answer(exchange, 400, "no log archive");
            return;
        }
        String referenceId = "LOG-" + (uploads.size() + 1);
        uploads.add(new Upload(referenceId, fields, files));
        answer(exchange, 200, referenceId);
    }

    private static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                files.put(entry.getName(), out.toString("UTF-8"));
            }
        }
        return files;
    }
}
