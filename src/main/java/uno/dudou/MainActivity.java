package uno.dudou;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.MethodChannel;

/**
 * The app's own screen. In the app it hosts the Flutter UI; here it only binds the channel that
 * the autofill service falls back to when it has none of its own.
 */
public class MainActivity extends Activity {
    public static MethodChannel sharedChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static outlives the activity; each create replaces it with a new channel.
        sharedChannel = new MethodChannel(DudouAutofillService.CHANNEL_NAME);
    }
}
