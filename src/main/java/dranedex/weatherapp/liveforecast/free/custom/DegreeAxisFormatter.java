/*
 * Turns chart values into rounded whole numbers with a small raised mark appended, for use as data
 * labels.
 */
package dranedex.weatherapp.liveforecast.free.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DegreeAxisFormatter implements IValueFormatter {
    public DegreeAxisFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int index, ViewPortHandler handler) {
        StringBuilder stringBuilder = new StringBuilder();
        // Math.round rounds half up, so 21.6 gives 22, 21.5 gives 22 and -0.5 gives 0.
        stringBuilder.append(Math.round(value));
        // Below Lollipop only the number is returned, without the mark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stringBuilder.append("ᵒ");
        }
        return stringBuilder.toString().trim();
    }
}
