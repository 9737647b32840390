package y1;

import android.app.assist.AssistStructure;
import android.view.autofill.AutofillId;

/** One field found on screen: its view node, its autofill id and whether it has focus. */
public final class f_2 {
    public final AssistStructure.ViewNode f;
    public final AutofillId g;
    public final boolean h;

    public f_2(AssistStructure.ViewNode node, AutofillId autofillId, boolean focused) {
        this.f = node;
        this.g = autofillId;
        this.h = focused;
    }
}
