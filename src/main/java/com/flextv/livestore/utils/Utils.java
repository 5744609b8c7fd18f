/*
 * Project helpers; MacUiHelper asks checkIsTelevision first when it decides whether the device is
 * a TV.
 */
package com.flextv.livestore.utils;

import android.content.Context;
import android.content.res.Configuration;

public class Utils {

    /**
     * True when the context's current configuration has the television UI mode type.
     */
    public static boolean checkIsTelevision(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
