package uno.dudou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.content.IntentSender;
import android.os.ICancellationSignal;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: plays the Android system for the autofill service. It shows another app's login
 * form, sends the service a fill request, a save request with typed values and a fill request
 * again, then opens the service's settings screen and clicks its button. Run it with
 * mvn -q test -Dtest=AutofillExample -Dapp=... -Dusername=... -Demail=... -Dphone=... -Dpassword=...
 */
@RunWith(RobolectricTestRunner.class)
public class AutofillExample {
    /** Another app's login form: username (told by its hint text), e-mail, phone and password. */
    static EditText[] showLoginForm(Activity activity) {
        EditText[] fields = new EditText[4];
        // The username field is plain text, so only its hint text lets typeOf find it. The others
        // go by input type.
        int[] inputTypes = {InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD};
        LinearLayout form = new LinearLayout(activity);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(activity);
            fields[i].setInputType(inputTypes[i]);
            form.addView(fields[i]);
        }
        // Lowercased, this becomes "user name", which contains "user".
        fields[0].setHint("User name");
        activity.setContentView(form);
        return fields;
    }

    /** What the system hands the service: the activity's views, as the other app's. */
    static AssistStructure structureOf(Activity activity, String packageName) {
        AssistStructure structure = new AssistStructure(activity, true, 0);
        // The service keys stored accounts by this package name, so each test uses its own to keep
        // accounts apart.
        structure.setActivityComponent(new ComponentName(packageName, packageName + ".LoginActivity"));
        return structure;
    }

    static ArrayList<FillContext> contexts(AssistStructure structure) {
        ArrayList<FillContext> contexts = new ArrayList<>();
        // One context, request id 1, with the window's root as focus. The service reads only the
        // last context's structure.
        contexts.add(new FillContext(1, structure, structure.getWindowNodeAt(0).getRootViewNode().getAutofillId()));
        return contexts;
    }

    /** A FillCallback that adds each answer to answers. */
    static FillCallback fillCallback(ArrayList<FillResponse> answers) {
        // The 1 is the request id. onFailure throws, so a failed fill stops the test.
        return new FillCallback(new IFillCallback.Stub() {
            @Override
            public void onCancellable(ICancellationSignal cancellation) {
            }

            @Override
            public void onSuccess(FillResponse response) {
                answers.add(response);
            }

            @Override
            public void onFailure(int requestId, CharSequence message) {
                throw new AssertionError(message);
            }
        }, 1);
    }

    /** A SaveCallback that puts "saved", or the failure message, in answer[0]. */
    static SaveCallback saveCallback(String[] answer) {
        // Built by reflection around a binder stub whose callbacks record the answer.
        return ReflectionHelpers.callConstructor(SaveCallback.class, ClassParameter.from(ISaveCallback.class, new ISaveCallback.Stub() {
            @Override
            public void onSuccess(IntentSender intentSender) {
                answer[0] = "saved";
            }

            @Override
            public void onFailure(CharSequence message) {
                answer[0] = message.toString();
            }
        }));
    }

    /** Sends a fill request and returns what the service answered, one entry an answer. */
    static ArrayList<FillResponse> fill(DudouAutofillService service, AssistStructure structure) {
        ArrayList<FillResponse> answers = new ArrayList<>();
        // The channel here answers at once, so answers is complete when onFillRequest returns. The
        // cancellation signal is passed as null.
        service.onFillRequest(new FillRequest(1, contexts(structure), new ArrayList<>(), null, 0, null, null), null, fillCallback(answers));
        return answers;
    }

    /** Sends a save request and returns "saved", or the failure message. */
    static String save(DudouAutofillService service, AssistStructure structure) {
        String[] answer = new String[1];
        service.onSaveRequest(new SaveRequest(contexts(structure), null, null), saveCallback(answer));
        // Stays null if neither callback ran.
        return answer[0];
    }

    /** The text that a dataset's presentation of field i shows. */
    static String shown(Dataset dataset, int i) {
        // Inflates the RemoteViews presentation and assumes its root view is a TextView.
        return ((TextView) dataset.getFieldPresentation(i).apply(RuntimeEnvironment.getApplication(), null)).getText().toString();
    }

    /** The activity that a dataset's authentication opens, or null. */
    static String opens(Dataset dataset) {
        IntentSender authentication = dataset.getAuthentication();
        // Reads the intent back out of the Robolectric pending intent behind the IntentSender.
        return authentication == null ? null : shadowOf(((RoboIntentSender) authentication).getPendingIntent()).getSavedIntent().getComponent().getClassName();
    }

    static void print(String step, FillResponse response) {
        System.out.println(step + ": SaveInfo covers " + response.getSaveInfo().getRequiredIds().length + " ids");
        // Null datasets means the response carries save info only.
        if (response.getDatasets() == null) {
            System.out.println("  no dataset");
            return;
        }
        for (Dataset dataset : response.getDatasets()) {
            System.out.println("  dataset, opens app: " + opens(dataset));
            for (int i = 0; i < dataset.getFieldValues().size(); i++) {
                System.out.println("    value \"" + dataset.getFieldValues().get(i).getTextValue() + "\" shown as \"" + shown(dataset, i) + "\"");
            }
        }
    }

    @Test
    public void run() {
        // Each value falls back to a default when its system property is not given.
        String app = System.getProperty("app", "com.example.shop");
        String[] values = {System.getProperty("username", "user1"), System.getProperty("email", "user1@example.com"), System.getProperty("phone", "5550100"), System.getProperty("password", "s3cret")};
        DudouAutofillService service = Robolectric.setupService(DudouAutofillService.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText[] fields = showLoginForm(activity);

        print("1. fill, nothing stored for " + app, fill(service, structureOf(activity, app)).get(0));
        for (int i = 0; i < fields.length; i++) {
            // Typed text is captured when a structure is built, so the save below builds a new one
            // after setText.
            fields[i].setText(values[i]);
        }
        System.out.println("2. save: " + save(service, structureOf(activity, app)));
        print("3. fill again", fill(service, structureOf(activity, app)).get(0));

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView button = settings.findViewById(R.id.open_app);
        button.performClick();
        // Null when the click started no activity.
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("4. settings button \"" + button.getText() + "\" started " + (started == null ? null : started.getComponent().getClassName()));
    }
}
