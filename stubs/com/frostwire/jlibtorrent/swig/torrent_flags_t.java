// Stand-in for the BitTorrent engine library's torrent_flags_t: the add-torrent flags (none are read).
package com.frostwire.jlibtorrent.swig;

public class torrent_flags_t {
}
