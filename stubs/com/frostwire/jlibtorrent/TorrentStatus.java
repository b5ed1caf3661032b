// Stand-in for the BitTorrent engine library's TorrentStatus: a snapshot of a torrent's peers and rate.
package com.frostwire.jlibtorrent;

public class TorrentStatus {
    private final int numPeers;
    private final int downloadRate;

    TorrentStatus(int numPeers, int downloadRate) {
        this.numPeers = numPeers;
        this.downloadRate = downloadRate;
    }

    public int numPeers() { return numPeers; }

    public int downloadRate() { return downloadRate; }
}
