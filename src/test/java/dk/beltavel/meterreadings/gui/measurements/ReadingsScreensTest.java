/*
 * Tests for the readings screens, run under Robolectric and opened the way Home opens them. Test
 * data comes from TestDb and is dated relative to the current month, so the expected usage figures
 * work in any month. Because the screens load data in the background, every check goes through
 * waitFor, which polls the main looper until a condition holds. The checks read the page the
 * ViewPager is currently showing. They cover usage shown on graph pages, spinner choices stored
 * per meter in PersistentState, a virtual meter made of weighted parts, the yearly list, editing a
 * reading through EditReadingActivity, and the settings dialog.
 */
package dk.beltavel.meterreadings.gui.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import dk.beltavel.meterreadings.AppTest;
import dk.beltavel.meterreadings.PersistentState;
import dk.beltavel.meterreadings.R;
import dk.beltavel.meterreadings.TestDb;
import dk.beltavel.meterreadings.gui.HomeActivity;
import dk.beltavel.meterreadings.gui.measurements.meters.AbstractMeterFragment;
import dk.beltavel.meterreadings.model.DataGroup;
import dk.beltavel.meterreadings.model.DataPeriod;
import dk.beltavel.meterreadings.utils.Formatter;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

/**
 * The readings screens as opened from Home's Readings button: graph pages, virtual meter, list,
 * editing a reading and the display settings.
 */
public class ReadingsScreensTest extends AppTest {

    /**
     * The readings screen built by the latest open() call; each call to open() replaces it.
     */
    private NewShowReadingsActivity act;

    /** Month start k months from the current one, at midnight. */
    private static Calendar month(int k) {
        Calendar c = new GregorianCalendar();
        // First day of the current month at midnight. Adding k months afterwards rolls the year
        // over as needed, so month(-1) in January is December of the year before.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, k);
        return c;
    }

    /** Readings on the first of the last 25 months; the month k months back has usage step * (100 + k). */
    private static void insertMonthly(int meterId, int step) {
        // Stores 25 readings, one on the first of each month from 24 months back to the current
        // month. With step 1, the month one back has usage 101 and the month 24 back has 124. The
        // current month has only its opening reading, so it has no usage.
        float value = 1000;
        for (int k = 24; k >= 0; k--) {
            TestDb.insertReading(meterId, value, month(-k).getTimeInMillis());
            value += step * (100 + k);
        }
    }

    private void open() throws Exception {
        // Building Home and using the intent it starts gives the readings screen the same extras
        // Home would pass.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_measurements).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        act = Robolectric.buildActivity(NewShowReadingsActivity.class, intent).setup().get();
        // The first meter has readings: its graph shows once they are loaded and drawn.
        waitFor(() -> !text(R.id.date).equals("-") && page().findViewById(R.id.readings_graph_bar).isShown());
    }

    /** Runs the main looper while the app's background loads finish, until done holds. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds, each advancing looper time by 50 ms and sleeping 20 ms of real time so
        // that background threads can progress.
        for (int i = 0; i < 500 && !holds(done); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Extra idle time lets work posted after the condition first held run. The final call then
        // fails the test if the condition never held, or throws if it still errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(done.call());
    }

    private static boolean holds(Callable<Boolean> done) throws Exception {
        // Conditions that throw, such as a null page or parsing "-" as a number, count as still
        // loading instead of ending the wait.
        try {
            return done.call();
        } catch (RuntimeException stillLoading) {
            return false;
        }
    }

    /** The page the pager shows. */
    private View page() {
        // The shown page is the child that has been laid out and whose left edge equals the
        // current item times the pager width; item 2 on a 480-pixel pager sits at 960. This
        // returns null when no such child exists yet.
        ViewGroup pager = (ViewGroup) act.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getWidth() > 0 && child.getLeft() == pagerItem() * pager.getWidth()) {
                return child;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private static double number(String text) {
        // Takes the text before the first space and drops grouping commas, so "1,278 kWh" gives
        // 1278.
        return Double.parseDouble(text.split(" ")[0].replace(",", ""));
    }

    /** Clicks the action bar item with this title (its icon's description). */
    private static void clickAction(android.app.Activity activity, int title) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        // Finds views by content description. Exactly one must match, and performClick must report
        // that a click listener ran.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        assertTrue(found.get(0).performClick());
    }

