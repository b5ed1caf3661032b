/*
 * Runs the server's jobs end to end: each test seeds a three-file "Show" torrent into a temporary
 * swarm, starts the app through its launcher activity, and talks to the server over raw loopback
 * HTTP or through command(). Files under the app's "torrents" folder (meta, data and index.json)
 * show what the server stored. Private state (the listening socket, the singleton, streams, the
 * engine and cleanup) is reached by reflection, so that a test can age a stream, run one cleanup
 * pass or simulate a process restart. The After hook resets the singleton, so the next test gets a
 * fresh server.
 */
package app.movio.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.frostwire.jlibtorrent.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of ../shared/JOBS.md, each run from the app's start against a test swarm. */
@RunWith(RobolectricTestRunner.class)
public class TorrentServerTest {
    /**
     * Sizes below are given in the swarm's own piece length, so file offsets land on the intended
     * pieces.
     */
    private static final int PIECE = Swarm.PIECE;
    // Two pieces of video, then a subtitle and a sample clip sharing the next piece.
    private static final String[] PATHS = {"Show.S01E01.mkv", "Show.S01E01.en.srt", "Show.S01E01.sample.mp4"};
    /**
     * Offsets: the video covers bytes 0-32767 (pieces 0 and 1), the subtitle 32768-33067 and the
     * clip 33068-38067, which puts both in piece 2.
     */
    private static final int[] SIZES = {2 * PIECE, 300, 5000};

    /**
     * A fresh folder per test keeps each test's seeds apart from the others.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Swarm swarm;
    private TorrentServer server;
    private String hash;
    private File root;

    @Before
    public void start() throws Exception {
        swarm = new Swarm(temp.newFolder("swarm"));
        hash = swarm.seed("Show", PATHS, SIZES);
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "torrents");
        // Launching the LAUNCHER activity starts the server the same way the app does, and returns
        // the instance that TorrentServer.get hands out.
        server = Launcher.launch();
    }

    /**
     * Clearing the singleton after every test stops the next test from reusing this test's server,
     * port and engine.
     */
    @After
    public void stop() throws Exception { restart(); }

