/*
 * Fills a period member's start and end dates on the form and keeps the day choices in step with
 * the chosen months. Before binding, it loads the member's six date fields from the base member
 * entity of its dimension type and copies them onto the form. It then builds the start and end day
 * lists through DayItemUtils, and later month changes rebuild the matching day list.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class PeriodMemberFormPlugin extends AbstractFormPlugin implements IMetaDataEntity {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        EpbsModelCache modelCache = EpbsModelCacheHelper.get((Long) this.getModel().getValue("model_id"));
        DynamicObject member = (DynamicObject) this.getModel().getValue("member");
        if (member != null) {
            DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId((Long) this.getModel().getValue("dimension_id"));
            // Only the six date fields are loaded, from the entity that the member's dimension
            // type names as its base member model.
            DynamicObject memberObj = BusinessDataServiceHelper.loadSingle(member.getPkValue(), dimTypeBean.getBaseMemberModel(),
                    "startyear,startmonth,startday,endyear,endmonth,endday");
            this.getModel().setValue("startyear", memberObj.get("startyear"));
            this.getModel().setValue("startmonth", memberObj.get("startmonth"));
            this.getModel().setValue("startday", memberObj.get("startday"));
            this.getModel().setValue("endyear", memberObj.get("endyear"));
            this.getModel().setValue("endmonth", memberObj.get("endmonth"));
            this.getModel().setValue("endday", memberObj.get("endday"));
        }

        // The day lists are built even without a member, from whatever months the form already
        // holds.
        String startMonth = (String) this.getModel().getValue("startmonth");
        String endMonth = (String) this.getModel().getValue("endmonth");
        DayItemUtils.createDayItem(this.getView(), startMonth, false, "startday");
        DayItemUtils.createDayItem(this.getView(), endMonth, false, "endday");

        // Clears the change flag so the values copied above don't count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only the first change entry is read, and its new month value drives the rebuilt day
        // list.
        ChangeData changeData = e.getChangeSet()[0];
        if ("startmonth".equals(name)) {
            DayItemUtils.createDayItem(this.getView(), (String) changeData.getNewValue(), true, "startday");
        }else if ("endmonth".equals(name)) {
            DayItemUtils.createDayItem(this.getView(), (String) changeData.getNewValue(), true, "endday");
        }

    }
}
