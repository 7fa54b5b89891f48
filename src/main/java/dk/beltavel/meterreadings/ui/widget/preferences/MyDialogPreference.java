/*
 * A DialogPreference that, after the platform's own close handling, calls one of two optional
 * callbacks depending on whether the dialog closed with a positive result.
 */
package dk.beltavel.meterreadings.ui.widget.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class MyDialogPreference extends DialogPreference {

    private PreferenceDialogClosedListener positiveHandler;
    private PreferenceDialogClosedListener negativeHandler;

    public MyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier handler; passing null means that outcome does nothing extra.
     */
    public void setPositiveHandler(PreferenceDialogClosedListener handler) {
        positiveHandler = handler;
    }
    public void setNegativeHandler(PreferenceDialogClosedListener handler) {
        negativeHandler = handler;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Base handling runs first, then at most one handler fires. An unset handler makes that
        // outcome a no-op.
        super.onDialogClosed(positiveResult);
        if (positiveResult && positiveHandler != null) {
            positiveHandler.handle();
        }
        else if (!positiveResult && negativeHandler != null){
            negativeHandler.handle();
        }
    }
}
