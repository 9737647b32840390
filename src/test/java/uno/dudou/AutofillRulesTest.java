/*
 * Checks the classification rules one at a time under Robolectric. It covers typeFromHint's words,
 * the order of evidence and the first-wins rule in findAccountFields, and how an AutofillFlow uses
 * a classifyFields answer. It also covers what MethodResultAdapter passes on. Forms are built in a
 * real activity and read back through an AssistStructure, so the autofill ids asserted are the
 * views' own.
 */
package uno.dudou;

import static org.junit.Assert.assertEquals;
import static uno.dudou.AutofillExample.structureOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.service.autofill.FillResponse;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.autofill.AccountFields;
import app.autofill.AutofillFlow;
import app.autofill.FieldClassifier;
import app.autofill.FieldType;
import app.autofill.MethodResultAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutofillRulesTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Adds an EditText with the given input type and hint text, which may be null, and returns it
     * for id checks.
     */
    EditText add(LinearLayout form, int inputType, String hint) {
        EditText field = new EditText(activity);
        field.setInputType(inputType);
        field.setHint(hint);
        form.addView(field);
        return field;
    }

    @Test
    public void typeFromHintKnowsTheDartSidesAndAndroidsWords() {
        // "name" is none of the switch's cases, so it expects null. "emailAddress" and
        // "passwordAuto" stand for Android's own hint words.
        String[] hints = {"username", "email", "emailAddress", "phone", "password", "passwordAuto", "name"};
        FieldType[] types = {FieldType.USERNAME, FieldType.EMAIL, FieldType.EMAIL, FieldType.PHONE, FieldType.PASSWORD, FieldType.PASSWORD, null};
        for (int i = 0; i < hints.length; i++) {
            // The hint word is the assertion message, naming the failing case.
            assertEquals(hints[i], types[i], FieldClassifier.typeFromHint(hints[i]));
        }
    }

    @Test
    public void findAccountFieldsTakesHintsThenInputTypeThenHintTextAndKeepsTheFirst() {
        int email = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        LinearLayout form = new LinearLayout(activity);
        // Each view tests one rule. "Search" holds no account word, so it is untyped. The next
        // view has an e-mail input type, but its "username" hint comes first. The one after has a
        // web e-mail variation with hint text "Phone", and input type beats hint text, so it is
        // e-mail. The second plain e-mail field loses to it. "Phone number" is typed only by its
        // hint text, and the number password by its input type.
        add(form, InputType.TYPE_CLASS_TEXT, "Search");
        EditText username = add(form, email, null);
        username.setAutofillHints("username");
        EditText emailField = add(form, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, "Phone");
        add(form, email, null);
        EditText phone = add(form, InputType.TYPE_CLASS_TEXT, "Phone number");
        EditText password = add(form, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, null);
        activity.setContentView(form);
        AccountFields fields = FieldClassifier.findAccountFields(structureOf(activity, "com.example.rules"));
        assertEquals(username.getAutofillId(), fields.username.autofillId);
        assertEquals(emailField.getAutofillId(), fields.email.autofillId);
        assertEquals(phone.getAutofillId(), fields.phone.autofillId);
        assertEquals(password.getAutofillId(), fields.password.autofillId);
    }

    @Test
    public void anyClassifiedFieldReplacesTheHeuristicFields() {
        DudouAutofillService service = Robolectric.setupService(DudouAutofillService.class);
        EditText[] form = AutofillExample.showLoginForm(activity);
        form[0].setText("u");
        form[2].setText("5550100");
        AssistStructure structure = structureOf(activity, "com.example.classified");
        ArrayList nodes = FieldClassifier.textNodes(structure);
        // "field_N" names position N of nodeIndexes, here the nodes in reverse.
        ArrayList<Integer> nodeIndexes = new ArrayList<>(Arrays.asList(3, 2, 1, 0));
        // field_1 is position 1 of nodeIndexes, which holds node index 2. That node is form[2],
        // the phone field holding 5550100, and the answer calls it username.
        Map answer = Collections.singletonMap("field_1", "username");
        String[] saved = new String[1];
        // The flow is invoked directly with the answer, without going through the channel.
        new AutofillFlow(structure, nodeIndexes, nodes, "com.example.classified", service, AutofillExample.saveCallback(saved)).invoke(answer);
        assertEquals("saved", saved[0]);
        // Only the classified field is kept. The heuristic e-mail, phone and password fields are
        // not merged in, so they store null.
        assertEquals("{username=5550100, email=null, phone=null, password=null}", AutofillServiceTest.stored("com.example.classified").toString());
        ArrayList<FillResponse> answers = new ArrayList<>();
        new AutofillFlow(structure, nodeIndexes, nodes, AutofillExample.fillCallback(answers), service, "com.example.classified").invoke(answer);
        // The fill dataset likewise covers only the one classified field.
        assertEquals(Collections.singletonList(form[2].getAutofillId()), answers.get(0).getDatasets().get(0).getFieldIds());
        // An answer that classifies nothing keeps the heuristic fields.
        new AutofillFlow(structure, nodeIndexes, nodes, "com.example.classified", service, AutofillExample.saveCallback(saved)).invoke(Collections.singletonMap("field_0", "search"));
        // "search" is not a type word, so the heuristic four fields are used. They overwrite the
        // earlier account, and fields left empty store empty strings, not null.
        assertEquals("{username=u, email=, phone=5550100, password=}", AutofillServiceTest.stored("com.example.classified").toString());
    }

    @Test
    public void methodResultAdapterPassesOnlyMapsAndTrue() {
        // Both adapters add to one list, so the expected list records every call in order.
        ArrayList<Object> got = new ArrayList<>();
        Map account = Collections.singletonMap("username", "u");
        MethodResultAdapter get = new MethodResultAdapter(got::add, 1);
        get.success(account);
        // A String is not a Map, so kind 1 passes null, just as for error and notImplemented.
        get.success("u");
        get.error("ERROR", "failed", null);
        get.notImplemented();
        MethodResultAdapter save = new MethodResultAdapter(got::add, 2);
        // Kind 2 gives true only for Boolean.TRUE. The string "true", an error and notImplemented
        // all give false.
        save.success(Boolean.TRUE);
        save.success("true");
        save.error("ERROR", "failed", null);
        save.notImplemented();
        assertEquals(Arrays.asList(account, null, null, null, true, false, false, false), got);
    }
}
