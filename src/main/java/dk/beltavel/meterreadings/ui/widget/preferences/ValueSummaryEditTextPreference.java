/*
 * An edit-text preference whose summary always shows its current text.
 */
package dk.beltavel.meterreadings.ui.widget.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * EditTextPreference that shows its current text as summary.
 */
public class ValueSummaryEditTextPreference extends EditTextPreference {

    public ValueSummaryEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Runs on every setText, so the summary follows each change of the stored text.
        setSummary(text);
    }
}
