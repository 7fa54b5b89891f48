/*
 * Shows a dialog with two checkboxes for graph settings: whether the graph shows usage per day or
 * per data group, and whether incomplete data groups are hidden. Both boxes start from
 * PersistentState. Only the confirm button writes them back and then calls the listener given
 * through setOnDismissListener, so the caller can redraw. Closing the dialog any other way saves
 * nothing and does not call that listener.
 */
package dk.beltavel.meterreadings.gui.measurements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.model.GraphType;

public class MeterSettingsDialog extends DialogFragment {

    private String meterTitle;
    private int meterId;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Arguments go into a Bundle so they survive the framework recreating the fragment.
     */
    public static MeterSettingsDialog newInstance(int meterId, String meterTitle) {
        MeterSettingsDialog meterSettingsDialog = new MeterSettingsDialog();
        Bundle args = new Bundle();
        args.putInt("meterId", meterId);
        args.putString("meterTitle", meterTitle);
        meterSettingsDialog.setArguments(args);

        return meterSettingsDialog;
    }

    /**
     * The framework recreates the fragment through this no-argument constructor, so its state must
     * come from the arguments.
     */
    public MeterSettingsDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, meterTitle stays null and meterId stays 0.
        if (getArguments() != null) {
            meterTitle = getArguments().getString("meterTitle");
            meterId = getArguments().getInt("meterId");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate the layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_meter_settings, null);

        // Setup: Show usage vs measuredvalues
        final CheckBox showUsagePrDay = (CheckBox) v.findViewById(R.id.usage_pr_day);
        // Starts checked only when the stored graph type is DATA_PR_DAY.
        showUsagePrDay.setChecked(isUsagePrDayChecked());

        // Setup: Hide incomplete data groups
        final CheckBox hideIncomplete = (CheckBox) v.findViewById(R.id.hide_incomplete);
        hideIncomplete.setChecked(PersistentState.hideIncompleteDataGroups());

        // Create dialog
        return builder.setTitle(R.string.meter_settings)
                .setView(v)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings are saved before the listener runs so that it sees the new
                        // values.
                        saveState(showUsagePrDay.isChecked(), hideIncomplete.isChecked());
                        if (dismissListener != null) {
                            // Passes the fragment's own dialog as the DialogInterface.
                            dismissListener.onDismiss(getDialog());
                        }
                    }
                }).create();
    }

    private void saveState(boolean showUsagePrDay, boolean hideIncomplete) {
        // Checked maps to DATA_PR_DAY and unchecked to DATA_PR_GROUP.
        PersistentState.setGraphType((showUsagePrDay) ? GraphType.DATA_PR_DAY : GraphType.DATA_PR_GROUP);
        PersistentState.hideIncompleteDataGroups(hideIncomplete);
    }

    /**
     * Returns true if the checkbox indicating usage vs measured values should be set
     *
     * @return True if the graph type is usage per day
     */
    private boolean isUsagePrDayChecked() {
        // Any stored type other than DATA_PR_DAY shows the box unchecked, and confirming then
        // stores DATA_PR_GROUP.
        return PersistentState.getGraphType().equals(GraphType.DATA_PR_DAY);
    }

    /**
     * The listener is held only in a field, not in the arguments, so it is lost if the fragment is
     * recreated.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

}
