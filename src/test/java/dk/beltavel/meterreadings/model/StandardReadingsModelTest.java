package dk.beltavel.meterreadings.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dk.beltavel.meterreadings.AppTest;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The usage rules the graphs and the list rest on.
 */
public class StandardReadingsModelTest extends AppTest {

    private static long day(int month, int day) {
        return new GregorianCalendar(2025, month, day).getTimeInMillis();
    }

    private static StandardReadingsModel powerModel() {
        return new StandardReadingsModel(new SimpleReadingType(1, "Power", "kWh",
                SimpleReadingType.Interval.MONTHLY, 10000, SimpleReadingType.MeterType.STANDARD, "kr", 2.0, 1200.0));
    }

    @Test
    public void usageIsSpreadOverGroupsByTimeAcrossRolloverAndMeterReplacement() {
        StandardReadingsModel model = powerModel();
        model.addReading(1, day(0, 1), 5000);
        model.addReading(2, day(0, 11), 5100);
        model.addReading(3, day(0, 11), 9900); // a new meter at the same time uses nothing
        model.addReading(4, day(0, 21), 100); // past the meter's maximum: 200
        model.addReading(5, day(1, 10), 300); // 200 in 20 days, 11 of them in January
        model.addReading(6, day(1, 20), 350);

        assertArrayEquals(new double[]{410, 140},
                model.getUsage(new Date(day(2, 1)), DataGroup.MONTH, DataPeriod.CURRENT_YEAR, false), 0.01);
        assertEquals(410, model.getUsageInGroup(new Date(day(0, 15)), DataGroup.MONTH), 0.01);
        assertEquals(410 / 31.0, model.getUsagePrDayInGroup(new Date(day(0, 15)), DataGroup.MONTH), 1e-6);
        assertEquals(0, model.getPeriods().get(1).getUsage(), 0.01);
        assertTrue(model.getPeriods().get(1).isMeterReplaced());
        assertEquals(model.getPeriods().get(4), model.getPeriodWithEndingReading(model.getLastReading()));
        assertTrue(model.isPartialDataSet(2025));

        // A month's cost is its usage times the price plus a twelfth of the yearly fixed price.
        assertArrayEquals(new double[]{920, 0}, model.getCost(new double[]{410, 0}, DataGroup.MONTH), 0.01);
    }

    @Test
    public void averageCountsAGroupHoldingAllReadingsAndKeepsEachPartialGroupsFlagApart() {
        StandardReadingsModel model = powerModel();
        model.addReading(1, day(1, 1), 5000);
        model.addReading(2, day(2, 1), 5100);
        model.addReading(3, day(2, 11), 5150);
        // All readings lie in 2025, the only complete year: its 150 in 38 days scaled to the year.
        Date later = new GregorianCalendar(2026, 5, 1).getTime();
        assertEquals(150 * 365 / 38.0, model.getAverageUsage(later, DataGroup.YEAR, DataPeriod.ALL, false, true), 0.01);

        // March 1 to 20 is a partial month: left out, the average is February's 100.
        Date march20 = new Date(day(2, 20));
        double withPartial = model.getAverageUsage(march20, DataGroup.MONTH, DataPeriod.CURRENT_YEAR, true, false);
        assertEquals(100, model.getAverageUsage(march20, DataGroup.MONTH, DataPeriod.CURRENT_YEAR, true, true), 0.01);
        assertTrue(withPartial != 100);
    }

    @Test
    public void aWeekAcrossNewYearRunsFromItsMondayToTheNext() {
        Date dec31 = new GregorianCalendar(2024, 11, 31, 10, 0).getTime();
        assertEquals(new GregorianCalendar(2024, 11, 30).getTime(), DataGroup.getStartDateForGroup(dec31, DataGroup.WEEK));
        assertEquals(new GregorianCalendar(2025, 0, 6).getTime(), DataGroup.getEndDateForGroup(dec31, DataGroup.WEEK));
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("da", "DK")); // weeks of at least four days: Jan 1 2027 is in 2026's week 53
        try {
            Date jan1 = new GregorianCalendar(2027, 0, 1, 10, 0).getTime();
            assertEquals(new GregorianCalendar(2026, 11, 28).getTime(), DataGroup.getStartDateForGroup(jan1, DataGroup.WEEK));
            assertEquals(new GregorianCalendar(2027, 0, 4).getTime(), DataGroup.getEndDateForGroup(jan1, DataGroup.WEEK));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
