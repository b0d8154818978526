// Stands in for the tablet web service
// (https://tablet.service.example/CCITabletService/CCITabletService.CCIInstallerData.svc/<Call>)
// and the upload handlers (https://uploads.example/upload/...), both on 127.0.0.1:443 over TLS.
// Answers come from the run's data file (see StubServers); every POST and every registration or
// update GET is recorded; uploaded files land under <out>/uploads/<project>/<file name>.
package com.pelmenix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TabletService {

    /** One recorded request: method, call name, the path segments after it, and the body. */
    public static class Call {
        public String method;
        public String name;
        public List<String> args;
        public String body;

        public String toString() {
            return method + " " + name + " " + args + (body == null || body.isEmpty() ? "" : " " + body);
        }
    }

    static final String SERVICE = "/CCITabletService/CCITabletService.CCIInstallerData.svc/";
    static final String UPLOAD = "/upload/";
    /** The GETs that register or change something, recorded like every POST. */
    static final Set<String> RECORDED_GETS = Set.of("UpdateRegistrationEx", "UpdateManager",
            "MarkImageMissing", "GetProjectsCount", "GetProjectsMDMTCount");

    private final Gson gson = new Gson();
    /** Each recorded call as one JSON line, in order; also appended to calls.jsonl. */
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;
    private JsonObject data;
    private final Map<String, Integer> attempts = new HashMap<>();
    private File out;

    public synchronized void start(File dataFile, File keyStore, String password, File outDir) throws Exception {
        data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
        attempts.clear();
        for (Map.Entry<String, JsonElement> e : obj("attempts").entrySet())
            attempts.put(e.getKey(), e.getValue().getAsInt());
        calls.clear();
        out = outDir;

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tablet-service");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith(SERVICE)) {
                List<String> parts = new ArrayList<>(Arrays.asList(path.substring(SERVICE.length()).split("/")));
                String name = parts.remove(0);
                String text = new String(body, StandardCharsets.UTF_8);
                if (ex.getRequestMethod().equals("POST") || RECORDED_GETS.contains(name))
                    record(ex.getRequestMethod(), name, parts, text);
                String answer = answer(ex.getRequestMethod(), name, parts, text);
                if (answer == null) send(ex, 404, "text/plain", "Unknown call " + name);
                else send(ex, 200, answer.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8", answer);
            } else if (path.startsWith(UPLOAD) && ex.getRequestMethod().equals("POST")) {
                upload(ex, path.substring(UPLOAD.length()), body);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The answer to one call of the web service, or null for a call it does not have. */
    private String answer(String method, String name, List<String> args, String body) throws IOException {
        String arg = args.isEmpty() ? "" : args.get(0);
        switch (name) {
            case "AuthenticateUser": {
                for (JsonElement u : arr("users"))
                    if (arg.equals(str(u.getAsJsonObject(), "UserName"))) return "[" + u + "]";
                JsonObject unknown = new JsonObject();
                unknown.addProperty("UserId", "-1");
                unknown.addProperty("UserName", arg);
                return "[" + unknown + "]";
            }
            case "Projects":
            case "DRCProjects":
            case "GetGasProjectsByUser":
            case "CellProjects":
                return projects(name, arg).toString();
            case "GetProjectsCount":
                return String.valueOf(projects("Projects", arg).size());
            case "GetProjectsMDMTCount":
                return String.valueOf(projects("DRCProjects", arg).size());
            case "GetAllManagers":
                return arr("managers").toString();
            case "RemoteFetch":
                return arr("remoteFetch").toString();
            case "GetServerTime":
                return gson.toJson(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
            case "GetVersion":
                return data.get("version").getAsString();
            case "GetQueueFlag":
                return String.valueOf(obj("queueFlags").has(arg) && obj("queueFlags").get(arg).getAsBoolean());
            case "GetAttemptNo":
                synchronized (attempts) {
                    return String.valueOf(attempts.getOrDefault(arg, 0));
                }
            case "MakeAttempt":
                synchronized (attempts) {
                    attempts.merge(field(body, "ProjectID"), 1, Integer::sum);
                }
                return "true";
            case "UploadDataPacketInitial":
                // JobTable opens the camera only when the answer contains "true".
                return String.valueOf(isKnownProject(field(body, "ProjectID")));
            case "UploadDataPacketDRC": {
                // JobDetailMDMT shows this answer to the user as it is.
                String project = field(body, "ProjectID");
                return isKnownProject(project) ? "Status updated for project " + project
                        : "Project " + project + " not found";
            }
            case "UploadFile": {
                // PictureFile: the whole picture as Base64; its name is "<project>-<kind>.jpg".
                String picture = new File(field(body, "PictureName")).getName();
                int dash = picture.lastIndexOf('-');
                store(dash > 0 ? picture.substring(0, dash) : "", picture,
                        Base64.getDecoder().decode(field(body, "PictureStream")));
                return "true";
            }
            case "UploadDataPacketExtended":
            case "UploadFileNames":
            case "UploadGPSLog":
            case "AddError":
            case "UpdateRegistrationGCM":
            case "UploadPic":
            case "UpdateRegistrationEx":
            case "UpdateManager":
            case "MarkImageMissing":
                return "true";
            default:
                return null;
        }
    }

    /**
     * The upload handlers: Handler.ashx and AttemptHandler.ashx take a multipart form with the file
     * and the fields FileName and ProjectID; QueueHandler.ashx the file with FileName and Username
     * (kept under queue/<Username>); the bare /upload/ takes the raw file with ProjectID and
     * FileName as headers. Each answers "OK" (FileUploader checks the status, the reason phrase or
     * an exact "OK" body).
     */
    private void upload(HttpExchange ex, String handler, byte[] body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = body;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null || !type.contains("boundary=") ? null
                : type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        if (boundary != null) {
            file = null;
            for (Part p : multipart(body, boundary)) {
                if (p.fileName != null) file = p.content;
                else fields.put(p.name, new String(p.content, StandardCharsets.UTF_8));
            }
        } else {
            for (String h : List.of("ProjectID", "FileName"))
                if (ex.getRequestHeaders().getFirst(h) != null) fields.put(h, ex.getRequestHeaders().getFirst(h));
        }
        String folder = fields.containsKey("ProjectID") ? fields.get("ProjectID")
                : "queue/" + fields.getOrDefault("Username", "");
        String fileName = fields.get("FileName");
        if (file == null || fileName == null || fileName.isEmpty()) {
            send(ex, 400, "text/plain", "No file");
            return;
        }
        File stored = store(folder, fileName, file);
        JsonObject rec = new JsonObject();
        fields.forEach(rec::addProperty);
        rec.addProperty("stored", stored.getPath());
        record("POST", handler.isEmpty() ? "upload" : handler, List.of(folder, fileName), rec.toString());
        send(ex, 200, "text/plain", "OK");
    }

    private File store(String folder, String fileName, byte[] content) throws IOException {
        File dir = new File(new File(out, "uploads"), folder.replace("..", "_"));
        File target = new File(dir, new File(fileName).getName());
        dir.mkdirs();
        Files.write(target.toPath(), content);
        return target;
    }

    private void record(String method, String name, List<String> args, String body) throws IOException {
        Call c = new Call();
        c.method = method;
        c.name = name;
        c.args = args;
        c.body = body;
        String line = gson.toJson(c);
        synchronized (calls) {
            calls.add(line);
            out.mkdirs();
            Files.writeString(new File(out, "calls.jsonl").toPath(), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private boolean isKnownProject(String projectId) {
        for (Map.Entry<String, JsonElement> list : obj("projects").entrySet())
            for (Map.Entry<String, JsonElement> user : list.getValue().getAsJsonObject().entrySet())
                for (JsonElement p : user.getValue().getAsJsonArray())
                    if (projectId.equals(str(p.getAsJsonObject(), "ProjectId"))) return true;
        return false;
    }

    private JsonArray projects(String list, String userId) {
        JsonObject lists = obj("projects");
        if (!lists.has(list) || !lists.getAsJsonObject(list).has(userId)) return new JsonArray();
        return lists.getAsJsonObject(list).getAsJsonArray(userId);
    }

    private JsonObject obj(String key) {
        return data.has(key) ? data.getAsJsonObject(key) : new JsonObject();
    }

    private JsonArray arr(String key) {
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String field(String json, String key) {
        try {
            return str(JsonParser.parseString(json).getAsJsonObject(), key);
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** One part of a multipart/form-data body. */
    static class Part {
        String name, fileName;
        byte[] content;
    }

    static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') break;
            headersStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            Part p = new Part();
            for (String h : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n"))
                if (h.toLowerCase().startsWith("content-disposition:")) {
                    p.name = param(h, "name");
                    p.fileName = param(h, "filename");
                }
            p.content = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the delimiter
            parts.add(p);
            start = next;
        }
        return parts;
    }

    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String t = piece.trim();
            if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
