/*
 * Runs a loopback HTTP server whose per-connection threads turn a 40-hex info hash into a shared
 * Stream and send one of its files as the session fetches pieces. The libtorrent session starts on
 * first use, and each torrent is added there with every piece set to IGNORE. Reads raise a window
 * of pieces to top priority, and the download command raises a whole file to normal priority.
 * Settings, download flags and progress live in a JSON index that is checked against the data and
 * meta folders at load and rewritten after changes. A background loop runs every minute: it
 * records download progress, drops idle streams and deletes the oldest cache-only folders beyond
 * the storage budget.
 */
package app.movio.tv;

import android.content.Context;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device BitTorrent engine: a loopback HTTP server that streams one file out of a torrent,
 * fetching pieces on demand.
 * <ul>
 * <li>Layout: {@code /t/<btih-hex>/<file-index>} streams the file, with {@code Range} support for
 * seeking. {@code /subs/<btih-hex>/<file-index>} lists the torrent's own subtitle files (matched by
 * folder or name to the video, labelled by the language names in their file names).
 * {@code /status/<btih-hex>} reports peers and download rate.</li>
 * <li>One TorrentHandle per btih feeds both the HTTP byte stream and the download manager: only the
 * wanted pieces are fetched (everything else IGNORE), and the {@code download} command opens up a
 * whole file. Removing a download deletes its files.</li>
 * <li>Storage budget + idle reclamation (cleanup loop): {@code settings} command sets upload limiting
 * and a cache cap; non-download torrents are evicted oldest first when the budget is exceeded. Download
 * flags and progress persist in {@code index.json} so they survive restarts.</li>
 * </ul>
 */
final class TorrentServer {

    /**
     * Process-wide singleton, created lazily by get under the class lock.
     */
    private static TorrentServer instance;

    /**
     * Keeps only the application context, so no Activity is held, and calls listen on every call;
     * listen returns at once once a socket is bound, so a failed bind is retried on the next get.
     */
    static synchronized TorrentServer get(Context context) {
        if (instance == null) instance = new TorrentServer(context.getApplicationContext());
        instance.listen();
        return instance;
    }

    // Public trackers added to every magnet link to help peer discovery.
    private static final String[] TRACKERS = {
            "udp://tracker.opentrackr.org:1337/announce",
            "udp://open.demonii.com:1337/announce",
            "udp://open.stealth.si:80/announce",
            "udp://tracker.torrent.eu.org:451/announce",
            "udp://exodus.desync.com:6969/announce",
            "udp://tracker.openbittorrent.com:6969/announce",
            "udp://explodie.org:6969/announce",
            "udp://tracker.dler.org:6969/announce",
            "https://tracker.tamersunion.org:443/announce",
            "udp://tracker.qu.ax:6969/announce",
            "udp://tracker.theoks.net:6969/announce",
            "udp://tracker.tiny-vps.com:6969/announce",
            "udp://opentracker.io:6969/announce",
            "udp://tracker.srv00.com:6969/announce",
            "udp://tracker.filemail.com:6969/announce",
            "udp://tracker.gmi.gd:6969/announce",
            "udp://retracker01-msk-virt.corbina.net:80/announce",
            "udp://open.free-tracker.ga:6969/announce",
            "udp://tracker.cyberia.is:6969/announce",
            "udp://tracker.moeking.me:6969/announce",
            "udp://9.rarbg.com:2810/announce",
            "https://tracker.zhuqiy.com:443/announce",
            "http://tracker.opentrackr.org:1337/announce",
            "udp://p4p.arenabg.com:1337/announce",
    };

    /**
     * Matched against bare file names; pickFile also filters these through SAMPLE.
     */
    private static final Pattern VIDEO = Pattern.compile("(?i).*\\.(mkv|mp4|m4v|avi|mov|webm|ts|m2ts|wmv|flv|mpg|mpeg)$");
    /**
     * Only .srt and .vtt files count as subtitles for subtitlesFor.
     */
    private static final Pattern SUBS = Pattern.compile("(?i).*\\.(srt|vtt)$");
    // A "S01E05"-style season+episode request tag.
    private static final Pattern SE = Pattern.compile("(?i)^S(\\d+)E(\\d+)$");

    /** One torrent being served: its handle, metainfo, piece priorities and reader bookkeeping. */
    static final class Stream {
        /**
         * Handle found in the session after the torrent is added; used for piece priorities,
         * deadlines, piece checks and status.
         */
        TorrentHandle th;
        TorrentInfo ti;
        /**
         * Volatile because serve updates it while polling for pieces without holding the monitor;
         * busy and cleanup compare it with the clock.
         */
        volatile long lastUse = System.currentTimeMillis();
        /**
         * Number of serve calls in progress, changed only under the instance monitor; cleanup
         * never drops a stream while this is above zero.
         */
        int readers;
        /**
         * One entry per piece of ti; the whole array is pushed to the handle each time it changes.
         */
        Priority[] prio;          // per-piece priorities, IGNORE until a file's pieces are wanted
        /**
         * Lowercase hex hash, the same key used in streams, the index and the folder names.
         */
        String hash;
        int downloadFile = -1;    // the file being downloaded whole (set by downloadWhole)
    }

    /**
     * Live streams keyed by lowercase hex hash; every access goes through the instance monitor.
     */
    private final Map<String, Stream> streams = new HashMap<>();
    private SessionManager sm;                     // lazy: created on first use
    private ServerSocket server;
    /**
     * The root holds index.json, data/<hash> payload folders and meta/<hash>.torrent metadata
     * files.
     */
    private final File root;
    private final File data;
    private final File meta;
    private final File indexFile;
    private JSONObject index = new JSONObject();   // {"settings": {...}, "items": {"<btih>": {...}}}
    /**
     * One lock object per hash, created under the monitor and kept afterwards. Two requests for
     * the same new torrent wait on it rather than adding the torrent twice.
     */
    private final Map<String, Object> locks = new HashMap<>();

