package dk.beltavel.meterreadings.ui.widget.preferences;

/**
 * Interface to extend to handle events when a DialogPreference closes.
 *
 */
public interface PreferenceDialogClosedListener {

    /**
     * Called once when the dialog closes with the matching result.
     */
    public void handle();
}
