/*
 * An EditText that can refuse paste actions from its text context menu. After
 * setContextMenuItemBlocked(true), paste, paste-as-plain-text and the CLIPBOARD_ID item are
 * swallowed, and every other item goes to the normal AppCompat handling. Blocking is off until the
 * setter is called.
 */
package pl.sellero.sfa.functions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class ContextMenuEditText extends AppCompatEditText {

    private static final int CLIPBOARD_ID = 16908869;
    private boolean contextMenuItemBlocked;

    public void setContextMenuItemBlocked(boolean contextMenuItemBlocked) {
        this.contextMenuItemBlocked = contextMenuItemBlocked;
    }

    public ContextMenuEditText(Context context) {
        super(context);
    }

    public ContextMenuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Returning false reports the item as not handled, so the text stays unchanged.
        if (contextMenuItemBlocked && (id == android.R.id.paste || id == android.R.id.pasteAsPlainText || id == CLIPBOARD_ID)) {
            return false;
        }
        return super.onTextContextMenuItem(id);
    }
}
