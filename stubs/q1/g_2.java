// Stand-in for Flutter's method channel result interface (MethodChannel.Result), under a short
// name in the channel's package. Flutter's engine is not part of this project.
package q1;

public interface g_2 {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
