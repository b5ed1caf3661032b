// Stand-in for the BitTorrent engine library's Priority (the library isn't served at the version the
// app needs): the priorities TorrentServer names, declared in the order of their numbers (0, 4, 7).
package com.frostwire.jlibtorrent;

public enum Priority {
    IGNORE, FOUR, SEVEN
}
