/*
 * Converts density-independent and scaled sizes to whole device pixels using the display metrics
 * of a context stored once by initialize, which must run before either conversion or they throw on
 * the null context.
 */
package dk.beltavel.meterreadings.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Class for doing easy transformations for pixel sizes
 */
public class Pixels {

    private static Context context;

    public static void initialize(Context context) {
        Pixels.context = context;
    }

    public static int fromDensityPixels(float dpSize) {
        // The cast truncates toward zero, so a computed 2.75 pixels becomes 2.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpSize,
                context.getResources().getDisplayMetrics());
    }

    public static int fromScaledPixels(float spSize) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spSize,
                context.getResources().getDisplayMetrics());
    }
}
