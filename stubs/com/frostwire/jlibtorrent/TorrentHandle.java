// Stand-in for the BitTorrent engine library's TorrentHandle. A worker thread copies missing pieces from
// the swarm folder's seed into the save folder, checking each piece's SHA-1 against the metainfo: never
// an IGNORE piece, pieces with a deadline first (earliest first), then by priority, then in order.
package com.frostwire.jlibtorrent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class TorrentHandle {
    private final TorrentInfo info;
    private final File saveDir;
    private final File seedDir;           // null when no seed in the swarm holds the torrent
    private final Priority[] priorities;
    private final long[] deadlines;       // Long.MAX_VALUE: no deadline
    private final boolean[] have;
    private final Deque<long[]> copied = new ArrayDeque<>();   // {time, bytes} of recent pieces
    private boolean valid = true;

    TorrentHandle(TorrentInfo info, File saveDir, File seedDir, Priority[] filePriorities) {
        this.info = info;
        this.saveDir = saveDir;
        this.seedDir = seedDir;
        int count = info.numPieces();
        priorities = new Priority[count];
        deadlines = new long[count];
        have = new boolean[count];
        Arrays.fill(priorities, Priority.IGNORE);
        Arrays.fill(deadlines, Long.MAX_VALUE);
        FileStorage files = info.files();
        for (int file = 0; file < files.numFiles(); file++) {
            if (files.fileSize(file) == 0) continue;
            int first = (int) (files.fileOffset(file) / info.pieceLength());
            int last = (int) ((files.fileOffset(file) + files.fileSize(file) - 1) / info.pieceLength());
            for (int piece = first; piece <= last; piece++) {
                if (filePriorities[file].compareTo(priorities[piece]) > 0) priorities[piece] = filePriorities[file];
            }
        }
        // Kept data counts: a piece already in the save folder with the right hash is complete.
        for (int piece = 0; piece < count; piece++) {
            byte[] data = pieceIo(saveDir, piece, null);
            have[piece] = data != null && info.pieceMatches(piece, data);
        }
        Thread worker = new Thread(this::work, "swarm-stand-in-" + info.infoHashV1().toHex());
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized boolean isValid() { return valid; }

    public synchronized void prioritizePieces(Priority[] pieces) {
        System.arraycopy(pieces, 0, priorities, 0, priorities.length);
        notifyAll();
    }

    public synchronized void setPieceDeadline(int piece, int deadlineMs) {
        deadlines[piece] = System.currentTimeMillis() + deadlineMs;
        notifyAll();
    }

    public synchronized boolean havePiece(int piece) { return have[piece]; }

    /** For each file, its bytes that lie in complete pieces. */
    public synchronized long[] fileProgress() {
        FileStorage files = info.files();
        long[] progress = new long[files.numFiles()];
        for (int file = 0; file < progress.length; file++) {
            long start = files.fileOffset(file), end = start + files.fileSize(file);
            for (int piece = 0; piece < have.length; piece++) {
                long pieceStart = (long) piece * info.pieceLength(), pieceEnd = pieceStart + info.pieceSize(piece);
                if (have[piece]) progress[file] += Math.max(0, Math.min(end, pieceEnd) - Math.max(start, pieceStart));
            }
        }
        return progress;
    }

    public synchronized TorrentStatus status() {
        long now = System.currentTimeMillis();
        while (!copied.isEmpty() && copied.peekFirst()[0] < now - 1000) copied.removeFirst();
        long bytes = 0;
        for (long[] entry : copied) bytes += entry[1];
        // peers is 1 whenever a seed folder holds the torrent and 0 otherwise, unlike the library,
        // which reports how many peers are actually connected.
        return new TorrentStatus(seedDir != null ? 1 : 0, (int) bytes);
    }

    synchronized void stop(boolean deleteFiles) {
        valid = false;
        notifyAll();
        if (deleteFiles) deleteAll(new File(saveDir, info.name()));
    }

    private void work() {
        try {
            while (true) {
                int piece = -1;
                synchronized (this) {
                    while (valid && (piece = next()) < 0) wait(1000);
                    if (!valid) return;
                }
                byte[] data = pieceIo(seedDir, piece, null);
                synchronized (this) {
                    if (!valid) return;
                    if (data == null || !info.pieceMatches(piece, data)) { wait(1000); continue; }
                    pieceIo(saveDir, piece, data);
                    have[piece] = true;
                    deadlines[piece] = Long.MAX_VALUE;
                    copied.addLast(new long[]{System.currentTimeMillis(), data.length});
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    /** The wanted piece to copy next, or -1. */
    private int next() {
        if (seedDir == null) return -1;
        int best = -1;
        for (int piece = 0; piece < have.length; piece++) {
            if (have[piece] || priorities[piece] == Priority.IGNORE) continue;
            if (best < 0 || deadlines[piece] < deadlines[best]
                    || deadlines[piece] == deadlines[best] && priorities[piece].compareTo(priorities[best]) > 0) best = piece;
        }
        return best;
    }

    /** Reads a piece from the files under root (null when they don't hold it), or writes data there. */
    private byte[] pieceIo(File root, int piece, byte[] data) {
        FileStorage files = info.files();
        long start = (long) piece * info.pieceLength();
        byte[] buffer = data != null ? data : new byte[info.pieceSize(piece)];
        try {
            for (int file = 0; file < files.numFiles(); file++) {
                long from = Math.max(start, files.fileOffset(file));
                long to = Math.min(start + buffer.length, files.fileOffset(file) + files.fileSize(file));
                if (from >= to) continue;
                File path = new File(files.filePath(file, root.getPath()));
                if (data == null && path.length() < to - files.fileOffset(file)) return null;
                if (data != null) path.getParentFile().mkdirs();
                try (RandomAccessFile raf = new RandomAccessFile(path, data != null ? "rw" : "r")) {
                    raf.seek(from - files.fileOffset(file));
                    if (data != null) raf.write(buffer, (int) (from - start), (int) (to - from));
                    else raf.readFully(buffer, (int) (from - start), (int) (to - from));
                }
            }
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }
}
