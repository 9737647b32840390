/*
 * Drives the Android autofill save and fill paths through a Flutter MethodChannel, using one
 * Function1 class whose behaviour is picked by a mode that each constructor sets. Mode 0 reads the
 * typed values from the classified fields and sends them under the package key with
 * "saveAccountByKey", with a SaveResultHandler for the reply. Mode 1 classifies the fields and
 * attaches SaveInfo; when any account field exists, it calls "getAccountByKey" with a mode 2 flow
 * as the result handler. Mode 2 turns the returned account map, or its absence, into datasets and
 * completes the FillCallback. Modes 1 and 2 share the chosen fields through one Ref.ObjectRef.
 */
package app.autofill;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveInfo;
import android.util.Log;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import uno.dudou.DudouAutofillService;
import uno.dudou.MainActivity;
import uno.dudou.R;

public final class AutofillFlow implements Function1 {
    /**
     * Selects the branch of invoke: 0 for a save request, 1 for a fill request, 2 for the account
     * reply. Only the constructor sets it.
     */
    public final int mode;
    /**
     * Holds the AssistStructure in modes 0 and 1 and the FillResponse.Builder in mode 2.
     */
    public final Object primary;
    /**
     * In modes 0 and 1 these are positions into the node list, read in the same order as the
     * "field_N" hint keys. In mode 2 this field holds the ViewNode list itself.
     */
    public final ArrayList nodeIndexes;
    /**
     * Holds the ViewNode list in modes 0 and 1 and the FillCallback in mode 2.
     */
    public final Object callback;
    /**
     * Holds the SaveCallback in mode 0, the FillCallback in mode 1 and the shared account-field
     * holder in mode 2.
     */
    public final Object extra;
    public final DudouAutofillService service;
    /**
     * The package name passed by the caller, used as the storage key on the channel and in log
     * lines.
     */
    public final String key;

    /**
     * Mode 1 (fill request). The node list is kept in callback and the FillCallback in extra,
     * which case 1 of invoke relies on.
     */
    public AutofillFlow(AssistStructure structure, ArrayList<Integer> indexes, ArrayList<AssistStructure.ViewNode> nodes, FillCallback callback, DudouAutofillService service, String packageName) {
        this.mode = 1;
        this.primary = structure;
        this.nodeIndexes = indexes;
        this.callback = nodes;
        this.extra = callback;
        this.service = service;
        this.key = packageName;
    }

    /**
     * Mode 0 (save request): the node list goes in callback and the SaveCallback in extra, which
     * is how case 0 of invoke casts them.
     */
    public AutofillFlow(AssistStructure structure, ArrayList<Integer> allNodeIndexes, ArrayList<AssistStructure.ViewNode> viewNodes, String packageName, DudouAutofillService service, SaveCallback saveCallback) {
        this.mode = 0;
        this.primary = structure;
        this.nodeIndexes = allNodeIndexes;
        this.callback = viewNodes;
        this.key = packageName;
        this.service = service;
        this.extra = saveCallback;
    }

    /**
     * Mode 2 (account reply): only case 1 of invoke builds it, reusing that call's builder, node
     * list, FillCallback and field holder.
     */
    public AutofillFlow(String key, DudouAutofillService service, FillResponse.Builder builder, ArrayList<AssistStructure.ViewNode> nodes, FillCallback fillCallback, Ref.ObjectRef accountHolder) {
        this.mode = 2;
        this.key = key;
        this.service = service;
        this.primary = builder;
        this.nodeIndexes = nodes;
        this.callback = fillCallback;
        this.extra = accountHolder;
    }

