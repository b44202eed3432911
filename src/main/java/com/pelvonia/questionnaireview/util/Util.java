/*
 * Converts dimension values to pixels using the display metrics of the given resources.
 */
package com.pelvonia.questionnaireview.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {

    public static int convertToPixels(Resources res, int dpValue) {
        // The int cast truncates, so 3 dp at density 1.5 gives 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, res.getDisplayMetrics());
    }

    public static float convertToPixels(Resources res, float pxValue){
        // Pixel units come back unchanged.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pxValue, res.getDisplayMetrics());
    }


}
