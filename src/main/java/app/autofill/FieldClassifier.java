/*
 * Finds the username, e-mail, phone and password fields of a screen. It walks every window's view
 * tree depth first and collects the nodes whose autofill type is text. typeOf then gives each node
 * a type: it tries the node's autofill hints through typeFromHint, then its input type class and
 * variation, then words in its hint text and id entry. findAccountFields keeps the first node of
 * each type that has an autofill id. textNodes is public too, and its list order is the order
 * findAccountFields visits.
 */
package app.autofill;

import android.app.assist.AssistStructure;
import android.text.InputType;
import android.view.View;
import android.view.autofill.AutofillId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/** Finds the account fields of a screen from what its views say of themselves. */
public final class FieldClassifier {
    /**
     * Empty and private, because every member is static.
     */
    private FieldClassifier() {
    }

    /** Maps a hint word, the Dart side's or Android's, to a field type; null for any other word. */
    public static FieldType typeFromHint(String hint) {
        // A null hint would throw NullPointerException in this string switch, so typeOf checks for
        // null first. Matching is exact and case-sensitive, and "email" is accepted beside
        // Android's own e-mail constant.
        switch (hint) {
            case View.AUTOFILL_HINT_USERNAME:
                return FieldType.USERNAME;
            case "email":
            case View.AUTOFILL_HINT_EMAIL_ADDRESS:
                return FieldType.EMAIL;
            case View.AUTOFILL_HINT_PHONE:
                return FieldType.PHONE;
            case View.AUTOFILL_HINT_PASSWORD:
            case View.AUTOFILL_HINT_PASSWORD_AUTO:
                return FieldType.PASSWORD;
            default:
                return null;
        }
    }

    /**
     * Keeps the first text field of each type, in the order textNodes finds them. A field's type
     * comes from its autofill hints, then its input type, then its hint text and id entry.
     */
    public static AccountFields findAccountFields(AssistStructure structure) {
        // There is one slot per FieldType, indexed by ordinal. The array size and the argument
        // order at the return rely on the enum order USERNAME, EMAIL, PHONE, PASSWORD.
        AccountField[] fields = new AccountField[4];
        Iterator iterator = textNodes(structure).iterator();
        while (iterator.hasNext()) {
            AssistStructure.ViewNode node = (AssistStructure.ViewNode) iterator.next();
            FieldType fieldType = typeOf(node);
            AutofillId autofillId = node.getAutofillId();
            // A later node of a type already found is ignored. A typed node with no autofill id is
            // skipped, which leaves the slot for the next node of that type. Example: two e-mail
            // inputs in a row give email the first one.
            if (fieldType != null && autofillId != null && fields[fieldType.ordinal()] == null) {
                fields[fieldType.ordinal()] = new AccountField(node, autofillId, node.isFocused());
            }
        }
        // A type that no node matched stays null.
        return new AccountFields(fields[0], fields[1], fields[2], fields[3]);
    }

    /** The text fields of every window, depth first. */
    public static ArrayList textNodes(AssistStructure structure) {
        ArrayList nodes = new ArrayList();
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            // Windows are taken in index order, so the list runs window by window.
            addTextNodes(structure.getWindowNodeAt(i).getRootViewNode(), nodes);
        }
        return nodes;
    }

    private static void addTextNodes(AssistStructure.ViewNode node, ArrayList nodes) {
        // A node is checked before its children, and the children of a node that is not text are
        // still searched.
        if (node.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
            nodes.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            addTextNodes(node.getChildAt(i), nodes);
        }
    }

    private static FieldType typeOf(AssistStructure.ViewNode node) {
        String[] hints = node.getAutofillHints();
        if (hints != null) {
            // Hints are tried in array order and the first one typeFromHint knows wins. A null or
            // unknown hint falls through to the input-type checks.
            for (String hint : hints) {
                FieldType fieldType = hint != null ? typeFromHint(hint) : null;
                if (fieldType != null) {
                    return fieldType;
                }
            }
        }
        int inputType = node.getInputType();
        // The masks split inputType into its class and its variation. A variation only means
        // something within its class, which is why the checks below are nested by class.
        int inputClass = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if (inputClass == InputType.TYPE_CLASS_TEXT) {
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                return FieldType.PASSWORD;
            }
            if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                return FieldType.EMAIL;
            }
        } else if (inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
            return FieldType.PASSWORD;
        } else if (inputClass == InputType.TYPE_CLASS_PHONE) {
            return FieldType.PHONE;
        }
        String hintText = node.getHint();
        String idEntry = node.getIdEntry();
        // A null part becomes an empty string. Lower-casing in Locale.ROOT keeps the match the
        // same in every device language.
        String words = ((hintText != null ? hintText : "") + " " + (idEntry != null ? idEntry : "")).toLowerCase(Locale.ROOT);
        // The checks run in this order, so text matching several words takes the first. "Phone
        // password" is a password field and "Email or user" is e-mail. "mail" also matches "email"
        // and "e-mail".
        if (words.contains("password")) {
            return FieldType.PASSWORD;
        }
        if (words.contains("mail")) {
            return FieldType.EMAIL;
        }
        if (words.contains("phone")) {
            return FieldType.PHONE;
        }
        if (words.contains("user") || words.contains("login")) {
            return FieldType.USERNAME;
        }
        // Nothing marks an account field, so findAccountFields passes this node over.
        return null;
    }
}
