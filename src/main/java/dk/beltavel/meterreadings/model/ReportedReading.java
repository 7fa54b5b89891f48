/*
 * Collects what a user enters for one meter: the value, an optional comment and a validity flag.
 * The header, unit, id and interval are read from the meter type given at construction.
 */
package dk.beltavel.meterreadings.model;

import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;

/**
 * Value object used for passing around readings reported by the user
 *
 */
public class ReportedReading implements Serializable {

    private static final long serialVersionUID = -8549310100588955833L;
    private float reading;
    private String comment;
    /**
     * Starts as false, so a reading counts as valid only after setValidity(true) is called.
     */
    private boolean isValid = false;
    private final ReadingType type;

    public ReportedReading(ReadingType meterType) {
        this.type = meterType;
    }

    public int getReadingTypeId() {
        return type.getId();
    }

    public String getHeader() {
        return this.type.getDescription();
    }

    public Spanned getUnit() {
        // The unit text is parsed as HTML, so markup in it is rendered rather than shown
        // literally.
        return Html.fromHtml(type.getUnit());
    }

    public void setReading(float reading) {
        this.reading = reading;
    }

    public float getReading() {
        return reading;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public SimpleReadingType.Interval getInterval() {
        return type.getInterval();
    }

    /**
     * Mark whether this reading is valid.
     */
    public void setValidity(boolean b) {
        this.isValid = b;
    }

    /**
     * @return true if the reading has been marked as valid
     */
    public boolean isValid() {
        return isValid;
    }
}
