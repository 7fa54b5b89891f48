/*
 * Drives the settings screen as a user would: it taps a reminder's indicator or clock area in its
 * list row, then checks the alarms held by Robolectric's alarm manager and the summary text.
 * Alarms are told apart by the action of their pending intent. assertNext checks that an alarm
 * falls within a window from now and at a whole hour. The settings field is set by openSettings,
 * which every test calls first.
 */
package dk.beltavel.meterreadings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dk.beltavel.meterreadings.gui.HomeActivity;
import dk.beltavel.meterreadings.gui.configuration.ConfigurationActivity;
import dk.beltavel.meterreadings.gui.report.ReportActivity;
import dk.beltavel.meterreadings.gui.upgrade.UpgradeActivity;
import dk.beltavel.meterreadings.model.SimpleReadingType;

import java.util.Calendar;

/**
 * Reminders from Home > Settings: on/off, the time in its wheel dialog, the notification when the
 * alarm fires, and the alarms set again at boot.
 */
public class ReminderTest extends AppTest {

    /**
     * Each reminder's preference key joins its on/off key and its time key with a bar, and
     * findPreference looks it up by that string.
     */
    private static final String DAILY = "dailyNotifications|dailyNotifyTime";
    private static final String WEEKLY = "weeklyNotifications|weeklyNotifyTime";
    private static final String MONTHLY = "monthlyNotifications|monthlyNotifyTime";

    private ConfigurationActivity settings;

