// Stand-in for the BitTorrent engine library's Sha1Hash: a 20-byte hash, compared by its hex form.
package com.frostwire.jlibtorrent;

public class Sha1Hash {
    private final String hex;

    public Sha1Hash(String hex) { this.hex = hex.toLowerCase(java.util.Locale.US); }

    public String toHex() { return hex; }
}
