/*
 * Helpers for right-to-left layouts. isRtl reads a view's layout direction through ViewCompat, and
 * callers pass that flag to performRtlDependantAddition to turn an offset into a signed one.
 */
package yo.lib.radar.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class LayoutUtils {
    public static boolean isRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The sum of value and addition, mirrored (negated) in a right-to-left layout, where a view
     * starts at the right edge and moves left.
     */
    public static int performRtlDependantAddition(boolean rtl, int value, int addition) {
        int result = value + addition;
        // For example, rtl true with value 10 and addition 5 gives -15, and rtl false gives 15.
        return rtl ? -result : result;
    }
}