    private TorrentServer(Context context) {
        root = new File(context.getFilesDir(), "torrents");
        data = new File(root, "data");
        meta = new File(root, "meta");
        indexFile = new File(root, "index.json");
        // Stream/download files live in FILES_DIR/torrents/data; anything left in the old cache
        // location is wiped.
        deleteAll(new File(context.getCacheDir(), "torrents"));
        // Runs before any socket or session exists, so orphan folders are removed before a stream
        // can create new ones.
        loadIndex();
    }

    /**
     * Empty when no socket is bound; subtitle URLs built from it are then bare paths.
     */
    String base() { return server == null ? "" : "http://127.0.0.1:" + server.getLocalPort(); }

    /** True while a stream has live readers, was used within the last 60 s, or is still downloading. */
    synchronized boolean busy() {
        // Example: a stream last read 30 s ago keeps this true even with zero readers, as does any
        // flagged, unfinished download.
        long now = System.currentTimeMillis();
        for (Stream stream : streams.values()) {
            if (stream.readers > 0 || now - stream.lastUse < 60_000L || downloading(stream.hash)) return true;
        }
        return false;
    }

    private synchronized void listen() {
        // Binding happens once; later calls only return.
        if (server != null) return;
        try {
            // Port 0 lets the OS choose a free port, with a backlog of 50, bound to loopback only
            // so other devices can't connect.
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                try {
                    // Each connection gets its own thread, so a request blocked waiting for pieces
                    // doesn't stall other requests; the loop ends when accept throws.
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> handle(socket), "movio-torrent-http").start();
                    }
                } catch (Exception ignored) {
                }
            }, "movio-torrent-accept");
            accept.setDaemon(true);
            accept.start();
            // Started together with the first successful bind, so there is one cleanup thread per
            // bound socket.
            Thread cleanup = new Thread(this::cleanupLoop, "movio-torrent-cleanup");
            cleanup.setDaemon(true);
            cleanup.start();
        } catch (Exception e) {
            // Reset so the next get tries to bind again.
            server = null;
        }
    }

    /**
     * Creates and starts the session on first call; every torrent operation reaches the session
     * through here.
     */
    private synchronized SessionManager session() {
        if (sm == null) {
            sm = new SessionManager();
            sm.start();
            // applyUpload returns early while sm is null, so it must follow the assignment. The
            // threads started by resumeDownloads call back into here, and they block on the
            // monitor until this call returns the already-set session.
            applyUpload();
            resumeDownloads();
        }
        return sm;
    }

    // --- Index persistence (settings + download flags; reconciled against the data dirs on boot) ---

    private synchronized void loadIndex() {
        try {
            // Reads the whole file into a buffer sized by its length. A missing file has length 0,
            // which gives an empty string, so the JSON parse throws and a fresh empty index is
            // used.
            byte[] bytes = new byte[(int) indexFile.length()];
            try (FileInputStream in = new FileInputStream(indexFile)) {
                int off = 0;
                while (off < bytes.length) {
                    int n = in.read(bytes, off, bytes.length - off);
                    if (n < 0) break;
                    off += n;
                }
            }
            index = new JSONObject(new String(bytes, "UTF-8"));
        } catch (Exception e) {
            index = new JSONObject();
        }
        try {
            // Defaults: upload "normal" and keepGB 0, meaning no cache budget.
            if (!index.has("settings")) index.put("settings", new JSONObject().put("upload", "normal").put("keepGB", 0));
            if (!index.has("items")) index.put("items", new JSONObject());
        } catch (Exception ignored) {
        }
        // Orphan guards: every data dir belongs to a tracked torrent (or the cache budget); anything
        // else got left behind by a deleted torrent.
        File[] dirs = data.listFiles();
        // A data folder is removed when its hash isn't tracked, or when it isn't a download and
        // keepGB is 0. With no budget, cache-only folders don't survive a restart; the index
        // removals are written on the next saveIndex.
        if (dirs != null) for (File dir : dirs) {
            JSONObject item = items().optJSONObject(dir.getName());
            if (item == null || (!item.optBoolean("download") && keepGB() <= 0)) forget(dir.getName());
        }
        File[] torrents = meta.listFiles();
        if (torrents != null) for (File file : torrents) {
            // Removes metadata files whose hash is no longer in items, including entries just
            // forgotten above.
            if (!items().has(file.getName().replace(".torrent", ""))) file.delete();
        }
    }

    private JSONObject items() { return index.optJSONObject("items"); }
    private JSONObject settings() { return index.optJSONObject("settings"); }
    /**
     * A missing settings object or key gives 0, which means no cache budget.
     */
    private double keepGB() { return settings() != null ? settings().optDouble("keepGB", 0) : 0; }
    /** Whether the torrent is flagged as a download that hasn't FINISHED yet. */
    private boolean downloading(String hash) {
        // An unknown hash gives null, so the answer is false.
        JSONObject info = items().optJSONObject(hash);
        return info != null && info.optBoolean("download") && !info.optBoolean("done");
    }

    /**
     * Rewrites index.json in place with the whole index; write failures are swallowed and the
     * in-memory index stays current.
     */
    private synchronized void saveIndex() {
        try {
            root.mkdirs();
            try (FileOutputStream out = new FileOutputStream(indexFile)) {
                out.write(index.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates an empty entry on demand, so callers can always chain puts onto the result.
     */
    private synchronized JSONObject item(String hash) {
        JSONObject entry = items().optJSONObject(hash);
        if (entry == null) try { entry = new JSONObject(); items().put(hash, entry); } catch (Exception ignored) {}
        return entry;
    }

    /**
     * Deletes the data folder, the metadata file and the index entry, but not the session torrent
     * or the streams entry. The remove command and cleanup take those out first, and callers save
     * the index themselves.
     */
    private synchronized void forget(String hash) {
        deleteAll(new File(data, hash));
        new File(meta, hash + ".torrent").delete();
        items().remove(hash);
    }

    /**
     * Does nothing before the session exists; session() calls this again right after creating it.
     */
    private void applyUpload() {
        if (sm == null) return;
        String mode = settings().optString("upload", "normal");
        // Example: "limited" gives 200 × 1024 = 204800 bytes per second; any unrecognised mode
        // falls through to 0 like "normal".
        int rate = "limited".equals(mode) ? 200 * 1024 : "off".equals(mode) ? 1 : 0;  // 0 = unlimited, 1 ≈ off
        try {
            // A fresh pack carries only the upload limit, so other session settings are left as
            // they are.
            SettingsPack pack = new SettingsPack();
            pack.uploadRateLimit(rate);
            sm.applySettings(pack);
        } catch (Exception ignored) {
        }
    }

    // --- Subcommands (download manager + settings) ---------------------------------------------

    String command(String cmd, JSONObject args) {
        try {
            switch (cmd) {
                case "downloads":
                    return downloads().toString();
                case "download":
                    // The metadata wait can take up to 90 s — run it off the caller's thread.
                    new Thread(() -> startDownload(args), "movio-torrent-download").start();
                    // The reply only confirms the thread started; startDownload drops its own
                    // failures, and progress then shows through downloads.
                    return "{\"ok\":true}";
                case "remove": {
                    String hash = args.optString("hash", "").toLowerCase(Locale.US);
                    // The hash is checked as 40 lowercase hex digits before any file path is built
                    // from it.
                    if (!hash.matches("[0-9a-f]{40}")) return "{\"error\":\"bad hash\"}";
                    synchronized (this) {
                        Stream stream = streams.remove(hash);
                        // DELETE_FILES has the session remove the payload; forget then clears the
                        // folder, metadata and entry even when no stream was loaded.
                        if (stream != null && sm != null) try { sm.remove(stream.th, SessionHandle.DELETE_FILES); } catch (Exception ignored) {}
                        forget(hash);
                        saveIndex();
                    }
                    return "{\"ok\":true}";
                }
                case "settings": {
                    synchronized (this) {
                        if (args.has("upload")) settings().put("upload", args.optString("upload", "normal"));
                        // Negative values are clamped to 0, which disables the cache budget.
                        if (args.has("keepGB")) settings().put("keepGB", Math.max(0, args.optDouble("keepGB", 0)));
                        saveIndex();
                    }
                    applyUpload();
                    // "used" counts every byte under the data folder, downloads included.
                    return new JSONObject().put("ok", true).put("settings", settings()).put("used", size(data)).toString();
                }
                default:
                    return "{\"error\":\"unknown command\"}";
            }
        } catch (Exception e) {
            return "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    /**
     * Lists only items flagged as downloads. Progress comes from the index unless a loaded stream
     * has a chosen file, in which case it is recomputed from fileProgress. Example: 350 MB done of
     * a 700 MB file gives 0.5.
     */
    private synchronized JSONArray downloads() throws Exception {
        JSONArray out = new JSONArray();
        Iterator<String> keys = items().keys();
        while (keys.hasNext()) {
            String hash = keys.next();
            JSONObject item = items().getJSONObject(hash);
            if (!item.optBoolean("download")) continue;
            Stream stream = streams.get(hash);
            // A finished item reports 1 without asking the session.
            double progress = item.optBoolean("done") ? 1 : item.optDouble("progress", 0);
            int peers = 0, down = 0;
            if (stream != null && stream.downloadFile >= 0) try {
                long[] fileProgress = stream.th.fileProgress();
                long size = stream.ti.files().fileSize(stream.downloadFile);
                // A zero-size file reports 0 instead of dividing by zero.
                progress = size > 0 ? (double) fileProgress[stream.downloadFile] / size : 0;
                TorrentStatus st = stream.th.status();
                peers = st.numPeers();
                down = st.downloadRate();
            } catch (Exception ignored) {}
            out.put(new JSONObject().put("hash", hash).put("name", item.optString("name")).put("file", item.optInt("file", -1))
                    .put("progress", progress).put("done", progress >= 1).put("size", item.optLong("size", 0))
                    .put("down", down).put("peers", peers).put("meta", item.opt("meta")));
        }
        return out;
    }

    /**
     * Flags and saves the item first, so the download is resumed after a restart even if the
     * metadata wait fails. It then loads the stream, picks the file, opens its pieces, and records
     * name, file index and size.
     */
    private void startDownload(JSONObject args) {
        try {
            String hash = args.optString("hash", "").toLowerCase(Locale.US);
            if (!hash.matches("[0-9a-f]{40}")) return;
            synchronized (this) {
                JSONObject item = item(hash);
                item.put("download", true).put("lastUse", System.currentTimeMillis());
                if (args.has("meta")) item.put("meta", args.opt("meta"));
                saveIndex();
            }
            List<String> trackers = new ArrayList<>();
            JSONArray arr = args.optJSONArray("trackers");
            // Caller-supplied trackers; streamFor merges them with the built-in list.
            if (arr != null) for (int i = 0; i < arr.length(); i++) trackers.add(arr.optString(i));
            Stream stream = streamFor(hash, trackers);
            // When resumed, only hash and idx are passed, so pickFile returns the stored index as
            // long as it is in range.
            int fileIndex = pickFile(stream.ti.files(), args.optInt("idx", -1), args.optString("fn", ""), args.optString("se", ""));
            downloadWhole(stream, fileIndex);
            synchronized (this) {
                item(hash).put("name", stream.ti.name()).put("file", fileIndex).put("size", stream.ti.files().fileSize(fileIndex));
                saveIndex();
            }
        } catch (Exception ignored) {
        }
    }

    /** Flip a file out of cache-only mode: its ignored pieces get normal priority. */
    private synchronized void downloadWhole(Stream stream, int index) {
        // Example: with 1048576-byte pieces and a file at offset 3,000,000 of size 5,000,000,
        // first is 2 and last is 7,999,999 / 1048576 = 7, so pieces 2 to 7 open.
        stream.downloadFile = index;
        FileStorage files = stream.ti.files();
        int pieceLength = stream.ti.pieceLength();
        int first = (int) (files.fileOffset(index) / pieceLength);
        int last = (int) ((files.fileOffset(index) + files.fileSize(index) - 1) / pieceLength);
        // Only IGNORE pieces are raised, so pieces a reader already set to SEVEN keep their higher
        // priority.
        for (int i = first; i <= last; i++) if (stream.prio[i] == Priority.IGNORE) stream.prio[i] = Priority.FOUR;
        stream.th.prioritizePieces(stream.prio);
    }

    /**
     * Called once, when the session is created; it starts one thread for each unfinished download.
     */
    private void resumeDownloads() {
        Iterator<String> keys = items().keys();
        while (keys.hasNext()) {
            String hash = keys.next();
            JSONObject item = items().optJSONObject(hash);
            if (item == null || !item.optBoolean("download") || item.optBoolean("done")) continue;
            JSONObject args = new JSONObject();
            // The file index is -1 when the download never got past metadata, so pickFile chooses
            // again.
            try { args.put("hash", hash).put("idx", item.optInt("file", -1)); } catch (Exception ignored) {}
            new Thread(() -> startDownload(args), "movio-torrent-resume").start();
        }
    }

    // --- Stream lifecycle ----------------------------------------------------------------------

    private Stream streamFor(String hash, List<String> extraTrackers) throws Exception {
        Object lock;
        synchronized (this) {
            Stream existing = streams.get(hash);
            if (existing != null) { existing.lastUse = System.currentTimeMillis(); return existing; }
            lock = locks.get(hash);
            if (lock == null) locks.put(hash, lock = new Object());
        }
        synchronized (lock) {
            synchronized (this) {
                // Another thread holding the same lock may have registered the stream while this
                // one waited.
                Stream raced = streams.get(hash);
                if (raced != null) return raced;
            }
            SessionManager session = session();
            TorrentInfo info;
            File torrentFile = new File(meta, hash + ".torrent");
            if (torrentFile.isFile()) {
                info = new TorrentInfo(torrentFile);
            } else {
                // LinkedHashSet keeps the caller's trackers first and drops exact duplicates of
                // the built-in ones.
                Set<String> trackers = new LinkedHashSet<>(extraTrackers);
                trackers.addAll(Arrays.asList(TRACKERS));
                StringBuilder magnet = new StringBuilder("magnet:?xt=urn:btih:").append(hash);
                for (String tracker : trackers) magnet.append("&tr=").append(URLEncoder.encode(tracker, "UTF-8"));
                File fetchDir = new File(data, hash);
                fetchDir.mkdirs();
                // Returns the bencoded metadata, or null when none arrives within 90 s.
                byte[] bytes = session.fetchMagnet(magnet.toString(), 90, fetchDir);
                if (bytes == null) throw new Exception("No one is sharing this torrent right now (no peers after 90 s).");
                info = TorrentInfo.bdecode(bytes);
                meta.mkdirs();
                // Cached so later starts skip the magnet fetch; a failed write is ignored because
                // the metadata is already in memory.
                try (FileOutputStream out = new FileOutputStream(torrentFile)) { out.write(bytes); } catch (Exception ignored) {}
            }
            // Feed the info back through the priority-controlled download path: everything IGNORE for
            // now, the streamed/downloaded file opens up later.
            Priority[] priorities = new Priority[info.numFiles()];
            // All file priorities start at IGNORE, so nothing downloads until pieces are raised.
            Arrays.fill(priorities, Priority.IGNORE);
            File dataDir = new File(data, hash);
            dataDir.mkdirs();
            session.download(info, dataDir, null, priorities, null, new torrent_flags_t());
            TorrentHandle handle = null;
            // Asks the session for the handle up to 100 times, sleeping 100 ms after each miss,
            // about 10 s at most.
            for (int i = 0; i < 100 && (handle == null || !handle.isValid()); i++) {
                handle = session.find(info.infoHashV1());
                if (handle == null) Thread.sleep(100);
            }
            // Only a null handle fails here.
            if (handle == null) throw new Exception("The torrent didn't start.");
            Stream stream = new Stream();
            stream.hash = hash;
            stream.th = handle;
            stream.ti = info;
            stream.prio = new Priority[info.numPieces()];
            Arrays.fill(stream.prio, Priority.IGNORE);
            // Pushed right away so piece-level priorities replace the file-level ones for all
            // later work.
            handle.prioritizePieces(stream.prio);
            synchronized (this) {
                streams.put(hash, stream);
                // Every streamed torrent gets an index entry, not only downloads; loadIndex and
                // the cleanup budget pass rely on it.
                item(hash).put("name", info.name()).put("lastUse", System.currentTimeMillis());
                saveIndex();
            }
            return stream;
        }
    }

    /**
     * True when a torrent-listed file is the episode being asked for: an S01E05, 1x05 or
     * "Season 1 ... Episode 5" token in the path, or a season folder holding a file named with the
     * episode number.
     */
    static boolean looksLikeEpisode(String path, int season, int episode) {
        // Example for season 1, episode 5: "S01E05" matches the first pattern, "1x05" the second,
        // "Season 1 Episode 5" the third, and "Show/S01/Ep 05.mkv" only the folder-plus-name check
        // at the end.
        String haystack = path.replace('\\', '/');
        // Leading zeros are allowed, and the digit lookahead stops episode 5 from matching 50.
        String e = "0*" + episode + "(?!\\d)";
        String s = "0*" + season + "(?!\\d)";
        if (Pattern.compile("(^|[^a-z0-9])s" + s + "[ ._-]*e" + e, Pattern.CASE_INSENSITIVE).matcher(haystack).find()) return true;
        // This form takes the season exactly as written, with optional leading zeros on the
        // episode only.
        if (Pattern.compile("(^|[^0-9])" + season + "x0*" + episode + "(?!\\d)", Pattern.CASE_INSENSITIVE).matcher(haystack).find()) return true;
        if (Pattern.compile("season[ ._-]*" + s + ".*?(episode|ep|e)[ ._-]*" + e, Pattern.CASE_INSENSITIVE).matcher(haystack).find()) return true;
        int slash = haystack.lastIndexOf('/');
        String name = haystack.substring(slash + 1);
        String parent = slash >= 0 ? haystack.substring(0, slash + 1) : "";
        // The season must appear in the folder part, and the episode token in the file name.
        return Pattern.compile("(^|[^a-z0-9])(season[ ._-]*|s)" + s + "([^a-z0-9]|$)", Pattern.CASE_INSENSITIVE).matcher(parent).find()
                && Pattern.compile("(^|[^a-z0-9])(episode|ep|e)[ ._-]*" + e, Pattern.CASE_INSENSITIVE).matcher(name).find();
    }

    /**
     * The file serving a request. A file name picks that exact file; otherwise the hinted index is
     * used unless a season+episode tag shows it's the wrong file. Failing that, the largest non-sample
     * video matching the episode, else the hinted index, else the largest non-sample video, else the
     * largest file.
     */
    static int pickFile(FileStorage files, int wanted, String fileName, String se) {
        // Example: wanted 2 with se "S01E05", where file 2 is "S01E04.mkv". The hint is rejected,
        // and the largest non-sample video that matches S01E05 is chosen instead. An exact fn
        // match, ignoring case, beats all of this.
        int count = files.numFiles();
        if (fileName != null && !fileName.isEmpty()) {
            for (int i = 0; i < count; i++) if (files.fileName(i).equalsIgnoreCase(fileName)) return i;
        }
        Matcher seMatch = SE.matcher(se == null ? "" : se);
        boolean hasSE = seMatch.matches();
        // Season and episode stay 0 without a tag; they are used only when hasSE is true.
        int season = hasSE ? Integer.parseInt(seMatch.group(1)) : 0, episode = hasSE ? Integer.parseInt(seMatch.group(2)) : 0;
        // The hinted index wins unless a season+episode tag says it's a different episode.
        if (wanted >= 0 && wanted < count && (!hasSE || looksLikeEpisode(files.filePath(wanted), season, episode))) return wanted;
        int bestVideo = -1, bestAny = -1, bestHit = -1;
        for (int i = 0; i < count; i++) {
            // Sample clips are left out of the video and episode candidates but still count for
            // the largest file.
            boolean video = VIDEO.matcher(files.fileName(i)).matches() && !SAMPLE.matcher(files.fileName(i)).find();
            if (bestAny < 0 || files.fileSize(i) > files.fileSize(bestAny)) bestAny = i;
            if (video && (bestVideo < 0 || files.fileSize(i) > files.fileSize(bestVideo))) bestVideo = i;
            if (hasSE && video && looksLikeEpisode(files.filePath(i), season, episode)
                    && (bestHit < 0 || files.fileSize(i) > files.fileSize(bestHit))) bestHit = i;
        }
        if (bestHit >= 0) return bestHit;
        // No episode match: fall back to the hinted index, then the largest video, then the largest file.
        if (wanted >= 0 && wanted < count) return wanted;
        return bestVideo >= 0 ? bestVideo : bestAny;
    }

    // "sample" as a separate word in a file name marks a preview clip, not the real video.
    private static final Pattern SAMPLE = Pattern.compile("(?i)(^|[^a-z])sample([^a-z]|$)");

    /** Torrent-bundled subtitle tracks for a file: sub files in the video's folder (or below it) or
     *  named after the video, else all subs for small packs; one entry per file, labelled by language. */
    private static JSONArray subtitlesFor(String base, String hash, FileStorage files, int video) throws Exception {
        // Example: for "Show/Ep1.mkv", videoDir is "show" and videoBase is "ep1". A sub at
        // "Show/Subs/English.srt" is chosen because its folder starts with "show".
        String videoPath = files.filePath(video).replace('\\', '/').toLowerCase(Locale.US);
        String videoBase = files.fileName(video).toLowerCase(Locale.US).replaceAll("\\.[^.]+$", "");
        String videoDir = videoPath.contains("/") ? videoPath.substring(0, videoPath.lastIndexOf('/')) : "";
        List<Integer> chosen = new ArrayList<>(), allSubs = new ArrayList<>();
        for (int i = 0; i < files.numFiles(); i++) {
            if (!SUBS.matcher(files.fileName(i)).matches()) continue;
            allSubs.add(i);
            String subPath = files.filePath(i).replace('\\', '/').toLowerCase(Locale.US);
            String subDir = subPath.contains("/") ? subPath.substring(0, subPath.lastIndexOf('/')) : "";
            if (subDir.equals(videoDir) || subDir.startsWith(videoDir)
                    || files.fileName(i).toLowerCase(Locale.US).startsWith(videoBase)) chosen.add(i);
        }
        // When nothing matched, all subs are used if there are at most 12, otherwise none.
        if (chosen.isEmpty()) chosen = allSubs.size() <= 12 ? allSubs : new ArrayList<>();
        JSONArray out = new JSONArray();
        // At most 30 entries. Each URL points at the /t/ route, so a subtitle is served like any
        // other file of the torrent.
        for (int index : chosen.subList(0, Math.min(30, chosen.size()))) {
            out.put(new JSONObject().put("url", base + "/t/" + hash + "/" + index)
                    .put("label", subLabel(files.fileName(index), videoBase)));
        }
        return out;
    }

    /**
     * Maps a lowercase token to the English language name used as the label.
     */
    private static final Map<String, String> LANG = new HashMap<>();
    static {
        // Language codes and names that appear as tokens in subtitle file names, mapped to the
        // English language name shown as the label.
        String en = "English", de = "German", fr = "French", es = "Spanish", it = "Italian", el = "Greek",
                pt = "Portuguese", ru = "Russian", pl = "Polish", tr = "Turkish", ro = "Romanian", ar = "Arabic", sv = "Swedish", nl = "Dutch";
        String[][] codes = {
                {en, "en"}, {en, "eng"}, {en, "english"},
                {de, "de"}, {de, "ger"}, {de, "deu"}, {de, "german"},
                {fr, "fr"}, {fr, "fre"}, {fr, "fra"}, {fr, "french"},
                {es, "es"}, {es, "spa"}, {es, "spanish"},
                {it, "it"}, {it, "ita"}, {it, "italian"},
                {el, "el"}, {el, "gre"}, {el, "ell"}, {el, "greek"},
                {pt, "pt"}, {pt, "por"}, {pt, "portuguese"},
                {nl, "nl"}, {nl, "dut"}, {nl, "dutch"},
                {ru, "ru"}, {ru, "rus"}, {ru, "russian"},
                {pl, "pl"}, {pl, "pol"}, {pl, "polish"},
                {tr, "tr"}, {tr, "tur"}, {tr, "turkish"},
                {ro, "ro"}, {ro, "rum"}, {ro, "ron"}, {ro, "romanian"},
                {ar, "ar"}, {ar, "ara"}, {ar, "arabic"},
                {sv, "sv"}, {sv, "swe"}, {sv, "swedish"},
        };
        // Each token appears once in the table, so no entry overwrites another.
        for (String[] pair : codes) LANG.put(pair[1], pair[0]);
    }

    // The language name plus a forced/SDH hint; a name with no recognizable token keeps its own name.
    static String subLabel(String fileName, String videoBase) {
        // Example: "Movie.eng.forced.srt" with videoBase "movie" leaves ".eng.forced". Its tokens
        // give English, so the label is "English (forced) · in the torrent".
        String lower = fileName.toLowerCase(Locale.US);
        // Taking the video's name out of the stem keeps words from the title out of the language
        // lookup.
        String stem = lower.replaceAll("\\.[^.]+$", "").replace(videoBase, "");
        String language = null;
        for (String token : stem.split("[^a-z]+")) {
            if (LANG.containsKey(token)) { language = LANG.get(token); break; }
        }
        // "forced" is checked first, so a name with both hints is labelled forced.
        String hint = lower.contains("forced") ? " (forced)" : lower.matches(".*(sdh|hearing).*") ? " (SDH)" : "";
        return (language != null ? language + hint : fileName) + " · in the torrent";
    }

    /** Demand-mark a window of pieces and deadline a few so a seek is served fast. */
    private static final long WINDOW = 48L * 1024 * 1024;     // ~48 MB readahead

    /**
     * Raises pieces fromPiece through fromPiece+ahead, capped at the file's last piece, to SEVEN,
     * and pushes them only when something changed. It then sets deadlines of 0, 250 … 1250 ms on
     * up to six missing pieces starting at the read point. Pieces are never lowered again after
     * the reader moves on.
     */
    private synchronized void want(Stream stream, int fromPiece, int endPiece) {
        int pieceLength = stream.ti.pieceLength();
        int ahead = (int) Math.max(8, WINDOW / pieceLength);
        boolean changed = false;
        for (int i = fromPiece; i <= Math.min(endPiece, fromPiece + ahead); i++) {
            if (stream.prio[i] != Priority.SEVEN) { stream.prio[i] = Priority.SEVEN; changed = true; }
        }
        if (changed) stream.th.prioritizePieces(stream.prio);
        for (int i = 0; i < 6 && fromPiece + i <= endPiece; i++) {
            if (!stream.th.havePiece(fromPiece + i)) stream.th.setPieceDeadline(fromPiece + i, i * 250);
        }
    }

    // --- HTTP --------------------------------------------------------------------------------

    private void handle(Socket socket) {
        // Each connection serves one request and is then closed, matching the Connection: close
        // header in every reply.
        try (Socket s = socket) {
            // A 30 s read timeout stops a silent client from holding the thread.
            s.setSoTimeout(30_000);
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            Matcher request = requestLine == null ? null : REQ.matcher(requestLine);
            // A malformed request line, or any method other than GET or HEAD, closes the socket
            // with no reply.
            if (request == null || !request.matches()) return;
            boolean head = "HEAD".equals(request.group(1));
            String range = null;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // Only the Range header is kept; other headers are read and discarded.
                if (line.toLowerCase(Locale.US).startsWith("range:")) range = line.substring(6).trim();
            }
            String path = request.group(2);
            String query = "";
            int question = path.indexOf('?');
            if (question >= 0) { query = path.substring(question + 1); path = path.substring(0, question); }
            // "/t/<hash>/3" splits into "", "t", the hash and "3", so parts[1] is the route and
            // parts[3] the file index.
            String[] parts = path.split("/");
            OutputStream out = s.getOutputStream();
            if (parts.length >= 3 && "status".equals(parts[1]) && parts[2].matches("(?i)[0-9a-f]{40}")) {
                // Status needs no loaded stream and never starts a fetch.
                json(out, status(parts[2].toLowerCase(Locale.US)).toString());
                return;
            }
            boolean subsReq = parts.length >= 3 && "subs".equals(parts[1]);
            if (parts.length < 3 || (!"t".equals(parts[1]) && !subsReq) || !parts[2].matches("(?i)[0-9a-f]{40}")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            List<String> trackers = new ArrayList<>();
            String se = "";
            String fileName = "";
            for (String param : query.split("&")) {
                if (param.startsWith("tr=")) {
                    String tracker = URLDecoder.decode(param.substring(3), "UTF-8");
                    // Only udp, http, https, ws and wss tracker URLs are accepted from the query.
                    if (tracker.matches("(?i)(udp|https?|wss?)://.*")) trackers.add(tracker);
                } else if (param.startsWith("se=")) se = URLDecoder.decode(param.substring(3), "UTF-8");
                else if (param.startsWith("fn=")) fileName = URLDecoder.decode(param.substring(3), "UTF-8");
            }
            int wantedFile = -1;
            // A missing or non-numeric index leaves -1, so pickFile chooses the file.
            try { if (parts.length > 3) wantedFile = Integer.parseInt(parts[3]); } catch (Exception ignored) {}
            String hash = parts[2].toLowerCase(Locale.US);

            if (subsReq) {
                Stream known;
                synchronized (this) { known = streams.get(hash); }
                // Answers "null" while the torrent isn't loaded, so a subtitle query never starts
                // a fetch.
                json(out, known == null ? "null"
                        : subtitlesFor(base(), hash, known.ti.files(), pickFile(known.ti.files(), wantedFile, fileName, se)).toString());
                return;
            }

            Stream stream;
            try {
                // May block up to 90 s on a magnet fetch; any failure is answered with 502 and the
                // exception text.
                stream = streamFor(hash, trackers);
            } catch (Exception e) {
                byte[] message = String.valueOf(e.getMessage()).getBytes("UTF-8");
                out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/plain\r\nContent-Length: " + message.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                out.write(message);
                return;
            }
            serve(stream, pickFile(stream.ti.files(), wantedFile, fileName, se), range, head, out, s);
        } catch (Exception ignored) {
        }
    }

    private static void json(OutputStream out, String body) throws Exception {
        // Content-Length is the UTF-8 byte count, not the character count.
        byte[] bytes = body.getBytes("UTF-8");
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(bytes);
    }

    /**
     * The path must start with a slash and contain no spaces; only HTTP/1.0 and 1.1 are accepted.
     */
    private static final Pattern REQ = Pattern.compile("^(GET|HEAD) (/[^ ]*) HTTP/1\\.[01]$");

    /**
     * Drops CR and stops at LF. Returns null for a line over 8 KiB, or at end of stream with
     * nothing read, and that null ends the header loop.
     */
    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') return line.toString();
            if (c != '\r') line.append((char) c);
            if (line.length() > 8 * 1024) return null;
        }
        return line.length() == 0 ? null : line.toString();
    }

    /**
     * Only a single byte range is parsed; find takes the first one in the header.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /**
     * Example for a 1000-byte file: "bytes=100-" serves 100–999, "bytes=-200" serves 800–999,
     * "bytes=0-5000" is clamped to 999, and "bytes=1000-" gets 416. No Range header gives a 200
     * with the whole file.
     */
    private void serve(Stream stream, int index, String rangeHeader, boolean head, OutputStream out, Socket socket) throws Exception {
        FileStorage files = stream.ti.files();
        long size = files.fileSize(index);
        long first = 0, last = size - 1;
        Matcher match = rangeHeader == null ? null : RANGE.matcher(rangeHeader);
        boolean partial = match != null && match.find();
        if (partial) {
            if (!match.group(1).isEmpty()) first = Long.parseLong(match.group(1));
            if (match.group(1).isEmpty() && !match.group(2).isEmpty()) first = Math.max(0, size - Long.parseLong(match.group(2)));
            else if (!match.group(2).isEmpty()) last = Math.min(Long.parseLong(match.group(2)), last);
        }
        // A zero-size file has last = -1, so it always gets 416.
        if (first >= size || first > last) {
            out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + size + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
            return;
        }
        String lower = files.fileName(index).toLowerCase(Locale.US);
        String type = lower.endsWith(".mp4") || lower.endsWith(".m4v") ? "video/mp4"
                : lower.endsWith(".webm") ? "video/webm"
                : lower.endsWith(".mkv") ? "video/x-matroska"
                : lower.endsWith(".srt") ? "text/plain; charset=utf-8"
                : lower.endsWith(".vtt") ? "text/vtt; charset=utf-8" : "application/octet-stream";
        out.write(((partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                + "Content-Type: " + type + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (last - first + 1)
                + (partial ? "\r\nContent-Range: bytes " + first + "-" + last + "/" + size : "")
                + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        // HEAD gets the headers only and never touches the torrent's pieces.
        if (head) return;

        long offset = files.fileOffset(index);
        long pieceLength = stream.ti.pieceLength();
        // The file's last piece bounds every readahead window.
        int endPiece = (int) ((offset + size - 1) / pieceLength);
        // The file is read from the torrent's own folder under the data directory.
        File file = new File(files.filePath(index, new File(data, stream.hash).getAbsolutePath()));
        RandomAccessFile raf = null;
        // Raised before reading and lowered in finally, so cleanup can't drop the stream mid-read.
        synchronized (this) { stream.readers++; }
        try {
            byte[] buffer = new byte[256 * 1024];
            long pos = first;
            while (pos <= last) {
                // Example: at offset 3,000,000 with 1048576-byte pieces, pos 0 is in piece 2.
                // pieceEnd is then 3145728 − 3000000 − 1 = 145727, so the first chunk is 145,728
                // bytes.
                int piece = (int) ((offset + pos) / pieceLength);
                want(stream, piece, endPiece);
                long waited = 0;
                while (!stream.th.havePiece(piece)) {
                    // Gives up once the socket is closed or after 180 s without the piece; the
                    // client then receives fewer bytes than Content-Length.
                    if (socket.isClosed() || waited > 180_000) return;
                    Thread.sleep(100);
                    waited += 100;
                    // Refreshed while waiting so cleanup's idle check doesn't fire during a slow
                    // fetch.
                    stream.lastUse = System.currentTimeMillis();
                }
                long pieceEnd = Math.min(last, (piece + 1L) * pieceLength - offset - 1);
                // Opened only after the first piece is present, since the payload file may not
                // exist before then.
                if (raf == null) raf = new RandomAccessFile(file, "r");
                raf.seek(pos);
                while (pos <= pieceEnd) {
                    int want = (int) Math.min(buffer.length, pieceEnd - pos + 1);
                    int read = raf.read(buffer, 0, want);
                    // An empty read of a piece the session reports as present is retried after 50
                    // ms rather than ending the response.
                    if (read <= 0) { Thread.sleep(50); continue; }
                    out.write(buffer, 0, read);
                    pos += read;
                }
                stream.lastUse = System.currentTimeMillis();
            }
            out.flush();
        } finally {
            if (raf != null) try { raf.close(); } catch (Exception ignored) {}
            // Refreshed so the 10-minute idle timer starts when the read ends.
            synchronized (this) { stream.readers--; stream.lastUse = System.currentTimeMillis(); }
        }
    }

    /** Live peer count and download rate for a torrent. */
    synchronized JSONObject status(String hash) {
        JSONObject out = new JSONObject();
        try {
            Stream stream = streams.get(hash);
            // "ready" is false until a request has loaded the stream.
            if (stream == null) { out.put("peers", 0).put("down", 0).put("ready", false); return out; }
            TorrentStatus st = stream.th.status();
            out.put("peers", st.numPeers()).put("down", st.downloadRate()).put("ready", true);
        } catch (Exception ignored) {}
        return out;
    }

    // --- Reclamation: idle streams off, download progress recorded, budget enforced ------------

    private void cleanupLoop() {
        while (true) {
            // The first pass runs a minute after start; an interrupt ends the loop.
            try { Thread.sleep(60_000); } catch (InterruptedException e) { return; }
            try { cleanup(); } catch (Exception ignored) {}
        }
    }

    /**
     * Three steps in order: update progress for unfinished downloads, drop streams idle for 10
     * minutes, then delete cache-only folders beyond the budget.
     */
    private synchronized void cleanup() throws Exception {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Stream>> entries = streams.entrySet().iterator();
        while (entries.hasNext()) {
            Stream stream = entries.next().getValue();
            JSONObject item = items().optJSONObject(stream.hash);
            // Unfinished downloads skip idle eviction entirely; finished ones fall through and are
            // kept by the download flag.
            if (stream.downloadFile >= 0 && item != null && !item.optBoolean("done")) {
                try {
                    long[] progress = stream.th.fileProgress();
                    long size = stream.ti.files().fileSize(stream.downloadFile);
                    item.put("progress", size > 0 ? (double) progress[stream.downloadFile] / size : 0);
                    // Marked done when the file's bytes reach its size; downloads() then reports
                    // it from the index.
                    if (progress[stream.downloadFile] >= size) item.put("done", true);
                } catch (Exception ignored) {}
                continue;
            }
            if (stream.readers > 0 || now - stream.lastUse < 600_000) continue;
            // Idle streams leave the session; their files stay for downloads or when a cache budget
            // is set, otherwise they're deleted.
            boolean keep = item != null && item.optBoolean("download") || keepGB() > 0;
            // sm is non-null whenever streams has entries, because streamFor calls session()
            // before adding one.
            try { if (keep) sm.remove(stream.th); else sm.remove(stream.th, SessionHandle.DELETE_FILES); } catch (Exception ignored) {}
            entries.remove();
            // A kept item's lastUse gets the removal time, which orders it in the budget pass.
            if (!keep) forget(stream.hash); else if (item != null) item.put("lastUse", now);
        }
        // Budget enforcement over cache-only dirs, oldest first.
        double budget = keepGB() * 1_000_000_000L;
        List<String[]> cache = new ArrayList<>();
        Iterator<String> keys = items().keys();
        while (keys.hasNext()) {
            String hash = keys.next();
            JSONObject item = items().optJSONObject(hash);
            // Only non-download items whose stream isn't loaded are candidates, so nothing in use
            // is deleted.
            if (item != null && !item.optBoolean("download") && !streams.containsKey(hash)) {
                cache.add(new String[]{hash, String.valueOf(item.optLong("lastUse", 0)), String.valueOf(size(new File(data, hash)))});
            }
        }
        // Oldest lastUse first; a missing lastUse counts as 0 and sorts oldest.
        Collections.sort(cache, (a, b) -> Long.compare(Long.parseLong(a[1]), Long.parseLong(b[1])));
        long used = 0;
        for (String[] entry : cache) used += Long.parseLong(entry[2]);
        // Example: budget 1 GB with entries of 0.6, 0.5 and 0.3 GB, oldest first, makes used 1.4
        // GB. The first is forgotten, leaving 0.8 GB, and the loop stops.
        for (String[] entry : cache) {
            if (used <= budget) break;
            forget(entry[0]);
            used -= Long.parseLong(entry[2]);
        }
        // Saved on every pass, persisting progress, done flags and removals.
        saveIndex();
    }

    /**
     * Total bytes under a path, counted recursively; a missing path gives 0 because listFiles
     * returns null.
     */
    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /**
     * Children are deleted before their parent, since File.delete doesn't remove a non-empty
     * folder.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }
}
