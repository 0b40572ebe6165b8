package pl.sellero.sfa.adapters.row;

import java.util.Date;

/**
 * Data model for a list row with three text rows.
 * It has an active flag and optional extra fields.
 *
 */

public class TripleRowItem {
    public String firstRow;
    public String secondRow;
    /**
     * Null unless set, so a row may carry only two lines of text. The extra fields below are
     * optional and default to zero, null or false.
     */
    public String thirdRow = null;
    public boolean isActive;
    public int itemId;
    public Date creationDate;

    public boolean showCheckMarkView = false;

    // optional additional field
    public int extraInt1;
    public int extraInt2;
    public int extraInt3;
    public int extraInt4;
    public int extraInt5;
    public String extraString1;
    public boolean extraBoolean1;
}
