package app.autofill;

import android.app.assist.AssistStructure;
import android.view.autofill.AutofillId;

/** One field found on screen: its view node, its autofill id and whether it has focus. */
public final class AccountField {
    /**
     * Fixed at construction. focused is a snapshot taken when the field is found and does not
     * follow later focus changes.
     */
    public final AssistStructure.ViewNode node;
    public final AutofillId autofillId;
    public final boolean focused;

    public AccountField(AssistStructure.ViewNode node, AutofillId autofillId, boolean focused) {
        this.node = node;
        this.autofillId = autofillId;
        this.focused = focused;
    }
}
