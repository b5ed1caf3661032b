package app.movio.tv;

import com.dampcake.bencode.Bencode;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/** A test swarm folder for the engine stand-in: small multi-file torrents and their content, as a seed keeps them. */
final class Swarm {
    /**
     * 16 KiB, so a piece is 16384 bytes; tests size their files in multiples of it to place file
     * boundaries on or across pieces.
     */
    static final int PIECE = 16 * 1024;

    final File dir;

    Swarm(File dir) {
        this.dir = dir;
        System.setProperty("swarm.dir", dir.getPath());
    }

    /** Writes the torrent "name" whose file paths[i] holds sizes[i] bytes, and its content; returns its info hash. */
    String seed(String name, String[] paths, int[] sizes) throws Exception {
        byte[][] contents = new byte[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            contents[i] = new byte[sizes[i]];
            // Seeding Random with the torrent name and file index makes the bytes the same on
            // every run and different from one file to the next, so serving the wrong file or
            // range shows up as a mismatch.
            new Random(name.hashCode() * 31L + i).nextBytes(contents[i]);
            File file = new File(dir, name + "/" + paths[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), contents[i]);
        }
        byte[] torrent = torrent(info(name, paths, contents));
        Files.write(new File(dir, name + ".torrent").toPath(), torrent);
        // The hash is computed from the encoded bytes, so it is the same one the engine later
        // derives from the .torrent file.
        return TorrentInfo.bdecode(torrent).infoHashV1().toHex();
    }

    byte[] content(String name, String path) throws Exception { return Files.readAllBytes(new File(dir, name + "/" + path).toPath()); }

    /**
     * TreeMap keeps dictionary keys sorted, as bencoding requires, so the encoded info and its
     * hash come out the same every time.
     */
    static byte[] torrent(Map<String, Object> info) {
        Map<String, Object> torrent = new TreeMap<>();
        torrent.put("info", info);
        return new Bencode().encode(torrent);
    }

    static Map<String, Object> info(String name, String[] paths, byte[][] contents) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<Object> files = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            all.write(contents[i]);
            Map<String, Object> file = new TreeMap<>();
            file.put("length", contents[i].length);
            // Each path is stored as its list of folder components, as the multi-file format
            // requires.
            file.put("path", Arrays.asList(paths[i].split("/")));
            files.add(file);
        }
        byte[] bytes = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // Pieces run over all files joined end to end, so one piece can span files, and the last
        // piece is short: 32768 + 300 + 5000 = 38068 bytes gives pieces 0 and 1 in full and a
        // 5300-byte piece 2.
        for (int at = 0; at < bytes.length; at += PIECE) {
            pieces.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + PIECE))));
        }
        Map<String, Object> info = new TreeMap<>();
        info.put("name", name);
        info.put("piece length", PIECE);
        // The joined 20-byte digests are wrapped in a ByteBuffer so that they are encoded as a raw
        // byte string.
        info.put("pieces", ByteBuffer.wrap(pieces.toByteArray()));
        info.put("files", files);
        return info;
    }
}
