/*
 * Launches MainActivity through ServedConfig.launch, which waits for both colour fetches, and then
 * checks the MAC screen as a user meets it: the MAC text format, the themed clickable buttons,
 * copying to the clipboard, the reload restart and the television layout.
 */
package com.obvidor;

import static com.obvidor.ServedConfig.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ResponseHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MacScreenTest {

    @Rule public final ServedConfig config = new ServedConfig();

    @Test
    public void startShowsUppercaseMacAndThemedListeningButtons() throws Exception {
        MainActivity act = launch();

        String mac = ((TextView) act.findViewById(R.id.txt_mac)).getText().toString();
        // Accepts either "--" or "MAC: " followed by six uppercase hex pairs, so the check holds
        // whether or not readMac finds an address on the host.
        assertTrue(mac, mac.equals("--") || mac.matches("MAC: ([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        for (int id : new int[]{R.id.btn_copy_mac, R.id.btn_reload}) {
            View b = act.findViewById(id);
            assertEquals(View.VISIBLE, b.getVisibility());
            assertTrue(b.getBackground() instanceof StateListDrawable);
            assertTrue(b.hasOnClickListeners());
        }
        assertEquals(View.VISIBLE, act.findViewById(R.id.btn_spacer).getVisibility());
        // The fetch keeps the application context, not the activity itself.
        assertSame(act.getApplicationContext(), ResponseHandler.contexto);
    }

    @Test
    public void copyPutsUppercaseMacOnClipboardOnlyOnceLoaded() throws Exception {
        MainActivity act = launch();
        TextView txt = act.findViewById(R.id.txt_mac);
        ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);

        // Sets the text in the lowercase "Mac: " form that MainActivity writes. The click copies
        // only the address, uppercased, under the clip label "MAC".
        txt.setText("Mac: ab:cd:ef:01:23:45");
        act.findViewById(R.id.btn_copy_mac).performClick();
        assertEquals("MAC", cb.getPrimaryClip().getDescription().getLabel());
        assertEquals("AB:CD:EF:01:23:45", cb.getPrimaryClip().getItemAt(0).getText());
        assertEquals("MAC copiado: AB:CD:EF:01:23:45", ShadowToast.getTextOfLatestToast());

        // With "--" the click only shows a toast, so the clipboard still holds the earlier
        // address.
        txt.setText("--");
        act.findViewById(R.id.btn_copy_mac).performClick();
        assertEquals("MAC ainda não carregado.", ShadowToast.getTextOfLatestToast());
        assertEquals("AB:CD:EF:01:23:45", cb.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void reloadRestartsMainActivityInAClearedTask() throws Exception {
        MainActivity act = launch();

        act.findViewById(R.id.btn_reload).performClick();

        assertEquals("Verificando MAC no painel...", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals("com.obvidor.MainActivity", next.getComponent().getClassName());
        // Masks the flags so that only these two are required; any other flags on the intent are
        // ignored.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, next.getFlags() & flags);
        // Besides starting the new instance, the click finishes the current one.
        assertTrue(act.isFinishing());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvHidesCopyAndFocusesReload() throws Exception {
        MainActivity act = launch();

        assertEquals(View.GONE, act.findViewById(R.id.btn_copy_mac).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.btn_spacer).getVisibility());
        View reload = act.findViewById(R.id.btn_reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertTrue(reload.getBackground() instanceof StateListDrawable);
        assertTrue(reload.hasOnClickListeners());
        // With copy and spacer gone, reload is the only button left, and it is expected to start
        // focused.
        assertTrue(reload.isFocused());
    }
}
