/*
 * Turns the Boolean result of a save call into the platform SaveCallback, reporting success or a
 * fixed failure message.
 */
package app.autofill;

import android.service.autofill.SaveCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SaveResultHandler implements Function1 {
    public final SaveCallback callback;

    public SaveResultHandler(SaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object argument) {
        // Unboxes without a null check, so the argument must be a non-null Boolean.
        boolean success = ((Boolean) argument).booleanValue();
        if (success) {
            callback.onSuccess();
        } else {
            callback.onFailure("Failed to save data in Flutter.");
        }
        return Unit.INSTANCE;
    }
}
