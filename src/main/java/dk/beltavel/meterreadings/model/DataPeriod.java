/*
 * Lists the time spans a grouped view can cover, and maps stored text back to a constant.
 */
package dk.beltavel.meterreadings.model;

/**
 * The different presentation periods for a given {@link DataGroup}
 */
public enum DataPeriod {
	CURRENT_MONTH, CURRENT_YEAR, LAST_MONTH, LAST_YEAR, ALL;


    /**
     * Returns the enum DataPeriod, represented by the given string.
     *
     * @param period The string representation of a given DataPeriod
     * @return The DataPeriod that the string represented, or null if none matches.
     */
    public static DataPeriod fromString(String period) {
        for (DataPeriod p : DataPeriod.values()) {
            // Requires an exact, case-sensitive name match; anything else, including null, gives
            // null.
            if (p.toString().equals(period)) {
                return p;
            }
        }
        return null;
    }
}
