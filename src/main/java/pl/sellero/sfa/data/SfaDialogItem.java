package pl.sellero.sfa.data;

/**
 * Plain data holder for a dialog. Its int constants group dialog kinds, form types and button
 * sets, and its fields are set directly.
 */
public class SfaDialogItem {
    // simple message box
    public static final int MESSAGE_BOX = 1;
    // report dialog
    public static final int REPORT = 2;
    // form header dialog
    public static final int FORM_HEADER = 3;

    // form type:old form
    public static final int OLD_FORM_TYPE = 1;
    // form type:new form
    public static final int NEW_FORM_TYPE = 2;

    // button types:OK
    public static final int BUTTON_TYPE_OK = 1;
    // button types: YES and NO
    public static final int BUTTON_TYPE_YES_NO = 2;

    public int dialogId;
    public int dialogType;
    public int reportId;
    public int formId;
    //form type
    public int formType;
    public String title;
    public String content;
    //sql Id
    public int preSqlId;
    public int confirmSqlId;
    public int cancelSqlId;

    /**
     * Boxed, so unlike the int fields it can be null when unset.
     */
    public Integer measureable;
    public int buttonsType;
    public DialogEvent eventType;

    public enum DialogEvent {
        START_OF_WORK_EVENT,
        END_OF_WORK_EVENT,

        START_OF_VISIT_EVENT,
        END_OF_VISIT_EVENT,

        FORM_OPEN_EVENT,
        FORM_CLOSE_EVENT,
        INSIDE_FORM_EVENT
    }
}
