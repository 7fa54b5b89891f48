package dk.beltavel.meterreadings.ui.widget.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference that shows the entry of its current value as summary.
 */
public class ValueSummaryListPreference extends ListPreference {

    public ValueSummaryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }
}
