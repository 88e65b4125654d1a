/*
 * Adds to the relation form contract a duplicate check on the base-data entry rows and a
 * page-cache slot for the selected F7 field info. The check passes the base-data entry collection
 * of the current data entity to BizModelErServiceHelper and, if asked, shows the helper's error
 * message as a tip. The selected field info is stored as JSON under the selectFieldF7DyInfo key
 * and parsed back on demand; storing null clears the key.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErServiceResult;

public interface IRelationFieldInfoFrom extends IBizRelationFrom {

    @Override
    IFormView getView();

    /**
     * 校验公共字段中维度组合是否重复
     *
     * @param showFlagTip 是否需要弹出提示
     * @return true-重复；false-不重复
     */
    default boolean checkCommonMemberRepeat(Boolean showFlagTip) {
        DynamicObjectCollection entryBaseDataEntity = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection(IBizRelationFrom.BASEDATA_ENTRYENTITY);
        BizModelErServiceResult bizModelErBaseDataServiceResult = BizModelErServiceHelper
                .checkErBaseDataMemberRepeat(entryBaseDataEntity);
        if (bizModelErBaseDataServiceResult.isHasDuplicates()) {
            // The flag only controls the notification; the method returns true for duplicates
            // either way.
            if (showFlagTip) {
                this.getView().showTipNotification(bizModelErBaseDataServiceResult.getErrorMessage().toString());
            }
            return true;
        }
        return false;
    }

    default FieldF7DyInfo getFieldF7DyInfo() {
        String selectFieldF7DyInfoStr = this.getView().getPageCache().get("selectFieldF7DyInfo");
        // When no entry is cached, fastjson parses the null text to null, so this returns null.
        return JSON.parseObject(selectFieldF7DyInfoStr, FieldF7DyInfo.class);
    }

    default void cacheFieldF7DyInfo(FieldF7DyInfo fieldF7DyInfo) {
        if (fieldF7DyInfo != null) {
            this.getView().getPageCache().put("selectFieldF7DyInfo", JSON.toJSONString(fieldF7DyInfo));
        } else {
            this.getView().getPageCache().remove("selectFieldF7DyInfo");
        }
    }
}
