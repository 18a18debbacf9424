// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

/** The chart's description; this app only switches it off, and it draws no text. */
public class Description extends ComponentBase {
}
