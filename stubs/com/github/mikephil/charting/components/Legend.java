// Stand-in for MPAndroidChart's Legend (not served here): where the row of data set colours and labels goes.
package com.github.mikephil.charting.components;

/**
 * Holds only the alignment and the inside-or-outside placement; nothing here lays out or draws a
 * legend.
 */
public class Legend extends ComponentBase {

    /**
     * MPAndroidChart's alignment enums also include CENTER.
     */
    public enum LegendHorizontalAlignment {
        LEFT,
        RIGHT
    }

    public enum LegendVerticalAlignment {
        TOP,
        BOTTOM
    }

    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private boolean drawInside;

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setDrawInside(boolean inside) {
        drawInside = inside;
    }

    public boolean isDrawInsideEnabled() {
        return drawInside;
    }
}
