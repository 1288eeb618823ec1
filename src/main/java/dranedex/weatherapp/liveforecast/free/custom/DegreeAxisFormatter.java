package dranedex.weatherapp.liveforecast.free.custom;

import android.content.Context;
import android.os.Build;

import c.d.a.a.d.i;
import c.d.a.a.e.f_2;
import c.d.a.a.j.j;

public class DegreeAxisFormatter implements f_2 {
    public DegreeAxisFormatter(Context context) {
    }

    @Override
    public String a(float value, i axis, int index, j handler) {
        StringBuilder stringBuilder = new StringBuilder();
        // Rounds to the nearest whole number: 23.6 gives "24", and on API 21 or later "24ᵒ".
        stringBuilder.append(Math.round(value));
        if (Build.VERSION.SDK_INT >= 21) {
            stringBuilder.append("ᵒ");
        }
        return stringBuilder.toString().trim();
    }
}
