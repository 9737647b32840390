/*
 * Click handler that opens the app's own launcher entry from the settings screen, and does nothing
 * when the package manager has no launch intent for it.
 */
package app.autofill;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import uno.dudou.SettingsActivity;

public final class OpenAppClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public OpenAppClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
