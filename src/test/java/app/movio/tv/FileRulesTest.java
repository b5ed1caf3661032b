/*
 * Checks the static rules that TorrentServer uses to choose a file and to label subtitles, without
 * starting any server. Each case builds a torrent's file list from made-up paths and sizes and
 * compares the chosen index or label with the expected one. The message on each assertion names
 * the rule it covers.
 */
package app.movio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.TorrentInfo;

import org.junit.Test;

/** The rules behind the file choice and the subtitle list: pickFile, looksLikeEpisode, subLabel. */
public class FileRulesTest {

    /**
     * Builds a multi-file torrent with zero-filled content through Swarm and decodes it, so that
     * only the paths and sizes matter to pickFile.
     */
    private static FileStorage files(String[] paths, int[] sizes) throws Exception {
        byte[][] contents = new byte[paths.length][];
        for (int i = 0; i < paths.length; i++) contents[i] = new byte[sizes[i]];
        return TorrentInfo.bdecode(Swarm.torrent(Swarm.info("Show", paths, contents))).files();
    }

    @Test
    public void pickFileOrder() throws Exception {
        // Sizes are set so size alone would choose wrongly: the sample (2500) is larger than E02's
        // mkv (2000), and extras.nfo (5000) is the largest file but not a video.
        FileStorage season = files(
                new String[]{"Show.S01E01.mkv", "Show.S01E02.mkv", "Show.S01E02.sample.mkv", "Show.S01E02.720p.mp4", "extras.nfo"},
                new int[]{3000, 2000, 2500, 1500, 5000});
        // The name is matched regardless of case ("MKV" against ".mkv"), and it overrides both the
        // index 0 and the episode tag.
        assertEquals("an exact name wins over index and episode", 1, TorrentServer.pickFile(season, 0, "show.s01e02.MKV", "S01E01"));
        assertEquals("the index, with no episode tag", 0, TorrentServer.pickFile(season, 0, "", ""));
        assertEquals("the index, when it is the episode", 0, TorrentServer.pickFile(season, 0, "", "S01E01"));
        // Index 0 is E01, so the search moves to E02's files: 1 (2000), 2 (sample, skipped) and 3
        // (1500), which gives 1.
        assertEquals("the largest non-sample video of the episode", 1, TorrentServer.pickFile(season, 0, "", "S01E02"));
        // No file is S02E09, so the index is kept even though it points at a non-video.
        assertEquals("the index, when no file is the episode", 4, TorrentServer.pickFile(season, 4, "", "S02E09"));
        // A name that matches no file and an index of -1 fall back to the largest video: 3000
        // beats 2000 and 1500, and the 5000-byte .nfo is passed over.
        assertEquals("the largest non-sample video", 0, TorrentServer.pickFile(season, -1, "nope.mkv", ""));
        FileStorage noVideo = files(new String[]{"a.txt", "b.nfo", "c.srt"}, new int[]{10, 30, 20});
        // With no video at all, the largest file of any kind wins: b.nfo at 30 bytes.
        assertEquals("the largest file", 1, TorrentServer.pickFile(noVideo, -1, "", ""));
    }

    @Test
    public void episodeTokens() {
        // Three tag styles are accepted for season 1, episode 5: S01E05, 1x05 and spelled-out
        // words.
        assertTrue(TorrentServer.looksLikeEpisode("Show/Show.S01E05.mkv", 1, 5));
        assertTrue(TorrentServer.looksLikeEpisode("Show/show.1x05.mkv", 1, 5));
        assertTrue(TorrentServer.looksLikeEpisode("Show/Season 1 - Episode 5.mkv", 1, 5));
        // Backslash separators are accepted, and the season may come from a folder while the
        // episode comes from the file name.
        assertTrue("season folder, episode in the name", TorrentServer.looksLikeEpisode("Show\\S1\\Ep 5.mkv", 1, 5));
        // Episode numbers must match in full, so 50 and 15 do not count as 5, and 11x05 does not
        // count as season 1.
        assertFalse(TorrentServer.looksLikeEpisode("Show/Show.S01E50.mkv", 1, 5));
        assertFalse(TorrentServer.looksLikeEpisode("Show/Show.S01E15.mkv", 1, 5));
        assertFalse(TorrentServer.looksLikeEpisode("Show/Show.S02E05.mkv", 1, 5));
        assertFalse(TorrentServer.looksLikeEpisode("Show/show.11x05.mkv", 1, 5));
        assertFalse("episode in the folder, season nowhere", TorrentServer.looksLikeEpisode("Show/Ep 5/video.mkv", 1, 5));
    }

    @Test
    public void subtitleLabels() {
        // Language codes of two or three letters and the sdh/forced tags are read from tokens
        // split on '.' or '_', whatever their case.
        assertEquals("English · in the torrent", TorrentServer.subLabel("movie.en.srt", "movie"));
        assertEquals("forced before SDH", "English (forced) · in the torrent", TorrentServer.subLabel("Movie.ENG.SDH.forced.srt", "movie"));
        assertEquals("German (SDH) · in the torrent", TorrentServer.subLabel("movie_ger_sdh.vtt", "movie"));
        assertEquals("no language token", "movie.enhanced.srt · in the torrent", TorrentServer.subLabel("movie.enhanced.srt", "movie"));
        // Tokens that are part of the title ("italian.job") are not read as a language, so the
        // label falls back to the whole file name.
        assertEquals("a title word is not the language", "Italian.Job.srt · in the torrent", TorrentServer.subLabel("Italian.Job.srt", "italian.job"));
    }
}
