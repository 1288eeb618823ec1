// Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting, published on JitPack only, not served here):
// the horizontal axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
