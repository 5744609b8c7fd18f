/*
 * Test rule: runs the config server stand-in on a temporary file, which is missing (404) until a
 * test serves a body; with the AppConfig and launch steps the tests share.
 */
package com.obvidor;

import static com.obvidor.stubs.MacScreenStart.awaitFetches;
import static com.obvidor.stubs.MacScreenStart.threads;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvidor.stubs.ConfigServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * JUnit rule that gives each test its own cores.json path and server. It also holds static helpers
 * the test classes share for launching and for reading, building and seeding AppConfig.
 */
public class ServedConfig extends ExternalResource {

    private Path file;
    private ConfigServer server;

    @Override
    protected void before() throws Throwable {
        // Creating and then deleting the temp file gives a fresh path that does not exist, so
        // every request gets a 404 until serve writes the file.
        file = Files.createTempFile("cores", ".json");
        Files.delete(file);
        server = new ConfigServer(file);
    }

    @Override
    protected void after() {
        // Stopping the server frees its port. The URL routing stays installed for the JVM, and the
        // next rule's server updates the port property.
        server.close();
        file.toFile().delete();
    }

    public void serve(String body) throws Exception {
        // Overwrites any earlier body. The server reads the file again on each request, so the
        // next fetch sees the new body.
        Files.writeString(file, body);
    }

    /** The launched app, with both fetches done. */
    public static MainActivity launch() throws Exception {
        Set<Thread> before = threads();
        // setup() runs the lifecycle from create through visible, which starts both fetches.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitFetches(before);
        return act;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    }

    /** The six AppConfig values, as prefs().getAll() gives them. */
    public static Map<String, Object> values(String start, String end, String normal, String focus, int width, int radius) {
        // Width and radius go in as Integer, matching the putInt entries that getAll returns, so
        // Map.equals works.
        Map<String, Object> m = new HashMap<>();
        m.put("START_COLOR_XML", start);
        m.put("END_COLOR_XML", end);
        m.put("BORDER_COLOR_NORMAL", normal);
        m.put("BORDER_COLOR_FOCUS", focus);
        m.put("BORDER_WIDTH_DP", width);
        m.put("CORNER_RADIUS_DP", radius);
        return m;
    }

    public static void store(String start, String end, String normal, String focus, int width, int radius) {
        // commit writes synchronously, so the values are in place before a launch reads them.
        prefs().edit().putString("START_COLOR_XML", start).putString("END_COLOR_XML", end)
                .putString("BORDER_COLOR_NORMAL", normal).putString("BORDER_COLOR_FOCUS", focus)
                .putInt("BORDER_WIDTH_DP", width).putInt("CORNER_RADIUS_DP", radius).commit();
    }
}