    /** Drops the running server as a process end would, so that the next get() starts anew. */
    private void restart() throws Exception {
        ((ServerSocket) field(server, "server")).close();
        // Without clearing the static instance, get() would keep returning the closed server.
        Field instance = TorrentServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // --- jobs ---------------------------------------------------------------------------------

    @Test
    public void startListensOnLoopbackOnce() throws Exception {
        assertTrue(server.base().matches("http://127\\.0\\.0\\.1:\\d+"));
        // get() returns the running server rather than starting a second one.
        assertSame(server, TorrentServer.get(RuntimeEnvironment.getApplication()));
        // 40 hex characters form a well-formed hash that no torrent has, so status answers 200
        // with ready false rather than 404.
        String status = http("GET /status/" + "ab".repeat(20) + " HTTP/1.1");
        assertTrue(status, status.startsWith("HTTP/1.1 200") && status.endsWith("\"ready\":false}"));
    }

    @Test
    public void streamServesTheFileAndFetchesOnlyItsPieces() throws Exception {
        // Index 2 is the mp4 sample, so the reply should be video/mp4 with byte ranges allowed.
        String response = http("GET /t/" + hash + "/2 HTTP/1.1");
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK"));
        assertTrue(response.contains("Content-Type: video/mp4\r\n") && response.contains("Accept-Ranges: bytes\r\n"));
        assertArrayEquals(swarm.content("Show", PATHS[2]), body(response));
        assertTrue(new File(root, "meta/" + hash + ".torrent").isFile());
        // Serving file 2 needs only piece 2, which holds no byte of the video, so the video file
        // is never written.
        assertFalse("the video's pieces were not read", new File(root, "data/" + hash + "/Show/" + PATHS[0]).exists());
    }

    @Test
    public void ranges() throws Exception {
        byte[] video = swarm.content("Show", PATHS[0]);
        // bytes 16379-16388 is an inclusive range of 10 bytes that spans the boundary between
        // pieces 0 and 1, which is why the copy ends at PIECE + 5.
        String across = http("GET /t/" + hash + "/0 HTTP/1.1", "Range: bytes=" + (PIECE - 5) + "-" + (PIECE + 4));
        assertTrue(across, across.startsWith("HTTP/1.1 206") && across.contains("Content-Range: bytes 16379-16388/32768\r\n"));
        assertArrayEquals(Arrays.copyOfRange(video, PIECE - 5, PIECE + 5), body(across));
        // A suffix range "-7" means the last 7 bytes, and the lowercase header name shows that
        // header names are matched regardless of case.
        assertArrayEquals(Arrays.copyOfRange(video, video.length - 7, video.length), body(http("GET /t/" + hash + "/0 HTTP/1.1", "range: bytes=-7")));
        String open = http("GET /t/" + hash + "/0 HTTP/1.1", "Range: bytes=" + PIECE + "-");
        assertTrue(open.contains("Content-Range: bytes 16384-32767/32768\r\n"));
        assertArrayEquals(Arrays.copyOfRange(video, PIECE, video.length), body(open));
        String past = http("GET /t/" + hash + "/0 HTTP/1.1", "Range: bytes=" + video.length + "-");
        assertTrue(past, past.startsWith("HTTP/1.1 416") && past.contains("Content-Range: bytes */32768\r\n"));
        // HEAD over HTTP/1.0 is accepted and answered as HTTP/1.1 with the full length, and
        // nothing follows the blank line.
        String head = http("HEAD /t/" + hash + "/0 HTTP/1.0");
        assertTrue(head, head.startsWith("HTTP/1.1 200") && head.contains("Content-Length: 32768\r\n") && head.endsWith("\r\n\r\n"));
    }

    @Test
    public void fileChoiceByNameAndEpisode() throws Exception {
        // The fn query overrides index 0, so the subtitle's bytes come back even though index 0 is
        // the video.
        assertArrayEquals(swarm.content("Show", PATHS[1]), body(http("GET /t/" + hash + "/0?fn=show.s01e01.en.srt HTTP/1.1")));
        // With no index, the S01E01 tag leads to the video rather than the sample clip.
        assertArrayEquals("no index: the episode's video", swarm.content("Show", PATHS[0]), body(http("GET /t/" + hash + "?se=S01E01 HTTP/1.1")));
    }

    @Test
    public void subtitlesOfAnOpenTorrent() throws Exception {
        // Before the torrent has been opened, subs answers the JSON literal null; the HEAD request
        // opens it.
        assertEquals("null", text(http("GET /subs/" + hash + "/0 HTTP/1.1")));
        http("HEAD /t/" + hash + "/0 HTTP/1.1");
        JSONArray subs = new JSONArray(text(http("GET /subs/" + hash + "/0 HTTP/1.1")));
        assertEquals(1, subs.length());
        // The subtitle is listed with the URL of its own file index, 1, on this server's base.
        assertEquals(server.base() + "/t/" + hash + "/1", subs.getJSONObject(0).getString("url"));
        assertEquals("English · in the torrent", subs.getJSONObject(0).getString("label"));
    }

    @Test
    public void statusOfAnOpenTorrent() throws Exception {
        // A one-byte range opens the torrent without reading the whole video; the status request
        // then sends the hash in upper case to show case is ignored.
        http("GET /t/" + hash + "/0 HTTP/1.1", "Range: bytes=0-0");
        JSONObject status = new JSONObject(text(http("GET /status/" + hash.toUpperCase() + " HTTP/1.1")));
        assertEquals(1, status.getInt("peers"));
        assertTrue(status.getBoolean("ready"));
        assertTrue(status.has("down"));
    }

    @Test
    public void httpErrors() throws Exception {
        // A hash that is not 40 hex characters gets 404 on both the stream and status routes.
        assertTrue(http("GET /t/xyz/0 HTTP/1.1").startsWith("HTTP/1.1 404"));
        assertTrue(http("GET /status/xyz HTTP/1.1").startsWith("HTTP/1.1 404"));
        String unshared = http("GET /t/" + "0".repeat(40) + "/0 HTTP/1.1");
        assertTrue(unshared, unshared.startsWith("HTTP/1.1 502") && unshared.endsWith("No one is sharing this torrent right now (no peers after 90 s)."));
        // For an unsupported method or protocol version, the server closes the connection without
        // writing a byte.
        assertEquals("", http("POST /t/" + hash + "/0 HTTP/1.1"));
        assertEquals("", http("GET /t/" + hash + "/0 HTTP/2.0"));
    }

    @Test
    public void downloadFetchesTheWholeFile() throws Exception {
        assertEquals("{\"ok\":true}", server.command("download", new JSONObject().put("hash", hash).put("fn", PATHS[0])));
        // progress(0) reads the first entry of the downloads list and becomes 1 once every wanted
        // piece is on disk.
        waitFor(() -> progress(0) == 1);
        assertArrayEquals(swarm.content("Show", PATHS[0]), Files.readAllBytes(new File(root, "data/" + hash + "/Show/" + PATHS[0]).toPath()));
    }

    @Test
    public void downloadsListsEachDownload() throws Exception {
        JSONObject meta = new JSONObject().put("title", "Show");
        // The file is chosen by episode tag rather than index, and trackers and meta are passed
        // along; meta must come back unchanged in the list.
        server.command("download", new JSONObject().put("hash", hash).put("se", "S01E01").put("trackers", new JSONArray().put("udp://t.example:1")).put("meta", meta));
        waitFor(() -> progress(0) == 1);
        JSONObject item = new JSONArray(server.command("downloads", new JSONObject())).getJSONObject(0);
        assertEquals(hash, item.getString("hash"));
        assertEquals("Show", item.getString("name"));
        assertEquals(0, item.getInt("file"));
        assertTrue(item.getBoolean("done"));
        // size is that of the chosen file (the 32768-byte video), not the whole torrent.
        assertEquals(2 * PIECE, item.getLong("size"));
        assertEquals(1, item.getInt("peers"));
        assertTrue(item.has("down"));
        assertEquals("Show", item.getJSONObject("meta").getString("title"));
    }

    @Test
    public void removeDeletesTheTorrent() throws Exception {
        http("GET /t/" + hash + "/0 HTTP/1.1");
        // "12345" is not a valid hash and is rejected; the upper-case form of the real hash is
        // accepted.
        assertEquals("{\"error\":\"bad hash\"}", server.command("remove", new JSONObject().put("hash", "12345")));
        assertEquals("{\"ok\":true}", server.command("remove", new JSONObject().put("hash", hash.toUpperCase())));
        assertFalse(new File(root, "data/" + hash).exists());
        assertFalse(new File(root, "meta/" + hash + ".torrent").exists());
        assertFalse(new JSONObject(read(new File(root, "index.json"))).getJSONObject("items").has(hash));
        // After removal the torrent is unknown again, so status reports it as not ready.
        assertFalse(server.status(hash).getBoolean("ready"));
    }

    @Test
    public void settingsSetTheEngineAndTheBudget() throws Exception {
        // Streaming the clip fetches piece 2, which writes both the subtitle and the clip to disk.
        http("GET /t/" + hash + "/2 HTTP/1.1");
        JSONObject answer = new JSONObject(server.command("settings", new JSONObject().put("upload", "limited").put("keepGB", -3)));
        // A negative budget is stored as 0.
        assertEquals(0, answer.getJSONObject("settings").getDouble("keepGB"), 0);
        // used counts bytes on disk: 300 + 5000 = 5300.
        assertEquals("the piece holds the subtitle and the clip", SIZES[1] + SIZES[2], answer.getLong("used"));
        // "limited" maps to 204800 bytes/s, "off" to 1 byte/s and "normal" to 0, which means
        // unlimited.
        assertEquals(204800, engine().settings().uploadRateLimit());
        server.command("settings", new JSONObject().put("upload", "off").put("keepGB", 1.5));
        assertEquals(1, engine().settings().uploadRateLimit());
        answer = new JSONObject(server.command("settings", new JSONObject().put("upload", "normal")));
        assertEquals(0, engine().settings().uploadRateLimit());
        // Leaving keepGB out keeps the earlier 1.5.
        assertEquals(1.5, answer.getJSONObject("settings").getDouble("keepGB"), 0);
    }

    @Test
    public void unknownCommand() {
        assertEquals("{\"error\":\"unknown command\"}", server.command("play", new JSONObject()));
    }

    @Test
    public void restartKeepsSettingsDropsOrphansAndResumesDownloads() throws Exception {
        // Three pieces, so a resumed download of this torrent is not finished in a single step.
        String later = swarm.seed("Later", new String[]{"Later.mkv"}, new int[]{3 * PIECE});
        File seed = new File(swarm.dir, "Later.torrent"), hidden = new File(swarm.dir, "Later.off");
        // Moving the .torrent aside hides the seed, so the download's metadata fetch fails the
        // first time.
        assertTrue("no seed holds it yet", seed.renameTo(hidden));
        server.command("settings", new JSONObject().put("upload", "off"));
        server.command("download", new JSONObject().put("hash", later));
        // The attempt and its resume (the engine's first start) fail; wait for both before the restart.
        waitFor(() -> !running("movio-torrent-(download|resume)"));
        // The failed attempt still leaves its data folder, which the restart must keep because the
        // download is on record.
        assertTrue(new File(root, "data/" + later).isDirectory());
        // Folders under data and meta with a hash that no index entry names count as orphans and
        // should be removed at start.
        File orphan = new File(root, "data/" + "f".repeat(40));
        File orphanMeta = new File(root, "meta/" + "f".repeat(40) + ".torrent");
        assertTrue(orphan.mkdirs() && orphanMeta.getParentFile().mkdirs() && orphanMeta.createNewFile());
        // The seed is restored before the restart, so the resumed download can now fetch its
        // metadata and pieces.
        assertTrue(hidden.renameTo(seed));
        restart();
        server = Launcher.launch();
        assertFalse(orphan.exists() || orphanMeta.exists());
        assertEquals("off", new JSONObject(server.command("settings", new JSONObject())).getJSONObject("settings").getString("upload"));
        http("HEAD /t/" + hash + "/0 HTTP/1.1");   // the engine's first start
        waitFor(() -> progress(0) == 1);
        // The only entry in downloads is the resumed Later, so the first entry's hash identifies
        // it.
        assertEquals(later, new JSONArray(server.command("downloads", new JSONObject())).getJSONObject(0).getString("hash"));
    }

    @Test
    public void cleanupRecordsProgressAndReclaimsIdleStreams() throws Exception {
        String other = swarm.seed("Other", new String[]{"Other.mkv"}, new int[]{PIECE});
        String third = swarm.seed("Third", new String[]{"Third.mkv"}, new int[]{PIECE});
        // A finished download is marked done.
        server.command("download", new JSONObject().put("hash", hash).put("idx", 2));
        waitFor(() -> progress(0) == 1);
        cleanup();
        JSONObject done = items().getJSONObject(hash);
        assertTrue(done.getBoolean("done"));
        assertEquals(1, done.getDouble("progress"), 0);
        // An idle stream without a budget leaves the engine with its files.
        http("GET /t/" + other + "/0 HTTP/1.1");
        age(other);
        cleanup();
        // With the default budget of 0, an idle stream is removed entirely: its stream entry, its
        // index entry and its data.
        assertFalse(streams().containsKey(other) || items().has(other) || new File(root, "data/" + other).exists());
        // With a budget, idle streams keep their files; the oldest goes once the budget is exceeded.
        server.command("settings", new JSONObject().put("keepGB", 1.5 * PIECE / 1e9));
        http("GET /t/" + other + "/0 HTTP/1.1");
        age(other);
        cleanup();
        // One idle stream of 16384 bytes fits the budget, so its file is kept.
        assertTrue(new File(root, "data/" + other + "/Other/Other.mkv").isFile());
        // The pause makes Third's last use strictly later than Other's, since age shifts both by
        // the same amount, so Other is the oldest.
        Thread.sleep(5);
        http("GET /t/" + third + "/0 HTTP/1.1");
        age(third);
        cleanup();
        // Two idle streams come to 32768 bytes, over 24576, so the oldest one, Other, is removed
        // and Third is kept.
        assertFalse(items().has(other) || new File(root, "data/" + other).exists());
        assertTrue(items().has(third) && new File(root, "data/" + third + "/Third/Third.mkv").isFile());
        assertTrue("the download stays", new File(root, "data/" + hash + "/Show/" + PATHS[2]).isFile());
    }

    @Test
    public void busyWhileUsedOrDownloading() throws Exception {
        assertFalse(server.busy());
        // A stream that has just been opened counts as in use.
        http("HEAD /t/" + hash + "/0 HTTP/1.1");
        assertTrue(server.busy());
        age(hash);
        assertFalse(server.busy());
        server.command("download", new JSONObject().put("hash", hash).put("idx", 0));
        waitFor(() -> progress(0) == 1);
        age(hash);
        // A finished download keeps the server busy until a cleanup pass marks it done.
        assertTrue("unfinished until the cleanup pass marks it done", server.busy());
        cleanup();
        assertFalse(server.busy());
    }

    // --- helpers --------------------------------------------------------------------------------

    /** Sends one raw request and answers all that comes back before the server closes. */
    private String http(String requestLine, String... headers) throws Exception {
        // Only the port is taken from base(); the socket always goes to loopback.
        URL base = new URL(server.base());
        try (Socket socket = new Socket("127.0.0.1", base.getPort())) {
            StringBuilder request = new StringBuilder(requestLine).append("\r\nHost: 127.0.0.1\r\n");
            for (String header : headers) request.append(header).append("\r\n");
            // The request is a request line, a Host header, the extra headers and then a blank
            // line; ISO-8859-1 maps each char to one byte.
            socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reading until end of stream relies on the server closing the connection after each
            // reply.
            for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
            // Decoding as ISO-8859-1 keeps every byte as one char, so binary bodies survive the
            // round trip through a String.
            return out.toString(StandardCharsets.ISO_8859_1);
        }
    }

    private static byte[] body(String response) {
        // The body is everything after the first blank line, turned back into the original bytes.
        return response.substring(response.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Bodies are decoded as UTF-8 so that labels such as "·" compare correctly.
     */
    private static String text(String response) { return new String(body(response), StandardCharsets.UTF_8); }

    private static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    private double progress(int index) throws Exception {
        JSONArray list = new JSONArray(server.command("downloads", new JSONObject()));
        // -1 when the list has no entry at that position yet, so waitFor keeps polling.
        return list.length() > index ? list.getJSONObject(index).getDouble("progress") : -1;
    }

    private JSONObject items() throws Exception { return new JSONObject(read(new File(root, "index.json"))).getJSONObject("items"); }

    @SuppressWarnings("unchecked")
    private Map<String, TorrentServer.Stream> streams() throws Exception { return (Map<String, TorrentServer.Stream>) field(server, "streams"); }

    /** Makes a stream look unused for 11 minutes. */
    private void age(String hash) throws Exception {
        // The change is made holding the server's monitor; 11 minutes is enough for cleanup and
        // busy() to treat the stream as idle, as the tests here rely on.
        synchronized (server) { streams().get(hash).lastUse -= 11 * 60_000L; }
    }

    private SessionManager engine() throws Exception { return (SessionManager) field(server, "sm"); }

    /** One pass of the cleanup loop, which the server runs every 60 s. */
    private void cleanup() throws Exception {
        // The private method is reached by reflection, so a test runs exactly one pass at the
        // moment it chooses.
        Method cleanup = TorrentServer.class.getDeclaredMethod("cleanup");
        cleanup.setAccessible(true);
        cleanup.invoke(server);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Whether a thread so named is alive; Thread.getAllStackTraces can miss one that is just starting. */
    private static boolean running(String name) {
        // Climbing to the top thread group lets enumerate see threads in every group.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        // The 16 spare slots allow for threads that start between activeCount and enumerate, which
        // would otherwise be dropped.
        Thread[] threads = new Thread[root.activeCount() + 16];
        for (int i = 0, count = root.enumerate(threads); i < count; i++) if (threads[i].getName().matches(name)) return true;
        return false;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 polls 50 ms apart, about 10 s, and then one more check that fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue("condition not met in 10 s", condition.call());
    }
}
