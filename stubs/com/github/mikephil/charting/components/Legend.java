// Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting, published on JitPack only, not served here):
// the chart's legend component (the stand-in chart does not draw it).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
