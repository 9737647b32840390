// Stand-in for Flutter's method channel (MethodChannel), under the short name the decompiled code
// uses. Flutter's engine and the app's Dart side can't run here: a call goes straight to
// DartSide, the plain stand-in for the Dart side, which answers it at once.
package q1;

public final class h_2 {
    public final String name;

    public h_2(String name) {
        this.name = name;
    }

    public final void a(String method, Object arguments, g_2 result) {
        DartSide.onMethodCall(method, arguments, result);
    }
}
