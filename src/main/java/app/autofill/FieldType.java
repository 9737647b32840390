/*
 * The four account field kinds; ordinals index findAccountFields' slot array.
 */
package app.autofill;

public enum FieldType {
    USERNAME,
    EMAIL,
    PHONE,
    PASSWORD
}
