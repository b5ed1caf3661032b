// Stand-in for the BitTorrent engine library's FileStorage: the files of a torrent, laid end to end.
package com.frostwire.jlibtorrent;

import java.io.File;
import java.util.List;

public class FileStorage {
    private final String name;
    private final boolean multiFile;
    private final List<String> paths;   // each file's path inside the torrent, '/'-separated
    private final long[] sizes;
    private final long[] offsets;

    FileStorage(String name, boolean multiFile, List<String> paths, long[] sizes) {
        this.name = name;
        this.multiFile = multiFile;
        this.paths = paths;
        this.sizes = sizes;
        offsets = new long[sizes.length];
        for (int i = 1; i < sizes.length; i++) offsets[i] = offsets[i - 1] + sizes[i - 1];
    }

    public int numFiles() { return sizes.length; }

    public long fileSize(int index) { return sizes[index]; }

    public long fileOffset(int index) { return offsets[index]; }

    long totalSize() { return numFiles() == 0 ? 0 : offsets[numFiles() - 1] + sizes[numFiles() - 1]; }

    public String fileName(int index) {
        String path = paths.get(index);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The path inside the save folder: the torrent's name, then the file's path for multi-file torrents. */
    public String filePath(int index) {
        return multiFile ? name + File.separator + paths.get(index).replace('/', File.separatorChar) : name;
    }

    public String filePath(int index, String saveDir) { return saveDir + File.separator + filePath(index); }
}
