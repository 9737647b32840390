/*
 * Answers the system's fill and save requests. It lists the text fields of the latest screen
 * structure, describes each as a map and sends the list over a method channel as classifyFields.
 * The reply, or null when there is no channel, goes to an AutofillFlow. That flow is built with
 * the nodes, their indexes, the request's callback and the activity's package name as the account
 * key. onCreate binds the service's own channel; when that field is null,
 * MainActivity.sharedChannel is used instead.
 */
package uno.dudou;

import android.app.assist.AssistStructure;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;

import app.autofill.AutofillFlow;
import app.autofill.FieldClassifier;
import app.autofill.MethodResultAdapter;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * The autofill service. It asks the Dart side to classify the text fields of the other app's
 * screen and hands the answer to an AutofillFlow, which fills or saves the account.
 */
public class DudouAutofillService extends AutofillService {
    public static final String CHANNEL_NAME = "uno.dudou/autofill";
    // Null means no channel is bound, and AutofillFlow falls back to MainActivity.sharedChannel.
    public MethodChannel methodChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this binding, classifyFields falls back to MainActivity.sharedChannel, or with
        // none to a null answer.
        this.methodChannel = new MethodChannel(CHANNEL_NAME);
    }

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
        // Only the last fill context, the current screen, is read.
        AssistStructure structure = lastStructure(request.getFillContexts());
        ArrayList nodes = FieldClassifier.textNodes(structure);
        // A screen with no text field gets a null response at once, without asking the Dart side.
        // onSaveRequest has no such check.
        if (nodes.isEmpty()) {
            callback.onSuccess(null);
            return;
        }
        ArrayList nodeIndexes = new ArrayList();
        List fields = describeFields(nodes, nodeIndexes);
        // The key is the filled activity's package, for example com.example.shop. A save and a
        // later fill on the same app therefore use one account.
        String key = structure.getActivityComponent().getPackageName();
        // The constructor's argument order tells a fill from a save: here the callback comes
        // before the service, while in a save the key does and the save callback is last.
        classifyFields(fields, new AutofillFlow(structure, nodeIndexes, nodes, callback, this, key));
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        AssistStructure structure = lastStructure(request.getFillContexts());
        ArrayList nodes = FieldClassifier.textNodes(structure);
        ArrayList nodeIndexes = new ArrayList();
        List fields = describeFields(nodes, nodeIndexes);
        String key = structure.getActivityComponent().getPackageName();
        classifyFields(fields, new AutofillFlow(structure, nodeIndexes, nodes, key, this, callback));
    }

    private static AssistStructure lastStructure(List<FillContext> contexts) {
        // An empty context list throws IndexOutOfBoundsException here.
        return contexts.get(contexts.size() - 1).getStructure();
    }

    // Describes each node as "field_N", N its position in nodeIndexes, which holds its index.
    private static List describeFields(ArrayList nodes, ArrayList nodeIndexes) {
        List fields = new ArrayList();
        for (int i = 0; i < nodes.size(); i++) {
            AssistStructure.ViewNode node = (AssistStructure.ViewNode) nodes.get(i);
            Map field = new LinkedHashMap();
            // The name is read before the index is added. So field_0 names the first node, and
            // field_N names nodes.get(N).
            field.put("field", "field_" + nodeIndexes.size());
            // Hints go as a list, or null when the node has none.
            field.put("autofillHints", node.getAutofillHints() != null ? Arrays.asList(node.getAutofillHints()) : null);
            field.put("hint", node.getHint());
            field.put("idEntry", node.getIdEntry());
            field.put("inputType", Integer.valueOf(node.getInputType()));
            fields.add(field);
            nodeIndexes.add(Integer.valueOf(i));
        }
        return fields;
    }

    private void classifyFields(List fields, Function1 flow) {
        MethodChannel channel = this.methodChannel;
        if (channel == null) {
            channel = MainActivity.sharedChannel;
        }
        if (channel == null) {
            // No Dart side to ask: the flow uses the heuristic fields.
            flow.invoke(null);
        } else {
            // Kind 0 passes the reply on only if it is a Map, else null.
            channel.invokeMethod("classifyFields", fields, new MethodResultAdapter(flow, 0));
        }
    }
}