    @Override
    public final Object invoke(Object argument) {
        Unit unitInstance = Unit.INSTANCE;
        switch (mode) {
            case 0: {
                AssistStructure structure = (AssistStructure) primary;
                ArrayList nodes = (ArrayList) callback;
                SaveCallback saveCallback = (SaveCallback) extra;
                Map fieldTypes = (Map) argument;
                // Starts from the classifier's own guess at the fields, so a null or empty hint
                // map still leaves fields to read values from.
                AccountFields accountFields = FieldClassifier.findAccountFields(structure);
                if (fieldTypes != null && !fieldTypes.isEmpty()) {
                    LinkedHashMap classified = new LinkedHashMap();
                    // The loop walks nodeIndexes with a counter: the n-th index picks the node and
                    // the key "field_n" picks its hint. With indexes [4, 7], node 4 is matched to
                    // "field_0" and node 7 to "field_1".
                    Iterator iterator = nodeIndexes.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        int nextIndex = index + 1;
                        AssistStructure.ViewNode node = (AssistStructure.ViewNode) nodes.get(((Number) iterator.next()).intValue());
                        String hint = (String) fieldTypes.get("field_" + index);
                        FieldType fieldType;
                        if (hint != null) {
                            fieldType = FieldClassifier.typeFromHint(hint);
                        } else {
                            fieldType = null;
                        }
                        AutofillId autofillId = node.getAutofillId();
                        // The first node for each type wins. Nodes without an autofill id are
                        // skipped because the id is what a dataset targets later.
                        if (fieldType != null && autofillId != null && !classified.containsKey(fieldType)) {
                            classified.put(fieldType, new AccountField(node, autofillId, node.isFocused()));
                        }
                        index = nextIndex;
                    }
                    // Replaces the guess only when at least one hint mapped to a type; types with
                    // no node stay null in the new AccountFields.
                    if (!classified.isEmpty()) {
                        accountFields = new AccountFields((AccountField) classified.get(FieldType.USERNAME), (AccountField) classified.get(FieldType.EMAIL), (AccountField) classified.get(FieldType.PHONE), (AccountField) classified.get(FieldType.PASSWORD));
                    }
                }
                // Each value is the node's current text, or null when the field is missing or has
                // no text. All four keys are put in the map either way.
                Map data = new LinkedHashMap();
                AccountField usernameField = accountFields.username;
                CharSequence usernameText;
                String username;
                if (usernameField != null && (usernameText = usernameField.node.getText()) != null) {
                    username = usernameText.toString();
                } else {
                    username = null;
                }
                data.put("username", username);
                AccountField emailField = accountFields.email;
                CharSequence emailText;
                String email;
                if (emailField != null && (emailText = emailField.node.getText()) != null) {
                    email = emailText.toString();
                } else {
                    email = null;
                }
                data.put("email", email);
                AccountField phoneField = accountFields.phone;
                CharSequence phoneText;
                String phone;
                if (phoneField != null && (phoneText = phoneField.node.getText()) != null) {
                    phone = phoneText.toString();
                } else {
                    phone = null;
                }
                data.put("phone", phone);
                AccountField passwordField = accountFields.password;
                CharSequence passwordText;
                String password;
                if (passwordField != null && (passwordText = passwordField.node.getText()) != null) {
                    password = passwordText.toString();
                } else {
                    password = null;
                }
                data.put("password", password);
                Map request = new LinkedHashMap();
                request.put("key", key);
                request.put("data", data);
                SaveResultHandler saveResultHandler = new SaveResultHandler(saveCallback);
                // Prefers the service's own channel and falls back to the activity's shared one.
                MethodChannel methodChannel = service.methodChannel;
                if (methodChannel == null) {
                    methodChannel = MainActivity.sharedChannel;
                }
                if (methodChannel == null) {
                    Log.e("AutofillDebug", "MethodChannel is null.");
                    // Without a channel, the save fails at once through the same handler the
                    // channel reply would use.
                    saveResultHandler.invoke(Boolean.FALSE);
                } else {
                    // The reply reaches saveResultHandler through MethodResultAdapter; this branch
                    // does not call the SaveCallback itself.
                    methodChannel.invokeMethod("saveAccountByKey", request, new MethodResultAdapter(saveResultHandler, 2));
                }
                return unitInstance;
            }
            case 1: {
                AssistStructure structure = (AssistStructure) primary;
                ArrayList nodes = (ArrayList) callback;
                FillCallback fillCallback = (FillCallback) extra;
                Map fieldTypes = (Map) argument;
                Log.d("AutofillDebug", "classifyFieldsByFlutter callback fired, fieldTypeMap size=" + String.valueOf(fieldTypes != null ? Integer.valueOf(fieldTypes.size()) : null));
                Ref.ObjectRef accountHolder = new Ref.ObjectRef();
                // Held in a Ref.ObjectRef so the mode 2 flow built below sees the same fields.
                accountHolder.element = FieldClassifier.findAccountFields(structure);
                // Uses the same hint matching as the save branch; see case 0 for how "field_n"
                // keys pair with nodes.
                if (fieldTypes != null && !fieldTypes.isEmpty()) {
                    LinkedHashMap classified = new LinkedHashMap();
                    Iterator iterator = nodeIndexes.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        int nextIndex = index + 1;
                        AssistStructure.ViewNode node = (AssistStructure.ViewNode) nodes.get(((Number) iterator.next()).intValue());
                        String hint = (String) fieldTypes.get("field_" + index);
                        FieldType fieldType;
                        if (hint != null) {
                            fieldType = FieldClassifier.typeFromHint(hint);
                        } else {
                            fieldType = null;
                        }
                        AutofillId autofillId = node.getAutofillId();
                        if (fieldType != null && autofillId != null && !classified.containsKey(fieldType)) {
                            classified.put(fieldType, new AccountField(node, autofillId, node.isFocused()));
                        }
                        index = nextIndex;
                    }
                    if (!classified.isEmpty()) {
                        accountHolder.element = new AccountFields((AccountField) classified.get(FieldType.USERNAME), (AccountField) classified.get(FieldType.EMAIL), (AccountField) classified.get(FieldType.PHONE), (AccountField) classified.get(FieldType.PASSWORD));
                    }
                }
                Log.d("AutofillDebug", "accountFields=" + accountHolder.element);
                FillResponse.Builder builder = new FillResponse.Builder();
                // Collects the autofill id of every node, classified or not, and uses them as the
                // required ids of the SaveInfo.
                ArrayList autofillIds = new ArrayList();
                Iterator it = nodes.iterator();
                while (it.hasNext()) {
                    AutofillId autofillId = ((AssistStructure.ViewNode) it.next()).getAutofillId();
                    if (autofillId != null) {
                        autofillIds.add(autofillId);
                    }
                }
                AutofillId[] ids = (AutofillId[]) autofillIds.toArray(new AutofillId[0]);
                // The SaveInfo builder needs at least one id, so when there are none the response
                // goes out without SaveInfo.
                if (ids.length != 0) {
                    // Declares password, username and email data. FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE
                    // lets the platform offer saving once all of these views are gone.
                    builder.setSaveInfo(new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_PASSWORD | SaveInfo.SAVE_DATA_TYPE_USERNAME | SaveInfo.SAVE_DATA_TYPE_EMAIL_ADDRESS, ids).setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE | SaveInfo.FLAG_DELAY_SAVE).build());
                }
                // The array has four fixed slots, so the list below is never empty; what matters
                // is whether any slot is non-null.
                AccountField[] fields = new AccountField[4];
                AccountFields accountFields = (AccountFields) accountHolder.element;
                fields[0] = accountFields.username;
                fields[1] = accountFields.email;
                fields[2] = accountFields.phone;
                fields[3] = accountFields.password;
                List fieldList = ArraysKt.asList(fields);
                if (!fieldList.isEmpty()) {
                    Iterator fieldIterator = fieldList.iterator();
                    // Scans until it finds a non-null field. If all four are null, it answers with
                    // the SaveInfo-only response and stops here.
                    do {
                        if (!fieldIterator.hasNext()) {
                            Log.d("AutofillDebug", "no account fields, returning SaveInfo only");
                            fillCallback.onSuccess(builder.build());
                            return unitInstance;
                        }
                    } while (fieldIterator.next() == null);
                    // A found field falls through to here. The mode 2 flow gets the same builder
                    // and holder, so its datasets land in this same response.
                    AutofillFlow autofillFlow = new AutofillFlow(key, service, builder, nodes, fillCallback, accountHolder);
                    MethodChannel methodChannel = service.methodChannel;
                    if (methodChannel == null) {
                        methodChannel = MainActivity.sharedChannel;
                    }
                    if (methodChannel == null) {
                        Log.e("AutofillDebug", "MethodChannel is null.");
                        // Without a channel, the mode 2 flow runs with null, as if no account were
                        // stored, so the fill request still gets an answer.
                        autofillFlow.invoke(null);
                        return unitInstance;
                    }
                    // Sends the package key as the argument; the reply reaches autofillFlow
                    // through the adapter.
                    methodChannel.invokeMethod("getAccountByKey", key, new MethodResultAdapter(autofillFlow, 1));
                    return unitInstance;
                }
                Log.d("AutofillDebug", "no account fields, returning SaveInfo only");
                fillCallback.onSuccess(builder.build());
                return unitInstance;
            }
            // Mode 2: the argument is the stored account map, or null when none came back or no
            // channel was available.
            default: {
                FillResponse.Builder builder = (FillResponse.Builder) primary;
                FillCallback fillCallback = (FillCallback) callback;
                Ref.ObjectRef accountHolder = (Ref.ObjectRef) extra;
                Map account = (Map) argument;
                if (account == null) {
                    Log.d("AutofillDebug", "key: " + key + "; no account stored");
                    // Uses the first node of the request, whichever field it is, as the target of
                    // the placeholder dataset.
                    AssistStructure.ViewNode node = (AssistStructure.ViewNode) (nodeIndexes.isEmpty() ? null : nodeIndexes.get(0));
                    if (node != null) {
                        AutofillId autofillId = node.getAutofillId();
                        if (autofillId != null) {
                            // The dataset's authentication is a PendingIntent to MainActivity, so
                            // choosing the entry launches it instead of filling. The empty text
                            // value is there because a dataset must set at least one value.
                            RemoteViews remoteViews = new RemoteViews(service.getPackageName(), R.layout.autofill_open_app);
                            Intent intent = new Intent(service, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Request code 0 with FLAG_UPDATE_CURRENT makes every such entry share
                            // one PendingIntent, refreshed with this intent.
                            PendingIntent activity = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            Dataset.Builder datasetBuilder = new Dataset.Builder();
                            if (activity.getIntentSender() != null) {
                                datasetBuilder.setAuthentication(activity.getIntentSender());
                            }
                            datasetBuilder.setValue(autofillId, AutofillValue.forText(""), remoteViews);
                            builder.addDataset(datasetBuilder.build());
                        }
                    }
                    // The request is answered whether or not a node and id were found.
                    fillCallback.onSuccess(builder.build());
                } else {
                    // Non-string values count as absent, and absent values are shown and filled as
                    // empty strings.
                    Object usernameValue = account.get("username");
                    String username = usernameValue instanceof String ? (String) usernameValue : null;
                    Object emailValue = account.get("email");
                    String email = emailValue instanceof String ? (String) emailValue : null;
                    Object phoneValue = account.get("phone");
                    String phone = phoneValue instanceof String ? (String) phoneValue : null;
                    Object passwordValue = account.get("password");
                    String password = passwordValue instanceof String ? (String) passwordValue : null;
                    RemoteViews usernameViews = new RemoteViews(service.getPackageName(), R.layout.autofill_presentation);
                    usernameViews.setTextViewText(R.id.label, username == null ? "" : username);
                    RemoteViews emailViews = new RemoteViews(service.getPackageName(), R.layout.autofill_presentation);
                    emailViews.setTextViewText(R.id.label, email == null ? "" : email);
                    RemoteViews phoneViews = new RemoteViews(service.getPackageName(), R.layout.autofill_presentation);
                    phoneViews.setTextViewText(R.id.label, phone == null ? "" : phone);
                    RemoteViews passwordViews = new RemoteViews(service.getPackageName(), R.layout.autofill_presentation);
                    // Example: username "u1", no email and phone "123" give the label "password
                    // for u1 |  | 123".
                    passwordViews.setTextViewText(R.id.label, "password for " + (username == null ? "" : username) + " | " + (email == null ? "" : email) + " | " + (phone == null ? "" : phone));
                    // One dataset covers all matched fields, so picking any suggestion fills every
                    // field found in case 1. Fields left null there get no value.
                    Dataset.Builder datasetBuilder = new Dataset.Builder();
                    AccountField usernameField = ((AccountFields) accountHolder.element).username;
                    if (usernameField != null) {
                        datasetBuilder.setValue(usernameField.autofillId, AutofillValue.forText(username == null ? "" : username), usernameViews);
                    }
                    AccountField emailField = ((AccountFields) accountHolder.element).email;
                    if (emailField != null) {
                        datasetBuilder.setValue(emailField.autofillId, AutofillValue.forText(email == null ? "" : email), emailViews);
                    }
                    AccountField phoneField = ((AccountFields) accountHolder.element).phone;
                    if (phoneField != null) {
                        datasetBuilder.setValue(phoneField.autofillId, AutofillValue.forText(phone == null ? "" : phone), phoneViews);
                    }
                    AccountField passwordField = ((AccountFields) accountHolder.element).password;
                    if (passwordField != null) {
                        datasetBuilder.setValue(passwordField.autofillId, AutofillValue.forText(password != null ? password : ""), passwordViews);
                    }
                    builder.addDataset(datasetBuilder.build());
                    fillCallback.onSuccess(builder.build());
                }
                return unitInstance;
            }
        }
    }
}