    /**
     * Opens Home, taps its settings button and starts the screen that the tap requested, keeping
     * it for the helpers below.
     */
    private ConfigurationActivity openSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_config).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        settings = Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
        return settings;
    }

    /** The reminder's row in the settings list, as the list shows it now. */
    private View row(String key) {
        // The loop has no bound; a key not in the list ends in the adapter's index error instead
        // of a null row.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; ; i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                // Built without a recycled view, so the row reflects the preference's current
                // state.
                return adapter.getView(i, null, list);
            }
        }
    }

    private void click(String key, int id) {
        row(key).findViewById(id).performClick();
        // Runs the work posted to the main thread, such as setting alarms or showing dialogs,
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        // Null when no scheduled alarm has this action, which is how a turned-off reminder is
        // recognised.
        return null;
    }

    /** The alarm is the next time within the days given with the field's value, at hour:00. */
    private static void assertNext(ScheduledAlarm alarm, int days, int field, int value, int hour) {
        long now = System.currentTimeMillis();
        // The window is open at now and closed at now plus the days; for 7 days that is 604800000
        // ms.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + days * 86400000L);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(value, time.get(field));
        assertEquals(hour, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, time.get(Calendar.MINUTE));
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(R.id.summary)).getText().toString();
    }

    @Test
    public void remindersTurnOnAndOff() {
        openSettings();
        // Before any change, the weekly reminder shows its default of Monday at 7:00.
        assertEquals("Every Monday at 7:00 AM", summary(row(WEEKLY)));
        click(DAILY, R.id.indicator);
        click(WEEKLY, R.id.indicator);
        click(MONTHLY, R.id.indicator);
        assertNext(alarm(AlarmBroadcastReceiver.ACTION_DAILY), 1, Calendar.HOUR_OF_DAY, 7, 7);
        assertNext(alarm(AlarmBroadcastReceiver.ACTION_WEEKLY), 7, Calendar.DAY_OF_WEEK, Calendar.MONDAY, 7);
        assertNext(alarm(AlarmBroadcastReceiver.ACTION_MONTHLY), 31, Calendar.DAY_OF_MONTH, 1, 7);
        // A second tap turns the weekly reminder off and cancels only its alarm.
        click(WEEKLY, R.id.indicator);
        assertNull(alarm(AlarmBroadcastReceiver.ACTION_WEEKLY));
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void freeVersionOffersUpgradeToSetTheTime() {
        openSettings();
        // In the free version, tapping the time opens an upgrade offer instead of the wheels.
        click(DAILY, R.id.clock_data);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.set_alarm_upgrade_message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Turns the wheel one item on, as a tap on its lower part does. */
    private static void turn(View wheel) {
        // A single up event near the bottom edge of the wheel, with zero times, moves it by one
        // item.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, wheel.getHeight() - 1, 0));
    }

    private void setTime(String key, boolean day) {
        click(key, R.id.clock_data);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // One turn moves the hour from 7 to 8, and for weekly and monthly the day moves one item
        // as well.
        turn(dialog.findViewById(R.id.hour));
        if (day) {
            turn(dialog.findViewById(R.id.day));
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void upgradedVersionSetsTheTimeInTheWheelDialogs() {
        PersistentState.setAppUpgraded(true);
        openSettings();
        // Only the weekly reminder is on, so changing its time sets its alarm again, while the
        // others only save their time.
        click(WEEKLY, R.id.indicator);
        setTime(DAILY, false);
        setTime(WEEKLY, true);
        setTime(MONTHLY, true);
        assertEquals("Every day at 8:00 AM", summary(row(DAILY)));
        assertEquals("Every Tuesday at 8:00 AM", summary(row(WEEKLY)));
        assertEquals("Every month, day 2, at 8:00 AM", summary(row(MONTHLY)));
        assertNext(alarm(AlarmBroadcastReceiver.ACTION_WEEKLY), 7, Calendar.DAY_OF_WEEK, Calendar.TUESDAY, 8);
        // The daily and monthly times changed, but since both are off they set no alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        click(MONTHLY, R.id.indicator);
        // Turning the monthly reminder on uses the time saved while it was off.
        assertNext(alarm(AlarmBroadcastReceiver.ACTION_MONTHLY), 31, Calendar.DAY_OF_MONTH, 2, 8);
    }

    @Test
    public void firedAlarmPostsNotificationOpeningReportAndRearms() {
        openSettings();
        click(DAILY, R.id.indicator);
        ScheduledAlarm daily = alarm(AlarmBroadcastReceiver.ACTION_DAILY);
        // Firing the alarm sends the broadcast that posts the notification and sets the next daily
        // alarm.
        alarms().fireAlarm(daily);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Daily reading", shadowOf(notification).getContentTitle());
        Intent report = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The notification opens the report screen narrowed to the daily meters.
        assertEquals(SimpleReadingType.Interval.DAILY, report.getSerializableExtra("extras_interval"));
        Robolectric.buildActivity(ReportActivity.class, report).setup();
        assertNext(alarm(AlarmBroadcastReceiver.ACTION_DAILY), 1, Calendar.HOUR_OF_DAY, 7, 7);

        // turned off, a last alarm still notifies but is not set again
        click(DAILY, R.id.indicator);
        // Delivers the old alarm's intent directly, since the indicator tap has cancelled its
        // scheduled alarm.
        new AlarmBroadcastReceiver().onReceive(settings, shadowOf(daily.operation).getSavedIntent());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void bootSetsTheSavedAlarmsAgain() {
        openSettings();
        click(WEEKLY, R.id.indicator);
        click(MONTHLY, R.id.indicator);
        long weekly = alarm(AlarmBroadcastReceiver.ACTION_WEEKLY).triggerAtTime;
        long monthly = alarm(AlarmBroadcastReceiver.ACTION_MONTHLY).triggerAtTime;
        // Each call removes one alarm from the shadow's list, so the list is empty before the boot
        // broadcast and anything found afterwards was set by it.
        alarms().getNextScheduledAlarm();
        alarms().getNextScheduledAlarm();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The alarms set at boot have the same trigger times as before.
        assertEquals(weekly, alarm(AlarmBroadcastReceiver.ACTION_WEEKLY).triggerAtTime);
        assertEquals(monthly, alarm(AlarmBroadcastReceiver.ACTION_MONTHLY).triggerAtTime);
        assertEquals(2, alarms().getScheduledAlarms().size());
    }
}
