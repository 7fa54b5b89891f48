package dk.beltavel.meterreadings.ui.widget.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.gui.upgrade.UpgradeActivity;

/**
 * Abstract class that make it possible to save a alarm time.
 */
public abstract class RepeatingAlarmPreference extends Preference {

    private final static String TRACK_CATEGORY = "repeating_alarm";
    protected String alarmKey;
    protected String timeKey;
    protected Context context;
    protected SharedPreferences prefs;
    protected boolean oldAlarmEnabledSetting;
    protected String oldAlarmTime;

    public RepeatingAlarmPreference(Context context) {
        super(context);
        init(context);
    }

    public RepeatingAlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RepeatingAlarmPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        setLayoutResource(R.xml.alarm_preference);
        this.context = context;
        //Parse key
        String combinedKey = getKey();
        // getKey() returns null when no key is set, so this line then throws a
        // NullPointerException instead.
        if (! combinedKey.contains("|")) {
            throw new IllegalArgumentException("Preferencekey must have format '<alarmKey>|<timeKey>'");
        }
        // The pipe is escaped because split takes a regex. A key such as "a|" yields one element,
        // so result[1] throws.
        String[] result = combinedKey.split("\\|");
        alarmKey = result[0];
        timeKey = result[1];
    }

    /**
     * Creates a custom view for the Preference.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // prefs is first assigned here. The subclasses' setSummary uses it, so it must not be
        // called before the view is bound.
        prefs = getSharedPreferences();

        // Set default preference if preference is missing.
        if (prefs.getString(timeKey, "").equals("")) {
            // The default is stored before the summary parses the time, so parsing never sees an
            // empty string. setAlarmTime also calls enableAlarm or disableAlarm according to the
            // stored flag.
            setDefaultAlarm();
        }

        oldAlarmEnabledSetting = prefs.getBoolean(alarmKey, false);
        oldAlarmTime = prefs.getString(timeKey, "");
        View indicator = view.findViewById(R.id.indicator);
        final CheckBox checkbox = (CheckBox) indicator.findViewById(R.id.clock_onoff);

        TextView header  = (TextView) view.findViewById(R.id.header);
        TextView summary = (TextView) view.findViewById(R.id.summary);

        header.setText(getTitle());
        setSummary(summary);

        checkbox.setChecked(oldAlarmEnabledSetting);

        indicator.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The checkbox is toggled manually because the click lands on the surrounding
                // indicator view.
                checkbox.toggle();
                if (checkbox.isChecked()) { // Turn on alarm
                    EasyTracker.getTracker().trackEvent(TRACK_CATEGORY, "enable_alarm", RepeatingAlarmPreference.this.getClass().getSimpleName().toLowerCase(), 0);
                    setAlarm(true);
                } else { //Turn off alarm
                    setAlarm(false);
                }
            }
        });

        View content = view.findViewById(R.id.clock_data);
        content.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting a time requires the upgrade. Toggling the checkbox above does not check
                // this.
                if (! PersistentState.isAppUpgraded()) {
                    showUpgradeDialog(context.getString(R.string.set_alarm_upgrade_message));
                } else {
                    openDialog();
                }
            }
        });
    }

    /**
     * Enable/disable alarm and save the new state to SharedPreferences. The new alarm will default to the currently set
     * time. This method does NOT handle check for whether it is permitted to set alarms.
     *
     * Anyone who calls this, should make sure it is possible to enable alarms.
     */
    protected void setAlarm(boolean enabled) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putBoolean(alarmKey, enabled);
        // The flag is committed before scheduling, so AlarmUtil sees the new state.
        edit.commit();
        if (enabled) {
            // This uses the stored time string, which may be empty if the view was never bound.
            enableAlarm(getSharedPreferences().getString(timeKey, ""));
        } else {
            disableAlarm();
        }
    }

    /**
     * Called by dialogs to set a new alarm time. The alarm is rescheduled if it is enabled, otherwise it is disabled.
     *
     * @param alarmTime formatted using the corresponding format for the alarm type.
     */
    protected void setAlarmTime(String alarmTime) {
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        edit.putString(timeKey, alarmTime);
        edit.commit();

        // Every time change re-applies the enabled flag, either rescheduling the alarm or
        // explicitly disabling it.
        if (getSharedPreferences().getBoolean(alarmKey, false)) {
            enableAlarm(alarmTime);
        } else {
            disableAlarm();
        }
    }

    private void showUpgradeDialog(String msg) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(R.string.upgrade_dialog_title);
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent goToUpgrade = new Intent();
                goToUpgrade.setClass(context, UpgradeActivity.class);
                context.startActivity(goToUpgrade);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Open the dialog for picking the alarm time.
     */
    protected abstract void openDialog();

    /**
     * Update the summary text view with the current alarm time.
     */
    abstract void setSummary(TextView textField);

    /**
     * Set alarm in the OS. This must handle overwriting any old alarms.
     */
    protected abstract void enableAlarm(String alarmTime);

    /**
     * Disable alarm
     */
    protected abstract void disableAlarm();

    /**
     * Set alarm time in case the preference hasn't been set yet.
     */
    abstract void setDefaultAlarm();


}
