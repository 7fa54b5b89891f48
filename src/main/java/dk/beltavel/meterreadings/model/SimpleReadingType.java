/*
 * Holds one reading type: its description, unit, reading interval, meter maximum, meter kind and
 * pricing. The constructor sets all of these, and setters change each one except the id. Two
 * nested enums map between one-letter keys, list positions and values, with NONE as the fallback
 * for anything that matches no key or position. getCurrency is the only getter with logic: an
 * unset currency falls back to the locale's symbol.
 */
package dk.beltavel.meterreadings.model;

import java.text.DecimalFormatSymbols;

public class SimpleReadingType implements ReadingType {

    private static final long serialVersionUID = -499239808565620223L;

    /**
     * Reading interval, stored and looked up by a one-letter key; NONE has the empty key and
     * stands for no interval or an unknown one.
     */
    public static enum Interval {
        MONTHLY("M"), WEEKLY("W"), DAILY("D"), NONE("");
        private String key;

        private Interval(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Linear search over all values comparing keys: "W" gives WEEKLY, while an unknown key or
         * null gives NONE, and so does "" because it is NONE's own key.
         */
        public static Interval getInterval(String key) {
            for (Interval i : Interval.values()) {
                if (i.getKey().equals(key)) {
                    return i;
                }
            }
            return Interval.NONE;
        }

        /**
         * Positions follow declaration order, so 0, 1 and 2 give MONTHLY, WEEKLY and DAILY, and 3
         * or any larger position gives NONE.
         */
        public static Interval getInterval(int pos) {
            return pos < Interval.values().length ? Interval.values()[pos] : Interval.NONE;
        }


        /**
         * Inverse of getInterval(int) for the three real intervals only; NONE and null both give
         * -1 rather than NONE's declaration index 3, so a round trip through getInterval(int) is
         * exact only for MONTHLY, WEEKLY and DAILY.
         */
        public static int getPosition(Interval interval) {
            if (interval == null) {
                return -1;
            } else {
                switch (interval) {
                    case MONTHLY:
                        return 0;
                    case WEEKLY:
                        return 1;
                    case DAILY:
                        return 2;
                }
            }
            return -1;
        }
    }

    ;

    /**
     * Kind of meter, keyed like Interval: "M" for STANDARD, "G" for GROUP, "V" for VIRTUAL, and
     * NONE with the empty key as fallback. "M" is also MONTHLY's key in Interval, so a key only
     * has meaning together with the enum it is looked up in.
     */
    public static enum MeterType {
        STANDARD("M"), GROUP("G"), VIRTUAL("V"), NONE("");

        private String key;

        private MeterType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public static MeterType getMeterType(String key) {
            for (MeterType i : MeterType.values()) {
                if (i.getKey().equals(key)) {
                    return i;
                }
            }
            return MeterType.NONE;
        }

        public static MeterType getMeterType(int pos) {
            return pos < MeterType.values().length ? MeterType.values()[pos] : MeterType.NONE;
        }

        /**
         * Returns 0 to 2 for the three real kinds and -1 for NONE or null, which matches
         * getMeterType(int) only for those three.
         */
        public static int getPosition(MeterType meterType) {
            if (meterType == null) {
                return -1;
            } else {
                switch (meterType) {
                    case STANDARD:
                        return 0;
                    case GROUP:
                        return 1;
                    case VIRTUAL:
                        return 2;
                }
            }
            return -1;
        }

    }

    ;

    private int id;
    private String description;
    private String unit;
    private Interval interval;
    private int maxMeterValue;
    private MeterType meterType;
    private String currency;
    private double pricePrUnit;
    private double fixedPrice;

    /**
     * Stores every argument as given without checks; interval and meterType may be null, in which
     * case the getPosition methods give -1 for them.
     */
    public SimpleReadingType(int id, String description, String unit,
                             Interval interval, int maxMeterValue, MeterType meterType, String currency, double pricePrUnit, double fixedPrice) {
        this.id = id;
        this.description = description;
        this.unit = unit;
        this.interval = interval;
        this.maxMeterValue = maxMeterValue;
        this.meterType = meterType;
        this.currency = currency;
        this.pricePrUnit = pricePrUnit;
        this.fixedPrice = fixedPrice;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    @Override
    public int getMaxMeterValue() {
        return maxMeterValue;
    }

    public void setMaxMeterValue(int maxMeterValue) {
        this.maxMeterValue = maxMeterValue;
    }

    @Override
    public MeterType getMeterType() {
        return meterType;
    }

    public void setMeterType(MeterType meterType) {
        this.meterType = meterType;
    }

    @Override
    public String getCurrency() {
        // fallback to default currency
        if (currency == null || currency.equals("")) {
            // A null or empty currency yields the symbol for the default locale's currency, so the
            // result can change with the device locale. A locale without a country gives the
            // generic currency sign.
            return DecimalFormatSymbols.getInstance().getCurrencySymbol();
        } else {
            return currency;
        }
    }

    @Override
    public double getPricePrUnit() {
        return pricePrUnit;
    }

    @Override
    public double getFixedPrice() {
        return fixedPrice;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPricePrUnit(double pricePrUnit) {
        this.pricePrUnit = pricePrUnit;
    }

    public void setFixedPrice(double fixedPrice) {
        this.fixedPrice = fixedPrice;
    }
}
