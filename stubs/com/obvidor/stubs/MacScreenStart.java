/*
 * The app's start under Robolectric (mvn -q test -Pstart): serves stubs/cores.json, or the file
 * named by the system property cores.file, through the config server stand-in, launches
 * com.obvidor.MainActivity, waits for both colour fetches and prints what the MAC screen holds.
 * It clicks nothing and asserts nothing.
 */
package com.obvidor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obvidor.MainActivity;
import com.obvidor.R;

import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacScreenStart {

    @Test
    public void start() throws Exception {
        try (ConfigServer server = new ConfigServer(Paths.get(System.getProperty("cores.file", "stubs/cores.json")))) {
            Set<Thread> before = threads();
            Activity act = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
            awaitFetches(before);

            System.out.println("txt_mac: " + ((TextView) act.findViewById(R.id.txt_mac)).getText());
            int[] ids = {R.id.btn_copy_mac, R.id.btn_spacer, R.id.btn_reload};
            for (int id : ids) {
                boolean shown = act.findViewById(id).getVisibility() == View.VISIBLE;
                System.out.println(act.getResources().getResourceEntryName(id) + ": " + (shown ? "visible" : "gone"));
            }
            System.out.println("AppConfig: " + new TreeMap<>(act.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).getAll()));
        }
    }

    /** The threads alive now; hand them to awaitFetches after starting a fetch. */
    public static Set<Thread> threads() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Runs the main looper, joins the plain threads started since before (the fetch workers), then
     * runs what they posted back to the main looper.
     */
    public static void awaitFetches(Set<Thread> before) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : threads()) {
            if (!before.contains(t) && !t.isDaemon() && !(t instanceof HandlerThread)) t.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
