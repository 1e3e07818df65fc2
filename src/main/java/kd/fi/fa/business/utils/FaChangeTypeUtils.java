/*
 * Change type lookups: the change items of the system change type "0002" (right-of-use asset
 * change).
 */
package kd.fi.fa.business.utils;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaChangeTypeUtils {

    private FaChangeTypeUtils() {
    }

    /**
     * The ids of the change items listed in the system change type numbered "0002".
     */
    public static Set<Long> getChangeItems4UsufructAssetsChg() {
        QFilter[] filters = {new QFilter("issystem", QCP.equals, true), new QFilter("number", QCP.equals, "0002")};
        return QueryServiceHelper.query("fa_change_type", "changetypeentry.changeitem", filters).stream()
                .map(v -> v.getLong("changetypeentry.changeitem")).collect(Collectors.toSet());
    }
}
