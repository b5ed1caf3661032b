// Stand-in for the BitTorrent engine library's SessionHandle: only the flag that asks
// SessionManager.remove to delete a torrent's files.
package com.frostwire.jlibtorrent;

public class SessionHandle {
    public static final int DELETE_FILES = 1;
}
