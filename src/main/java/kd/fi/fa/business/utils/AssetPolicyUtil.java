/*
 * Reads asset policies (fa_assetpolicy) by depreciation system: each policy entry row paired with
 * the long number of its asset category, and finds the row of a category or of its nearest parent.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class AssetPolicyUtil {

    private AssetPolicyUtil() {
    }

    /**
     * Policy entry rows by depreciation system id (Long), each as (category long number, row).
     */
    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depreSystemIds) {
        Map<Object, List<Tuple<String, DynamicObject>>> result = new HashMap<>();
        QFilter filter = new QFilter("depresystem", "in", depreSystemIds);
        for (DynamicObject policy : BusinessDataServiceHelper.loadFromCache("fa_assetpolicy", filter.toArray()).values()) {
            List<Tuple<String, DynamicObject>> infos = result.computeIfAbsent(policy.getLong(Fa.id("depresystem")), k -> new ArrayList<>());
            for (DynamicObject entry : policy.getDynamicObjectCollection("entryentity")) {
                infos.add(new Tuple<>(entry.getString(Fa.dot("assetcat", "longnumber")), entry));
            }
        }
        return result;
    }

    /**
     * The entry of the category with this long number, else of its nearest parent ("01.02.03" then
     * "01.02", then "01"), else null.
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String longNumber, List<Tuple<String, DynamicObject>> infos) {
        if (infos == null || longNumber == null) {
            return null;
        }
        for (String number = longNumber; ; number = number.substring(0, number.lastIndexOf('.'))) {
            for (Tuple<String, DynamicObject> info : infos) {
                if (number.equals(info.item1)) {
                    return info.item2;
                }
            }
            if (number.lastIndexOf('.') < 0) {
                return null;
            }
        }
    }
}
