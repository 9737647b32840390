// Stand-in for Flutter's method channel, which can't be had here. Flutter's engine and the app's
// Dart side can't run here either: a call is answered at once, as a plain stand-in for the Dart
// side. It keeps accounts in memory, shared by every channel: saveAccountByKey keeps "data" under
// "key" and answers true, getAccountByKey answers the map kept under the key, or null. Any other
// method, classifyFields among them (the Dart side's own classifier is not here), is answered as
// not implemented.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class MethodChannel {
    private static final Map ACCOUNTS = new HashMap();

    public final String name;

    /**
     * Unlike Flutter's constructor, which also needs a BinaryMessenger, this one takes only the
     * name.
     */
    public MethodChannel(String name) {
        this.name = name;
    }

    public final void invokeMethod(String method, Object arguments, Result result) {
        if ("saveAccountByKey".equals(method)) {
            Map request = (Map) arguments;
            ACCOUNTS.put(request.get("key"), request.get("data"));
            result.success(Boolean.TRUE);
        } else if ("getAccountByKey".equals(method)) {
            result.success(ACCOUNTS.get(arguments));
        } else {
            result.notImplemented();
        }
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
