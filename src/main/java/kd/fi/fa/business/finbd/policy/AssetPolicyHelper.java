/*
 * Finds the asset policy entry that applies to a financial asset category in an asset book: the
 * policy of the book's depreciation system, for the category or its nearest parent.
 */
package kd.fi.fa.business.finbd.policy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

public class AssetPolicyHelper {

    private AssetPolicyHelper() {
    }

    /**
     * The policy entry of the category in the book's depreciation system, or null when the book,
     * the category or a policy for it is missing.
     */
    public static AssetPolicyEntryModel getAssetPolicyEntryModelByBook(long assetBookId, long finAssetCatId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", new QFilter("id", "=", assetBookId).toArray());
        DynamicObject assetCat = BusinessDataServiceHelper.loadSingleFromCache("fa_assetcat", new QFilter("id", "=", finAssetCatId).toArray());
        if (book == null || assetCat == null) {
            return null;
        }
        Long depreSystemId = book.getLong(Fa.id("depresystem"));
        List<Tuple<String, DynamicObject>> infos = AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(new Object[] {depreSystemId}).get(depreSystemId);
        DynamicObject entry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(assetCat.getString("longnumber"), infos);
        return entry == null ? null : new AssetPolicyEntryModel(entry);
    }
}
