/*
 * Dependency exception reporting a sum that is too high; it carries whether saving must be
 * blocked, plus the total field name and a single string of column field names.
 */
package pl.sellero.sfa.functions.exception;

public class SumTooHighException extends DependancyException {
    private boolean blockSave;
    private String totalFieldName;
    private String columnFieldNames;

    /**
     * The arguments come in the order blockSave, column names, total field name, which is not the
     * order of the field declarations.
     */
    public SumTooHighException(boolean blockSave, String columnNames, String totalFieldName) {
        this.blockSave = blockSave;
        this.columnFieldNames = columnNames;
        this.totalFieldName = totalFieldName;
    }

    public String getColumnFieldNames() {
        return columnFieldNames;
    }

    public String getTotalFieldName() {
        return totalFieldName;
    }

    public boolean isBlockSave() {
        return blockSave;
    }
}