    private int pagerItem() {
        return ((android.support.v4.view.ViewPager) act.findViewById(R.id.viewpager)).getCurrentItem();
    }

    @Test
    public void graphPagesMoveBetweenMetersAndRememberSelections() throws Exception {
        // Meters 1 and 3 get readings with steps 1 and 2, while meter 2 has none.
        insertMonthly(1, 1);
        insertMonthly(3, 2);
        open();
        // Meter 1's last full month: 1 times (100 + 1) = 101.
        waitFor(() -> Math.abs(number(text(R.id.usage)) - 101) < 0.01);
        act.findViewById(R.id.right_arrow_button).performClick();
        // Meter 2 has no readings, so its period shows "-", and the action bar navigation follows
        // the pager to index 1.
        waitFor(() -> page() != null && text(R.id.period).equals("-"));
        assertEquals(1, act.getSupportActionBar().getSelectedNavigationIndex());
        act.findViewById(R.id.right_arrow_button).performClick();
        // Meter 3's last month is 2 times 101 = 202.
        waitFor(() -> page() != null && text(R.id.usage).startsWith("202"));
        // One right and two lefts net one page back, from item 2 to item 1.
        act.findViewById(R.id.right_arrow_button).performClick();
        act.findViewById(R.id.left_arrow_button).performClick();
        act.findViewById(R.id.left_arrow_button).performClick();
        waitFor(() -> pagerItem() == 1 && page() != null);
        // Choosing navigation item 0 moves the pager back to meter 1.
        act.getSupportActionBar().setSelectedNavigationItem(0);
        waitFor(() -> pagerItem() == 0 && page() != null && text(R.id.usage).endsWith("kWh"));

        ((Spinner) page().findViewById(R.id.group_spinner)).setSelection(3);
        waitFor(() -> text(R.id.period).startsWith("Q"));
        ((Spinner) page().findViewById(R.id.period_spinner)).setSelection(2);
        waitFor(() -> text(R.id.period).startsWith("Week"));
        ((Spinner) page().findViewById(R.id.type_spinner)).setSelection(1);
        waitFor(() -> text(R.id.first_line).equals("Cost"));
        assertEquals(DataGroup.WEEK, PersistentState.getSelectedGroupForMeter(1));
        assertEquals(DataPeriod.LAST_MONTH, PersistentState.getSelectedPeriodForMeter(1));
        assertEquals(AbstractMeterFragment.DataType.COST, PersistentState.getDataType(1));

        // A fresh Home and readings screen, so the checked choices can only come from
        // PersistentState.
        open();
        assertEquals(1, ((Spinner) page().findViewById(R.id.group_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) page().findViewById(R.id.period_spinner)).getSelectedItemPosition());
        assertEquals("Cost", text(R.id.first_line));
        // Meter 3 kept its own MONTH group, so choices are stored per meter.
        assertEquals(DataGroup.MONTH, PersistentState.getSelectedGroupForMeter(3));
    }

    @Test
    @Config(qualifiers = "en")
    public void opensInLocaleWithoutCountry() throws Exception {
        insertMonthly(1, 1);
        open();
    }

