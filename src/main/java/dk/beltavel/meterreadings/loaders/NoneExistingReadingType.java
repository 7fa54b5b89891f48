package dk.beltavel.meterreadings.loaders;

import dk.beltavel.meterreadings.model.ReadingType;
import dk.beltavel.meterreadings.model.SimpleReadingType;

/**
 * Null-object ReadingType for a meter that does not exist. Every getter returns a fixed empty
 * value: id 0, empty description, unit and currency, NONE interval and meter type, and zero max
 * value and prices. Unlike the loaders' fallback type, whose id is -1, this one reports id 0.
 */
public class NoneExistingReadingType implements ReadingType {

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getUnit() {
        return "";
    }

    @Override
    public SimpleReadingType.Interval getInterval() {
        return SimpleReadingType.Interval.NONE;
    }

    @Override
    public int getMaxMeterValue() {
        return 0;
    }

    @Override
    public SimpleReadingType.MeterType getMeterType() {
        return SimpleReadingType.MeterType.NONE;
    }

    @Override
    public String getCurrency() {
        return "";
    }

    @Override
    public double getPricePrUnit() {
        return 0.0;
    }

    @Override
    public double getFixedPrice() {
        return 0.0;
    }
}
