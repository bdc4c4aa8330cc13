/*
 * Reports whether the context's current configuration is landscape; square or undefined
 * orientations count as not landscape.
 */
package com.evvivo.architect;

import android.content.Context;
import android.content.res.Configuration;

public final class OrientationUtil {

    private OrientationUtil() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