    @Test
    public void touchingABarSelectsItsMonth() throws Exception {
        insertMonthly(1, 1);
        open();
        // Last year, first picked in the spinner, selects the newest month.
        ((Spinner) page().findViewById(R.id.period_spinner)).setSelection(1);
        View graph = page().findViewById(R.id.readings_graph_bar);
        // Waits until the choice is stored, the graph is shown and the selected label is last
        // month, which is one month back.
        waitFor(() -> PersistentState.getSelectedPeriodForMeter(1) == DataPeriod.LAST_YEAR && graph.isShown()
                && monthsBack(text(R.id.period)) == 1);
        int[] loc = new int[2];
        graph.getLocationOnScreen(loc);
        long now = SystemClock.uptimeMillis();
        // The event is created at the graph's center in screen coordinates and then shifted by the
        // graph's location, so it arrives in the view's own coordinates.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, loc[0] + graph.getWidth() / 2, loc[1] + graph.getHeight() / 2, 0);
        down.offsetLocation(-loc[0], -loc[1]);
        graph.dispatchTouchEvent(down);
        // The middle bar is a month between the newest and the oldest.
        waitFor(() -> monthsBack(text(R.id.period)) > 1 && monthsBack(text(R.id.period)) < 12);
        // With step 1, the month k back has usage 100 + k; a middle bar six months back shows 106.
        assertEquals(100 + monthsBack(text(R.id.period)), number(text(R.id.usage)), 0.01);
    }

    @Test
    public void hiddenIncompleteGroupEndsLabelsAndSelectionAtTheLastGroupShown() throws Exception {
        insertMonthly(1, 1);
        try (android.database.sqlite.SQLiteDatabase db = TestDb.open()) {
            // Removes the current month's reading, so the newest reading is the one inserted next,
            // on the 18th of last month.
            db.delete("readings", "timestamp=?", new String[] {String.valueOf(month(0).getTimeInMillis())});
        }
        Calendar last = month(-1);
        last.set(Calendar.DAY_OF_MONTH, 18);
        TestDb.insertReading(1, 99999, last.getTimeInMillis());
        // Preset before opening, so the screen starts hiding incomplete groups and showing the
        // last year.
        PersistentState.hideIncompleteDataGroups(true);
        PersistentState.setSelectedPeriodForMeter(1, DataPeriod.LAST_YEAR);
        open();
        // Last month runs only to its 18th and is hidden, so the selection falls to two months
        // back, the last group shown.
        waitFor(() -> monthsBack(text(R.id.period)) == 2);
        String expected = "";
        // Expected labels are the uppercased first letters of the short month names for the 12
        // months from 13 back to 2 back.
        for (int k = 13; k >= 2; k--) {
            expected += new java.text.DateFormatSymbols().getShortMonths()[month(-k).get(Calendar.MONTH)].substring(0, 1).toUpperCase();
        }
        // Reads the graph view's private xLabels field through reflection.
        java.lang.reflect.Field labels = dk.beltavel.meterreadings.ui.widget.IntelligentGraphView.class.getDeclaredField("xLabels");
        labels.setAccessible(true);
        assertEquals(expected, String.join("", (String[]) labels.get(page().findViewById(R.id.readings_graph_bar))));
    }

    @Test
    public void replacingARolledOverMeterKeepsTheYearsUsage() throws Exception {
        ContentValues max = new ContentValues();
        // Meter 1's counter wraps after 1000, so a smaller next value counts as a rollover.
        max.put("max_meter_value", 1000);
        try (android.database.sqlite.SQLiteDatabase db = TestDb.open()) {
            db.update("reading_types", max, "_ID=1", null);
        }
        // GregorianCalendar months are zero-based. The two readings in month 6 share a timestamp,
        // with the counter dropping from 260 to 5.
        float[] values = {900, 980, 60, 150, 200, 260, 5, 45};
        int[] months = {1, 2, 3, 4, 5, 6, 6, 7};
        for (int i = 0; i < values.length; i++) {
            TestDb.insertReading(1, values[i], new GregorianCalendar(2025, months[i], 1).getTimeInMillis());
        }
        open();
        ExpandableListView list = showList();
        // Expected 400 = 80 + (1000 - 980 + 60) + 90 + 50 + 60 + 40; the drop to 5 at the same
        // time adds nothing.
        assertEquals(400, number(rowText(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.usage)), 0.01);
    }

