package dk.beltavel.meterreadings.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dk.beltavel.meterreadings.AppTest;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The usage rules the graphs and the list rest on.
 */
public class StandardReadingsModelTest extends AppTest {

    private static long day(int month, int day) {
        return new GregorianCalendar(2025, month, day).getTimeInMillis();
    }

    @Test
    public void usageIsSpreadOverGroupsByTimeAcrossRolloverAndMeterReplacement() {
        StandardReadingsModel model = new StandardReadingsModel(new SimpleReadingType(1, "Power", "kWh",
                SimpleReadingType.Interval.MONTHLY, 10000, SimpleReadingType.MeterType.STANDARD, "kr", 2.0, 1200.0));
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
}
