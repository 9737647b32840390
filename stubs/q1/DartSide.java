// Plain stand-in for the app's Dart side, which answers the method channel in the real app. It
// keeps accounts in memory, shared by every channel: saveAccountByKey keeps "data" under "key"
// and answers true, getAccountByKey answers the map kept under the key, or null. Any other
// method, classifyFields among them (the Dart side's own classifier is not here), is answered as
// not implemented.
package q1;

import java.util.HashMap;
import java.util.Map;

public final class DartSide {
    private static final Map ACCOUNTS = new HashMap();

    private DartSide() {
    }

    static void onMethodCall(String method, Object arguments, g_2 result) {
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
}
