package app.autofill;

import I1.l_2;

import android.service.autofill.SaveCallback;

import uno.dudou.DudouAutofillService;

import y1.h_2;

public final class SaveResultHandler implements l_2 {
    public final SaveCallback callback;

    public SaveResultHandler(SaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public final Object e(Object argument) {
        // The argument must be a non-null Boolean, or unboxing throws.
        boolean success = ((Boolean) argument).booleanValue();
        int autofillFlag = DudouAutofillService.LOG_FLAG;
        SaveCallback saveCallback = this.callback;
        // Exactly one of onSuccess or onFailure is called for each result.
        if (success) {
            saveCallback.onSuccess();
        } else {
            saveCallback.onFailure("Failed to save data in Flutter.");
        }
        return h_2.a;
    }
}
