package app.movio.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the app's LAUNCHER activity under Robolectric, prints the
 * server's base URL, then reads lines "<command> <json args>" from standard input and prints what
 * TorrentServer.command answers, until input ends. Not run by the test command (no *Test name).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        TorrentServer server = launch();
        System.out.println(server.base());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int space = line.indexOf(' ');
            String args = space < 0 ? "{}" : line.substring(space + 1);
            System.out.println(server.command(space < 0 ? line : line.substring(0, space), new JSONObject(args)));
        }
    }

    /** Starts the activity that the manifest's LAUNCHER intent names; it brings the server up. */
    @SuppressWarnings("unchecked")
    static TorrentServer launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildActivity(activity, intent).setup();
        return TorrentServer.get(app);
    }
}