    private static int monthsBack(String label) {
        // Searches 1 to 12 months back for a month label equal to the text; returns 13 when none
        // matches, as with "-".
        int k = 1;
        while (k < 13 && !Formatter.getGroupLabel(month(-k).getTime(), DataGroup.MONTH).equals(label)) {
            k++;
        }
        return k;
    }

    @Test
    public void virtualMeterShowsFactorWeightedSumOfItsMeters() throws Exception {
        insertMonthly(1, 1);
        insertMonthly(3, 2);
        // A virtual meter, type V, built from meters 1, 2 and 3 with factors 1, 3 and 0.5.
        ContentValues meter = new ContentValues();
        meter.put("type_description", "Total");
        meter.put("unit", "kWh");
        meter.put("meter_type", "V");
        long id = TestDb.open().insert("reading_types", null, meter);
        double[] factors = {1, 3, 0.5};
        for (int part = 1; part <= 3; part++) {
            ContentValues row = new ContentValues();
            row.put("meter_group", id);
            row.put("reading_type", part);
            row.put("factor", factors[part - 1]);
            TestDb.open().insert("meter_groups", null, row);
        }
        open();
        // Going left from the first page lands on item 3, which is the new meter's page.
        act.findViewById(R.id.left_arrow_button).performClick();
        // Last month: 1 times 101, plus 3 times 0 from meter 2 with no readings, plus 0.5 times
        // 202, which gives 202.
        waitFor(() -> pagerItem() == 3 && text(R.id.period).equals(Formatter.getGroupLabel(month(-1).getTime(), DataGroup.MONTH))
                && Math.abs(number(text(R.id.usage)) - (101 + 0.5 * 202)) < 0.01);
    }

