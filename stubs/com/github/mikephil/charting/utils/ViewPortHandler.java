// Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting, published on JitPack only, not served here):
// the chart's drawing area, handed to value formatters. The stand-in's formatters have no use for
// it, so it holds nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
