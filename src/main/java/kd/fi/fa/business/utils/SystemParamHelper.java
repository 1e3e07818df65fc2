/*
 * The change-empty parameter (changeEmpty: a change may empty a field) of each org.
 */
package kd.fi.fa.business.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SystemParamHelper {

    private SystemParamHelper() {
    }

    /** The parameter for every org id asked. */
    public static Map<Long, Boolean> getChangeEmptyParam(Collection<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(FaUtils.getInitialCapacity43(orgIds.size()));
        for (Long orgId : orgIds) {
            result.put(orgId, FaBillParamUtils.getBooleanValueV2(orgId, null, null, "changeEmpty"));
        }
        return result;
    }
}
