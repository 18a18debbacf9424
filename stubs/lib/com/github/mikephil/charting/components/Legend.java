// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

/** The legend: custom entries set by the app, or else ones made from the data sets. */
public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment {
        TOP, BOTTOM
    }

    public enum LegendHorizontalAlignment {
        LEFT, CENTER
    }

    private LegendEntry[] entries = new LegendEntry[0];
    private boolean custom = false;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;

    /** Fixes the entries; the data sets no longer change them. */
    public void setCustom(LegendEntry[] entries) {
        this.entries = entries;
        custom = true;
    }

    /** Entries made from the data, used unless custom ones were set. */
    public void setComputedEntries(LegendEntry[] entries) {
        if (!custom) {
            this.entries = entries;
        }
    }

    public LegendEntry[] getEntries() {
        return entries;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }
}
