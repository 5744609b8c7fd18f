/*
 * Drives ResponseHandler.fetchData directly against the served cores.json and checks what ends up
 * in AppConfig. A full valid body is saved as given, a partial or out-of-range body is completed
 * with the values in the expected map, and a 404, a truncated body or a null context changes
 * nothing.
 */
package androidx.constraintlayout.widget;

import static com.obvidor.ServedConfig.prefs;
import static com.obvidor.ServedConfig.store;
import static com.obvidor.ServedConfig.values;
import static com.obvidor.stubs.MacScreenStart.awaitFetches;
import static com.obvidor.stubs.MacScreenStart.threads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvidor.ServedConfig;

import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest {

    @Rule public final ServedConfig config = new ServedConfig();

    /**
     * Snapshots the live threads first so awaitFetches joins only the worker this fetch starts,
     * then runs what that worker posted to the main looper.
     */
    private static void fetch(Context ctx) throws Exception {
        Set<Thread> before = threads();
        ResponseHandler.fetchData(ctx);
        awaitFetches(before);
    }

    @Test
    public void savesServedValues() throws Exception {
        config.serve("{\"START_COLOR_XML\":\"#3366CC\",\"END_COLOR_XML\":\"#1A237E\",\"BORDER_COLOR_NORMAL\":\"#90A4AE\","
                + "\"BORDER_COLOR_FOCUS\":\"#FFEB3B\",\"BORDER_WIDTH_DP\":2,\"CORNER_RADIUS_DP\":12}");

        fetch(RuntimeEnvironment.getApplication());

        // Width and radius come back as Integer, so the map comparison holds only if the fetch
        // stores them with putInt.
        assertEquals(values("#3366CC", "#1A237E", "#90A4AE", "#FFEB3B", 2, 12), prefs().getAll());
    }

    @Test
    public void missingInvalidAndNegativeValuesGetDefaults() throws Exception {
        // The start colour has no leading '#', the focus colour has three hex digits, the width is
        // zero and the radius negative. The expected map keeps 0 for the width but replaces -4.
        config.serve("{\"START_COLOR_XML\":\"336699\",\"BORDER_COLOR_FOCUS\":\"#FFF\",\"BORDER_WIDTH_DP\":0,\"CORNER_RADIUS_DP\":-4}");

        fetch(RuntimeEnvironment.getApplication());

        assertEquals(values("#FF7F00", "#FF0000", "#808080", "#FFFFFF", 0, 20), prefs().getAll());
    }

    @Test
    public void failuresLeaveStoredValues() throws Exception {
        store("#112233", "#445566", "#778899", "#AABBCC", 3, 5);
        Map<String, ?> stored = prefs().getAll();

        fetch(RuntimeEnvironment.getApplication());
        assertEquals("404", stored, prefs().getAll());

        config.serve("{\"START_COLOR_XML\":\"#010203\"");
        fetch(RuntimeEnvironment.getApplication());
        assertEquals("malformed", stored, prefs().getAll());

        config.serve("{\"START_COLOR_XML\":\"#010203\"}");
        // A valid body is served here, so only the null context explains why the preferences stay
        // equal. The abort is logged under API_ERROR, which ShadowLog collects.
        fetch(null);
        assertEquals("null context", stored, prefs().getAll());
        assertTrue(ShadowLog.getLogsForTag("API_ERROR").stream()
                .anyMatch(l -> l.msg.equals("Contexto passado é nulo. Abortando requisição.")));
    }
}
