/*
 * Checks how MacUiHelper themes the MAC screen's buttons from AppConfig. Stored values become each
 * state drawable's gradient, corner radius and stroke, and bad values fall back. Its own fetch
 * saves only valid served values and rethemes, while a failed fetch leaves the preferences alone.
 * A drawable is read by putting the background into a state and inspecting the current layer.
 */
package com.obvidor.veeepeeen.ui.login;

import static com.obvidor.ServedConfig.launch;
import static com.obvidor.ServedConfig.prefs;
import static com.obvidor.ServedConfig.store;
import static com.obvidor.ServedConfig.values;
import static com.obvidor.stubs.MacScreenStart.awaitFetches;
import static com.obvidor.stubs.MacScreenStart.threads;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.obvidor.R;
import com.obvidor.ServedConfig;

import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MacUiHelperTest {

    @Rule public final ServedConfig config = new ServedConfig();

    /** The MAC screen's layout alone, so only MacUiHelper's own fetch runs. */
    private static Activity showScreen() throws Exception {
        Set<Thread> before = threads();
        // A bare Activity with the layout set by hand skips MainActivity.onCreate, so
        // ResponseHandler's fetch and the MAC lookup do not run.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
        c.get().setContentView(R.layout.activity_main);
        Activity act = c.start().resume().visible().get();
        awaitFetches(before);
        return act;
    }

    private static GradientDrawable look(View button, int... state) {
        StateListDrawable bg = (StateListDrawable) button.getBackground();
        // An empty state array selects the normal layer. Focused and pressed select the layer
        // drawn with the focus border.
        bg.setState(state);
        return (GradientDrawable) bg.getCurrent();
    }

    /** GradientDrawable keeps its stroke in its constant state and has no getter for it. */
    private static int strokeWidth(GradientDrawable d) {
        // Reads private framework fields by name, so these helpers depend on the Android version
        // Robolectric runs.
        return ReflectionHelpers.getField(d.getConstantState(), "mStrokeWidth");
    }

    private static int strokeColor(GradientDrawable d) {
        return ReflectionHelpers.<ColorStateList>getField(d.getConstantState(), "mStrokeColors").getDefaultColor();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void storedValuesThemeTheButtons() throws Exception {
        store("#112233", "#445566", "#778899", "#AABBCC", 3, 5);

        View reload = launch().findViewById(R.id.btn_reload);

        GradientDrawable normal = look(reload);
        // Six-digit colours get full alpha, so #112233 becomes 0xFF112233.
        assertArrayEquals(new int[]{0xFF112233, 0xFF445566}, normal.getColors());
        assertEquals(10f, normal.getCornerRadius(), 0f);
        assertEquals(6, strokeWidth(normal));
        assertEquals(0xFF778899, strokeColor(normal));
        assertEquals(0xFFAABBCC, strokeColor(look(reload, android.R.attr.state_focused)));
        assertEquals(0xFFAABBCC, strokeColor(look(reload, android.R.attr.state_pressed)));
    }

    @Test
    public void unparseableColourAndNegativeSizeFallBack() throws Exception {
        store("#GGGGGG", "#445566", "#778899", "#AABBCC", -2, 5);

        GradientDrawable normal = look(launch().findViewById(R.id.btn_copy_mac));

        // The unparseable start colour falls back to opaque black while the valid end colour is
        // kept, and the negative width leaves no stroke.
        assertArrayEquals(new int[]{0xFF000000, 0xFF445566}, normal.getColors());
        assertEquals(0, strokeWidth(normal));
    }

    @Test
    public void fetchSavesServedValuesAndRethemes() throws Exception {
        config.serve("{\"START_COLOR_XML\":\"#3366CC\",\"END_COLOR_XML\":\"#1A237E\",\"BORDER_COLOR_NORMAL\":\"#90A4AE\","
                + "\"BORDER_COLOR_FOCUS\":\"#FFEB3B\",\"BORDER_WIDTH_DP\":2,\"CORNER_RADIUS_DP\":12}");

        // The new colours reach the buttons because awaitFetches idles the main looper again after
        // the worker ends.
        Activity act = showScreen();

        assertEquals(values("#3366CC", "#1A237E", "#90A4AE", "#FFEB3B", 2, 12), prefs().getAll());
        GradientDrawable normal = look(act.findViewById(R.id.btn_reload));
        assertArrayEquals(new int[]{0xFF3366CC, 0xFF1A237E}, normal.getColors());
        assertEquals(0xFF90A4AE, strokeColor(normal));
    }

    @Test
    public void fetchChangesOnlyPresentValidValues() throws Exception {
        store("#112233", "#445566", "#778899", "#AABBCC", 3, 5);
        // Covers a padded colour, a null, a colour name, a missing focus key, a negative width and
        // a zero radius.
        config.serve("{\"START_COLOR_XML\":\" #010203 \",\"END_COLOR_XML\":null,\"BORDER_COLOR_NORMAL\":\"red\","
                + "\"BORDER_WIDTH_DP\":-1,\"CORNER_RADIUS_DP\":0}");

        showScreen();

        // Only the trimmed colour and the zero radius are taken; everything else keeps its stored
        // value. The 99 defaults would reveal a removed key.
        assertEquals("#010203", prefs().getString("START_COLOR_XML", null));
        assertEquals("#445566", prefs().getString("END_COLOR_XML", null));
        assertEquals("#778899", prefs().getString("BORDER_COLOR_NORMAL", null));
        assertEquals("#AABBCC", prefs().getString("BORDER_COLOR_FOCUS", null));
        assertEquals(3, prefs().getInt("BORDER_WIDTH_DP", 99));
        assertEquals(0, prefs().getInt("CORNER_RADIUS_DP", 99));
    }

    @Test
    public void failedFetchKeepsStoredValues() throws Exception {
        store("#112233", "#445566", "#778899", "#AABBCC", 3, 5);
        Map<String, ?> stored = prefs().getAll();

        showScreen();
        assertEquals("404", stored, prefs().getAll());

        // The key and value are valid, but with no opening brace the body is not a JSON object.
        config.serve("\"START_COLOR_XML\":\"#010203\"");
        showScreen();
        assertEquals("no '{'", stored, prefs().getAll());
    }
}