    private ExpandableListView showList() throws Exception {
        // More than one child means a year header plus at least one reading row have been drawn.
        clickAction(act, R.string.actionbar_show_list);
        waitFor(() -> page() != null && page().findViewById(R.id.readings_list) != null
                && ((ExpandableListView) page().findViewById(R.id.readings_list)).getChildCount() > 1);
        return (ExpandableListView) page().findViewById(R.id.readings_list);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listGroupsReadingsByYearWithUsageAndChange() throws Exception {
        insertMonthly(1, 1);
        open();
        ExpandableListView list = showList();
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // With m as the zero-based current month, the 25 readings split as m + 1 this year, 12
        // last year and 12 - m two years back.
        int year = month(0).get(Calendar.YEAR);
        int m = month(0).get(Calendar.MONTH);
        assertEquals(3, adapter.getGroupCount());
        int[] children = {m + 1, 12, 12 - m};
        for (int g = 0; g < 3; g++) {
            View header = adapter.getGroupView(g, false, null, list);
            assertEquals(String.valueOf(year - g), rowText(header, R.id.year));
            assertEquals(children[g], adapter.getChildrenCount(g));
        }
        View header = adapter.getGroupView(1, false, null, list);
        // Last year sums 100 + k for k from m + 1 to m + 12, giving 1278 + 12m. Two years back
        // sums the 12 - m months from m + 13 to m + 24 months back, giving (12 - m)(237 + m)/2.
        // When m is 0 that is 1278 against 1422, a change of -144.
        long usage = 1278 + 12 * m;
        long before = (12 - m) * (237 + m) / 2;
        assertEquals(usage, number(rowText(header, R.id.usage)), 0.01);
        // The difference begins with the signed, comma-grouped change in kWh.
        assertTrue(rowText(header, R.id.difference), rowText(header, R.id.difference).startsWith(String.format("%+,d kWh (", usage - before)));
        // The oldest year has nothing to compare with.
        assertEquals("First year", rowText(adapter.getGroupView(2, false, null, list), R.id.difference));
        // Reading rows state usage per day and a signed percentage.
        assertTrue(rowText(list.getChildAt(1), R.id.difference).matches(".* per day \\([-+]\\d+%\\)"));
        // Child 11 - m is the last of the oldest year's 12 - m rows, which is the first reading
        // ever stored.
        assertEquals("First reading", rowText(adapter.getChildView(2, 11 - m, true, null, list), R.id.difference));

        clickAction(act, R.string.actionbar_show_graph);
        waitFor(() -> page() != null && page().findViewById(R.id.readings_graph_bar) != null && !text(R.id.period).isEmpty());
    }

    /**
     * Kept so that returnResult can deliver the edit's result for the same request.
     */
    private Intent editIntent;

    private EditReadingActivity editFirstRow(ExpandableListView list) {
        // List child 1 is the first reading row under the newest year's header.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent edit = editIntent = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(EditReadingActivity.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(EditReadingActivity.class, edit).setup().get();
    }

    /**
     * The edit must have finished with RESULT_DATA_CHANGED. That result is handed to the readings
     * screen by hand so it reloads.
     */
    private void returnResult(EditReadingActivity edit) {
        assertTrue(edit.isFinishing());
        assertEquals(EditReadingActivity.RESULT_DATA_CHANGED, shadowOf(edit).getResultCode());
        shadowOf(act).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
    }

    @Test
    public void editOrDeleteAReadingFromTheList() throws Exception {
        insertMonthly(1, 1);
        open();
        ExpandableListView list = showList();
        EditReadingActivity edit = editFirstRow(list);
        assertEquals(View.GONE, edit.findViewById(R.id.comment_row).getVisibility());
        clickAction(edit, R.string.delete_reading);
        returnResult(edit);
        // Deleting the newest reading leaves 24, and the top row becomes the first of last month.
        assertEquals(24, TestDb.count("readings", null));
        waitFor(() -> rowText(list.getChildAt(1), R.id.date).startsWith("1. " + new java.text.SimpleDateFormat("MMM").format(month(-1).getTime())));

        // Set before the second edit, which fills in a comment.
        PersistentState.setAppUpgraded(true);
        edit = editFirstRow(list);
        TextView value = (TextView) edit.findViewById(R.id.reading);
        // Both "." and an empty value are rejected: the row turns the error color and the activity
        // stays open.
        for (String invalid : new String[] {".", ""}) {
            value.setText(invalid);
            edit.findViewById(R.id.save_button).performClick();
            assertEquals(edit.getResources().getColor(R.color.reading_error),
                    ((android.graphics.drawable.ColorDrawable) edit.findViewById(R.id.edit_reading_row).getBackground()).getColor());
        }
        assertTrue(!edit.isFinishing());

        // The edit moves the reading to the 2nd of last month at 10:30. Idling after each dialog
        // applies its choice to the edit screen.
        Calendar day = month(-1);
        day.set(Calendar.DAY_OF_MONTH, 2);
        edit.findViewById(R.id.date_button).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 2);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.time_button).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        value.setText("99999.5");
        ((TextView) edit.findViewById(R.id.comment)).setText("new meter");
        edit.findViewById(R.id.save_button).performClick();
        returnResult(edit);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 30);
        // month() zeroes seconds and milliseconds, so the timestamp match is exact.
        assertEquals(1, TestDb.count("readings", "reading=99999.5 AND comment='new meter' AND timestamp=" + day.getTimeInMillis()));
        // The list shows the new value grouped, once it has reloaded.
        waitFor(() -> rowText(list.getChildAt(1), R.id.reading).equals("99,999.5 kWh"));
    }

    @Test
    public void settingsDialogStoresUsagePerDayAndHideIncompleteAndRedraws() throws Exception {
        insertMonthly(1, 1);
        open();
        clickAction(act, R.string.settings);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(R.id.usage_pr_day)).setChecked(true);
        ((android.widget.CheckBox) dialog.findViewById(R.id.hide_incomplete)).setChecked(true);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both settings are stored, and the graph redraws with its per-day label and header.
        assertEquals("data.pr.day", PersistentState.getGraphType());
        assertTrue(PersistentState.hideIncompleteDataGroups());
        waitFor(() -> page() != null && page().findViewById(R.id.pr_day_label).getVisibility() == View.VISIBLE
                && text(R.id.first_line).equals(act.getString(R.string.use_pr_day_header)));
    }
}
