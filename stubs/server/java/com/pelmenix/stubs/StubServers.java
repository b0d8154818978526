// Starts and stops the stand-ins of the app's servers for a test or a run: the tablet web service
// and upload handlers (TabletService), the mail server (MailServer) and, as a child process, the
// Node stand-in of the Firebase Realtime Database (stubs/firebase/server.js), and gives back what
// they received.
//
// The data file: system property stubs.data, default stubs/sample-data.json; read anew on each
// start(). Its keys: "version" (GetVersion), "users" (User records, found by UserName),
// "projects" ({"Projects"|"DRCProjects"|"GetGasProjectsByUser"|"CellProjects": {<uID>: [Project]}}),
// "managers" ([name]), "remoteFetch" ([ImageRequest]), "queueFlags" ({<user name>: bool}),
// "attempts" ({<project>: starting number}), "firebase" ({<host>: database content}, for Node).
// Output under target/stubs (emptied on each start): calls.jsonl, uploads/, mail/<n>.eml.
package com.pelmenix.stubs;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;

public final class StubServers {
    public static final File OUT = new File("target/stubs");
    public static final File KEYSTORE = new File(OUT, "stubs.p12");
    public static final String PASSWORD = "changeit";
    public static final File FIREBASE = new File("stubs/firebase/server.js");
    static final int FIREBASE_READY_SECONDS = 60;

    private static TabletService tablet;
    private static MailServer mail;
    private static Process firebase;
    private static boolean hooked;

    private StubServers() {
    }

    public static File dataFile() {
        return new File(System.getProperty("stubs.data", "stubs/sample-data.json")).getAbsoluteFile();
    }

    /** Where uploads land: uploads/<project>/<file name>, queue files under uploads/queue/<user>/. */
    public static File uploads() {
        return new File(OUT, "uploads");
    }

    /** Starts all stand-ins, unless they are running already. */
    public static void start() throws Exception {
        if (!isHome()) {
            home("start");
            return;
        }
        synchronized (StubServers.class) {
            if (tablet != null) return;
            if (!hooked) {
                Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop, "stubs-stop"));
                hooked = true;
            }
            File data = dataFile();
            clean(new File(OUT, "uploads"));
            clean(new File(OUT, "mail"));
            Files.deleteIfExists(new File(OUT, "calls.jsonl").toPath());
            try {
                tablet = new TabletService();
                tablet.start(data, KEYSTORE, PASSWORD, OUT);
                mail = new MailServer();
                mail.start(KEYSTORE, PASSWORD, new File(OUT, "mail"));
                startFirebase(data);
            } catch (Exception e) {
                stop();
                throw e;
            }
        }
    }

    public static void stop() {
        if (!isHome()) {
            try {
                home("stop");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        synchronized (StubServers.class) {
            if (firebase != null) firebase.destroy();
            firebase = null;
            if (mail != null) mail.stop();
            mail = null;
            if (tablet != null) tablet.stop();
            tablet = null;
        }
    }

    /** Every call recorded since start(), in order. */
    @SuppressWarnings("unchecked")
    public static List<TabletService.Call> calls() throws Exception {
        List<String> lines = isHome() ? callLines() : (List<String>) home("callLines");
        List<TabletService.Call> calls = new ArrayList<>();
        for (String line : lines) calls.add(new Gson().fromJson(line, TabletService.Call.class));
        return calls;
    }

    /** The recorded calls of one name, e.g. "UploadDataPacketInitial" or "Handler.ashx". */
    public static List<TabletService.Call> calls(String name) throws Exception {
        List<TabletService.Call> named = new ArrayList<>();
        for (TabletService.Call c : calls()) if (c.name.equals(name)) named.add(c);
        return named;
    }

    /** The recorded calls as JSON lines (the same as calls.jsonl). */
    public static List<String> callLines() {
        synchronized (StubServers.class) {
            return tablet == null ? List.of() : new ArrayList<>(tablet.calls);
        }
    }

    /** Every mail received since start(), once each, in order (as mail/<n>.eml). */
    @SuppressWarnings("unchecked")
    public static List<MimeMessage> mail() throws Exception {
        if (!isHome()) return (List<MimeMessage>) home("mail");
        synchronized (StubServers.class) {
            return mail == null ? List.of() : new ArrayList<>(mail.received);
        }
    }

    private static void startFirebase(File data) throws Exception {
        if (!FIREBASE.exists()) {
            System.err.println("[stubs] WARNING: " + FIREBASE + " does not exist yet; the Firebase stand-in is not started");
            return;
        }
        ProcessBuilder pb = new ProcessBuilder("node", FIREBASE.getPath(), "--data", data.getPath(),
                "--pfx", KEYSTORE.getPath(), "--pass", PASSWORD, "--host", "127.0.0.2", "--port", "443");
        pb.redirectErrorStream(true);
        firebase = pb.start();
        CountDownLatch ready = new CountDownLatch(1);
        Process child = firebase;
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    System.out.println("[firebase] " + line);
                    if (line.contains("ready")) ready.countDown();
                }
            } catch (IOException ignored) {
            }
        }, "firebase-output");
        reader.setDaemon(true);
        reader.start();
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(FIREBASE_READY_SECONDS);
        while (!ready.await(100, TimeUnit.MILLISECONDS)) {
            if (!child.isAlive())
                throw new IllegalStateException("The Firebase stand-in exited with " + child.exitValue() + " before it was ready");
            if (System.nanoTime() > end)
                throw new IllegalStateException("The Firebase stand-in was not ready within " + FIREBASE_READY_SECONDS + " s");
        }
    }

    private static void clean(File dir) throws IOException {
        if (!dir.exists()) return;
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    // Robolectric loads test classes anew in each of its sandboxes (one per configuration), so
    // each would have its own copy of this class. The servers exist once per JVM: in the copy that
    // the system class loader holds, to which the other copies hand each call.
    private static boolean isHome() {
        return homeClass() == StubServers.class;
    }

    private static Class<?> homeClass() {
        try {
            return Class.forName(StubServers.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StubServers.class;
        }
    }

    private static Object home(String method) throws Exception {
        try {
            return homeClass().getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
    }
}
