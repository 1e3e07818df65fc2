/*
 * Reads a boolean fixed-asset parameter of an org (fa_sysparam rows: org, paramkey, paramvalue).
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaBillParamUtils {

    private FaBillParamUtils() {
    }

    /** True when the org's parameter is "true"; a missing row means false. */
    public static boolean getBooleanValueV2(long orgId, String appId, String formId, String paramKey) {
        DynamicObject param = QueryServiceHelper.queryOne("fa_sysparam", "paramvalue",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("paramkey", "=", paramKey)});
        return param != null && "true".equalsIgnoreCase(param.getString("paramvalue"));
    }
}
