/*
 * The start activity: shows the MAC screen, whose MacUiHelper view themes and wires the buttons,
 * starts the colour fetch into "AppConfig", and writes the device's MAC into txt_mac.
 */
package com.obvidor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.constraintlayout.widget.ResponseHandler;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ResponseHandler.fetchData(this);

        String mac = readMac();
        if (mac != null) ((TextView) findViewById(R.id.txt_mac)).setText("Mac: " + mac);
    }

    /**
     * Lowercase, colon-separated hex bytes of the first interface with a 6-byte hardware address,
     * or null when there is none.
     */
    private static String readMac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length != 6) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : hw) {
                    if (sb.length() > 0) sb.append(':');
                    sb.append(String.format(Locale.ROOT, "%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {}
        return null;
    }
}
