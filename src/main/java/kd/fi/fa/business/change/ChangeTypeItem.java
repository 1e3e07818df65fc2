/*
 * One change item as a change bill entry compares it: the card form and field it changes, and the
 * entry's before and after columns for that field.
 */
package kd.fi.fa.business.change;

import java.util.Arrays;
import java.util.List;

public class ChangeTypeItem {

    private final String formMeta;
    private final String itemKey;
    private final List<String> mapFields;

    public ChangeTypeItem(String formMeta, String itemKey, String befField, String aftField) {
        this.formMeta = formMeta;
        this.itemKey = itemKey;
        this.mapFields = Arrays.asList(befField, aftField);
    }

    /** The card form: fa_card_real or fa_card_fin. */
    public String getFormMeta() {
        return formMeta;
    }

    /** The card field. */
    public String getItemKey() {
        return itemKey;
    }

    /** [before column, after column] of the entry. */
    public List<String> getMapFields() {
        return mapFields;
    }
}
