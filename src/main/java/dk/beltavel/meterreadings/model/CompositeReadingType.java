/*
 * Describes a virtual meter built from a list of sub meters, each pairing a meter with a weighting
 * factor. Its price per unit and fixed price are sums of each sub meter's price times its factor.
 * Its currency follows the first sub meter, so adding, removing or clearing sub meters changes all
 * three. Interval, maximum value and meter type are fixed answers rather than stored values.
 */
package dk.beltavel.meterreadings.model;

import dk.beltavel.meterreadings.gui.configuration.MeterLoaderHelper;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * A meter which consists of two or more meter subtypes combined
 */
public class CompositeReadingType implements ReadingType {

    private static final long serialVersionUID = -6812182291895715014L;
    /**
     * Kept in insertion order, and the first entry decides the currency. getSubTypes hands out
     * this same list, so edits made through it also change the computed prices.
     */
    private List<MeterLoaderHelper.VirtualMeterSubMeter> subTypes = new ArrayList<MeterLoaderHelper.VirtualMeterSubMeter>();
    private int id;
    private String name;
    private String unit;

    public CompositeReadingType(int id, String name, String unit) {
        this.id = id;
        this.name = name;
        this.unit = unit;
    }

    public void addSubMeter(MeterLoaderHelper.VirtualMeterSubMeter subMeter) {
        subTypes.add(subMeter);
    }

    public void removeMeter(int meterGroupId) {
        // Removes only the first sub meter with a matching meterGroupId. The break is required
        // because continuing the for-each loop after remove would throw
        // ConcurrentModificationException.
        for (MeterLoaderHelper.VirtualMeterSubMeter subType : subTypes) {
            if (subType.meterGroupId == meterGroupId) {
                subTypes.remove(subType);
                break;
            }
        }
    }
    public void clearSubtypeMeters() {
        subTypes.clear();
    }

    public List<MeterLoaderHelper.VirtualMeterSubMeter> getSubTypes() {
        return subTypes;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return name;
    }

    public void setDescription(String description) {
        name = description;
    }

    @Override
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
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
        return SimpleReadingType.MeterType.VIRTUAL;
    }

    /**
     * Currency - implicitly defined as the currency of the first subtype
     */
    @Override
    public String getCurrency() {
        // With no sub meters, the symbol of the default locale's currency is used instead.
        return (subTypes.size() > 0) ? subTypes.get(0).meter.getCurrency() : DecimalFormatSymbols.getInstance().getCurrencySymbol();
    }

    /**
     * Return the composite price pr unit of all individual sub meters
     */
    @Override
    public double getPricePrUnit() {
        double pricePrUnit = 0;
        for (int i = 0; i < subTypes.size(); i++) {
            // Example: factors 1.0 and 0.25 with prices 2.0 and 4.0 give 2.0 + 1.0 = 3.0. An empty
            // list gives 0.
            pricePrUnit += subTypes.get(i).factor * subTypes.get(i).meter.getPricePrUnit();
        }
        return pricePrUnit;
    }

    /**
     * Return the composite fixed price of all individual sub meters
     */
    @Override
    public double getFixedPrice() {
        double fixedPrice = 0;
        for (int i = 0; i < subTypes.size(); i++) {
            fixedPrice += subTypes.get(i).factor * subTypes.get(i).meter.getFixedPrice();
        }
        return fixedPrice;
    }
}
