// Stand-in for the BitTorrent engine library's SettingsPack: the upload rate limit in bytes per second
// (0 = unlimited).
package com.frostwire.jlibtorrent;

public class SettingsPack {
    private int uploadRateLimit;

    public SettingsPack uploadRateLimit(int value) { uploadRateLimit = value; return this; }

    public int uploadRateLimit() { return uploadRateLimit; }
}
