/*
 * Runs the service end to end under Robolectric. Each test shows a login form in an activity and
 * sends fill and save requests through AutofillExample's helpers. It then checks the responses,
 * the datasets and the accounts kept behind the method channel. The settings screen and the
 * fallback to MainActivity's channel are covered too. Each test uses its own package name as the
 * account key.
 */
package uno.dudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static uno.dudou.AutofillExample.fill;
import static uno.dudou.AutofillExample.opens;
import static uno.dudou.AutofillExample.save;
import static uno.dudou.AutofillExample.shown;
import static uno.dudou.AutofillExample.structureOf;

import android.app.Activity;
import android.app.Application;
import android.service.autofill.Dataset;
import android.service.autofill.FillResponse;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutofillServiceTest {
    /**
     * Robolectric's setupService runs onCreate, so methodChannel is already bound.
     */
    final DudouAutofillService service = Robolectric.setupService(DudouAutofillService.class);
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    EditText[] typed(String username) {
        EditText[] fields = AutofillExample.showLoginForm(activity);
        String[] values = {username, username + "@example.com", "5550100", "pw-" + username};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
        return fields;
    }

    /**
     * Reads through a new channel, which still sees the service's saves because the account map is
     * static and shared by every channel. The reply comes before invokeMethod returns, so
     * account[0] is set when read. It is null when nothing is kept.
     */
    static Map stored(String key) {
        Map[] account = new Map[1];
        new io.flutter.plugin.common.MethodChannel(DudouAutofillService.CHANNEL_NAME).invokeMethod("getAccountByKey", key, new app.autofill.MethodResultAdapter(argument -> account[0] = (Map) argument, 1));
        return account[0];
    }

    @Test
    public void fillWithNoAccountStoredOffersToOpenTheApp() {
        EditText[] fields = AutofillExample.showLoginForm(activity);
        // Nothing is kept for com.example.none. The test expects one dataset on the first field
        // that opens MainActivity, shown as "Open app", and a SaveInfo that requires all four
        // field ids.
        FillResponse response = fill(service, structureOf(activity, "com.example.none")).get(0);
        assertEquals(25, response.getSaveInfo().getType());
        assertEquals(5, response.getSaveInfo().getFlags());
        assertEquals(4, response.getSaveInfo().getRequiredIds().length);
        Dataset dataset = response.getDatasets().get(0);
        assertEquals(1, response.getDatasets().size());
        assertEquals(fields[0].getAutofillId(), dataset.getFieldIds().get(0));
        assertEquals(MainActivity.class.getName(), opens(dataset));
        assertEquals("Open app", shown(dataset, 0));
    }

    @Test
    public void saveSendsTypedValuesUnderThePackage() {
        typed("ann");
        // The key comes from structureOf's package, and the stored map follows the order username,
        // email, phone, password.
        assertEquals("saved", save(service, structureOf(activity, "com.example.save")));
        assertEquals("{username=ann, email=ann@example.com, phone=5550100, password=pw-ann}", stored("com.example.save").toString());
    }

    @Test
    public void saveWithNoChannelFails() {
        // With both channels null, classifyFields invokes the flow with null. The test then
        // expects the save to fail with this message and nothing to be kept.
        service.methodChannel = null;
        MainActivity.sharedChannel = null;
        typed("bob");
        assertEquals("Failed to save data in Flutter.", save(service, structureOf(activity, "com.example.lost")));
        // stored binds its own channel, so it can still read the map even though the service's
        // channels are null.
        assertNull(stored("com.example.lost"));
    }

    @Test
    public void fillWithStoredAccountFillsEachField() {
        EditText[] fields = typed("cy");
        save(service, structureOf(activity, "com.example.fill"));
        Dataset dataset = fill(service, structureOf(activity, "com.example.fill")).get(0).getDatasets().get(0);
        // Each field shows its own value, except the password. Its label is "password for"
        // followed by the username, e-mail and phone joined by " | ", so the password is not
        // shown.
        String[] labels = {"cy", "cy@example.com", "5550100", "password for cy | cy@example.com | 5550100"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i].getAutofillId(), dataset.getFieldIds().get(i));
            assertEquals(fields[i].getText().toString(), dataset.getFieldValues().get(i).getTextValue().toString());
            assertEquals(labels[i], shown(dataset, i));
        }
        // With an account kept, the dataset has no authentication, so opens returns null.
        assertNull(opens(dataset));
    }

    @Test
    public void fillWithNoAccountFieldGivesSaveInfoOnly() {
        // There is a text node, so the request is not answered with null, but no word on it marks
        // an account field.
        EditText search = new EditText(activity);
        search.setHint("Search");
        activity.setContentView(search);
        FillResponse response = fill(service, structureOf(activity, "com.example.search")).get(0);
        // SaveInfo still names the one text node, while no dataset is offered.
        assertEquals(1, response.getSaveInfo().getRequiredIds().length);
        assertNull(response.getDatasets());
    }

    @Test
    public void fillWithNoTextFieldAnswersNothingToFill() {
        activity.setContentView(new TextView(activity));
        // The screen has no text-type node, so onFillRequest calls onSuccess(null), and the
        // callback records one null.
        assertEquals(Collections.singletonList(null), fill(service, structureOf(activity, "com.example.empty")));
    }

    @Test
    public void settingsButtonOpensTheApp() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView button = settings.findViewById(R.id.open_app);
        assertEquals("Open app", button.getText().toString());
        // Robolectric records the started activity rather than launching it, and
        // getNextStartedActivity reads it back.
        button.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveFallsBackToTheAppScreensChannel() {
        // Setting up MainActivity binds MainActivity.sharedChannel, which classifyFields uses once
        // the service's own channel is null.
        Robolectric.buildActivity(MainActivity.class).setup();
        service.methodChannel = null;
        typed("dee");
        assertEquals("saved", save(service, structureOf(activity, "com.example.shared")));
        assertEquals("dee", stored("com.example.shared").get("username"));
    }
}
