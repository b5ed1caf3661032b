// Stand-in for the BitTorrent engine library's SessionManager. The real one is a native engine talking to
// peers on the internet; this one sees a single local swarm: the folder named by the system property
// swarm.dir (default stubs/swarm), holding .torrent files and their content as a seeding client keeps it.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.torrent_flags_t;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionManager {
    private static final Pattern BTIH = Pattern.compile("(?i)xt=urn:btih:([0-9a-f]{40})");

    private final Map<String, TorrentHandle> torrents = new HashMap<>();
    private SettingsPack settings = new SettingsPack();

    /** Nothing to bring up: the swarm is a local folder. */
    public void start() {
    }

    public void applySettings(SettingsPack pack) { settings = pack; }

    public SettingsPack settings() { return settings; }

    /** The metainfo of the swarm's torrent named by the magnet's btih, or null when no seed holds it. */
    public byte[] fetchMagnet(String uri, int timeout, File saveDir) throws Exception {
        Matcher btih = BTIH.matcher(uri);
        File seed = btih.find() ? seedTorrent(btih.group(1).toLowerCase(Locale.US)) : null;
        return seed == null ? null : Files.readAllBytes(seed.toPath());
    }

    public synchronized void download(TorrentInfo info, File saveDir, File resumeFile, Priority[] filePriorities,
                                      List<?> peers, torrent_flags_t flags) {
        String hash = info.infoHashV1().toHex();
        TorrentHandle existing = torrents.get(hash);
        if (existing != null && existing.isValid()) return;
        File seed = seedTorrent(hash);
        torrents.put(hash, new TorrentHandle(info, saveDir, seed == null ? null : seed.getParentFile(), filePriorities));
    }

    public synchronized TorrentHandle find(Sha1Hash hash) { return torrents.get(hash.toHex()); }

    public void remove(TorrentHandle handle) { remove(handle, 0); }

    public synchronized void remove(TorrentHandle handle, int flags) {
        torrents.values().remove(handle);
        handle.stop((flags & SessionHandle.DELETE_FILES) != 0);
    }

    private static File seedTorrent(String hash) {
        File[] files = new File(System.getProperty("swarm.dir", "stubs/swarm")).listFiles();
        if (files != null) for (File file : files) {
            try {
                if (file.getName().endsWith(".torrent") && new TorrentInfo(file).infoHashV1().toHex().equals(hash)) return file;
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
