package app.movio.tv;

import android.app.Activity;
import android.os.Bundle;

/** The app's start: brings the loopback torrent server up. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TorrentServer.get(this);
    }
}
