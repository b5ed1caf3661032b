// Stand-in for the BitTorrent engine library's TorrentInfo: the metainfo of a .torrent file, decoded
// with the served bencode library.
package com.frostwire.jlibtorrent;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Decodes a torrent's info dictionary into its name, piece length, piece hashes and file list, and
 * takes the info-hash as the SHA-1 of that dictionary once it has been bencoded again.
 */
public class TorrentInfo {
    private static final Bencode BENCODE = new Bencode(StandardCharsets.UTF_8, true);

    private final String name;
    private final int pieceLength;
    private final byte[] pieces;        // 20-byte SHA-1 of each piece, end to end
    private final FileStorage files;
    private final Sha1Hash infoHash;

    public TorrentInfo(File file) throws IOException { this(Files.readAllBytes(file.toPath())); }

    private TorrentInfo(byte[] bytes) {
        Map<String, Object> info = dict(BENCODE.decode(bytes, Type.DICTIONARY).get("info"));
        name = text(info.get("name"));
        pieceLength = ((Number) info.get("piece length")).intValue();
        pieces = bytes(info.get("pieces"));
        List<String> paths = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        Object list = info.get("files");
        if (list == null) {
            paths.add(name);
            sizes.add(((Number) info.get("length")).longValue());
        } else for (Object entry : (List<?>) list) {
            Map<String, Object> file = dict(entry);
            StringBuilder path = new StringBuilder();
            for (Object part : (List<?>) file.get("path")) path.append(path.length() > 0 ? "/" : "").append(text(part));
            paths.add(path.toString());
            sizes.add(((Number) file.get("length")).longValue());
        }
        long[] sizeArray = new long[sizes.size()];
        for (int i = 0; i < sizeArray.length; i++) sizeArray[i] = sizes.get(i);
        files = new FileStorage(name, list != null, paths, sizeArray);
        // This hashes the decoded info dictionary after encoding it again. Libtorrent instead
        // hashes the info section's bytes exactly as they appear in the file.
        infoHash = new Sha1Hash(hex(sha1(BENCODE.encode(info))));
    }

    public static TorrentInfo bdecode(byte[] bytes) { return new TorrentInfo(bytes); }

    public String name() { return name; }

    public int pieceLength() { return pieceLength; }

    public int numPieces() { return pieces.length / 20; }

    public int numFiles() { return files.numFiles(); }

    public FileStorage files() { return files; }

    public Sha1Hash infoHashV1() { return infoHash; }

    int pieceSize(int piece) { return (int) Math.min(pieceLength, files.totalSize() - (long) piece * pieceLength); }

    boolean pieceMatches(int piece, byte[] data) {
        byte[] hash = sha1(data);
        for (int i = 0; i < 20; i++) if (hash[i] != pieces[piece * 20 + i]) return false;
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> dict(Object value) { return (Map<String, Object>) value; }

    private static byte[] bytes(Object value) {
        ByteBuffer buffer = ((ByteBuffer) value).duplicate();
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    private static String text(Object value) { return new String(bytes(value), StandardCharsets.UTF_8); }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
