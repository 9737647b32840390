package app.autofill;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * Hands a method channel reply on to a callback. Kinds 0 (classifyFields) and 1 (getAccountByKey)
 * pass a Map reply, or null for anything else, an error or an unimplemented method. Kind 2
 * (saveAccountByKey) passes Boolean.TRUE only for a true reply, else Boolean.FALSE.
 */
public final class MethodResultAdapter implements MethodChannel.Result {
    public final Function1 callback;
    public final int kind;

    public MethodResultAdapter(Function1 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void success(Object result) {
        // Any kind other than 2 is handled like kinds 0 and 1.
        if (this.kind == 2) {
            // Boolean.TRUE.equals turns the string "true" and null into FALSE.
            this.callback.invoke(Boolean.valueOf(Boolean.TRUE.equals(result)));
        } else {
            this.callback.invoke(result instanceof Map ? result : null);
        }
    }

    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        // Errors and unimplemented methods reach the callback like a null reply: FALSE for kind 2,
        // null otherwise.
        success(null);
    }

    @Override
    public final void notImplemented() {
        success(null);
    }
}
