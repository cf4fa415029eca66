// Stand-in for androidx.percentlayout's PercentLayoutHelper (not served): the percentage sizes of a child.
package androidx.percentlayout.widget;

import android.util.AttributeSet;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    public static class PercentLayoutInfo {

        // fractions of the parent's size, -1 when not given
        public float widthPercent = -1f;
        public float heightPercent = -1f;

        // reads app:layout_widthPercent / app:layout_heightPercent, e.g. "85%"
        PercentLayoutInfo(AttributeSet attrs) {
            // Only the width and height percents are read in this stub; the library's
            // PercentLayoutInfo also takes percent margins and an aspect ratio.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i).equals("layout_widthPercent")) {
                    widthPercent = parsePercent(attrs.getAttributeValue(i));
                } else if (attrs.getAttributeName(i).equals("layout_heightPercent")) {
                    heightPercent = parsePercent(attrs.getAttributeValue(i));
                }
            }
        }

        private static float parsePercent(String value) {
            return Float.parseFloat(value.substring(0, value.indexOf('%'))) / 100f;
        }

        void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth, int parentHeight) {
            if (widthPercent >= 0) {
                params.width = Math.round(parentWidth * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(parentHeight * heightPercent);
            }
        }
    }
}
