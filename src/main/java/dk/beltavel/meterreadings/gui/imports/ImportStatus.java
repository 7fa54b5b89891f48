/*
 * Holds one import's outcome: row, duplicate, failure and meter counts plus flags, all starting at
 * zero or false, so an untouched instance reports failure.
 */
package dk.beltavel.meterreadings.gui.imports;

public class ImportStatus {
    
    public int rowsImported;
    public int duplicateRows;
    public int rowsFailed;
    public int metersImported;
    public boolean databaseReplaced;
    public boolean success;
    public enum RowStatus {OK, DUPLICATE, FAILED}
    
    public ImportStatus() {
        rowsImported = 0;
        duplicateRows = 0;
        rowsFailed = 0;
        metersImported = 0;
        databaseReplaced = false;
        success = false;
    }
}
