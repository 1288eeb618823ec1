// Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting, published on JitPack only, not served here):
// what every chart component has: on/off and a text colour.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean enabled = true;
    protected int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
