/*
 * Static helpers for the base-data picking flow. One opens a single-select, must-select catalog F7
 * that reports back to a given callback id. The other loads the chosen epbs_basedataobject's
 * standard and custom field entries, replaces a combo's items with them and returns a
 * FieldF7DyInfo per field. Each combo value equals that field's showFieldNumber, so a later combo
 * choice can be matched back to its list entry.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.NewBaseDataF7Utils;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;

import org.apache.commons.compress.utils.Lists;

public class RelationPluginHelper {

    /**
     * Changes the caller's parameter object in place, forcing catalog type, single selection and a
     * required selection whatever the caller set, then routes the close event to the plugin's
     * closedCallBack under the given action id.
     */
    public static void showBaseDataF7Window(AbstractFormPlugin abstractFormPlugin,BaseDataF7Parameter baseDataF7Paramter,String closeCalBackActId){
        baseDataF7Paramter.setType(BaseDataF7TypeEnum.CATALOG);
        baseDataF7Paramter.setMultiSelect(false);
        baseDataF7Paramter.setMustSelected(true);
        NewBaseDataF7Utils.openF7(abstractFormPlugin.getView(), baseDataF7Paramter,new CloseCallBack(abstractFormPlugin,closeCalBackActId));
    }

    public static List<FieldF7DyInfo> initCombo(AbstractFormPlugin plugin, SelectedBaseData selectedBaseData, String comboboxId){
        List<FieldF7DyInfo> fieldF7DyInfoList = new ArrayList<>(16);
        //以selectedBaseData.getId()为条件再去查询epbs_basedataobject，得到字段信息
        String seletFileds="id,entryentity,entryentity.zname,entryentity.znumber,centryentity,centryentity.cnumber,centryentity.cname";
        Long baseDataId=selectedBaseData.getId();
        String baseDataName=selectedBaseData.getName();
        // With no id, an empty list is returned and the combo is left unchanged, keeping any items
        // it already had.
        if(baseDataId==null){
            return fieldF7DyInfoList;
        }
        QFilter entryFilter=new QFilter("id","=",baseDataId);
        DynamicObject[] dys= BusinessDataServiceHelper.load("epbs_basedataobject",seletFileds,entryFilter.toArray());
        List<ComboItem> apps= Lists.newArrayList();
        ComboEdit comboEdit = (ComboEdit)plugin.getControl(comboboxId);
        // Standard fields ("entryentity") are added before custom fields ("centryentity"), each in
        // entry order, and the combo and the returned list follow the same order.
        for (DynamicObject dy : dys) {
            //初始化basedatafield
            Object entryentityObj=dy.get("entryentity");
            DynamicObjectCollection entryentityObjCollection=(DynamicObjectCollection)entryentityObj;
            Object centryentityObj=dy.get("centryentity");
            DynamicObjectCollection centryentityObjCollection = (DynamicObjectCollection) centryentityObj;
            for (DynamicObject dynamicObject : entryentityObjCollection) {
                FieldF7DyInfo fieldF7DyInfo = new FieldF7DyInfo();
                OrmLocaleValue zname = (OrmLocaleValue) dynamicObject.getLocaleString("zname");
                // Standard fields get the "z." prefix in the combo value and showFieldNumber,
                // while fieldNumber keeps the raw number; for example "name" becomes "z.name" with
                // isCustom false.
                String znumber = "z."+dynamicObject.getString("znumber");
                if(StringUtils.isNotEmpty(znumber)) {
                    // The label and fieldName both use the default-language text of the localized
                    // name.
                    apps.add(new ComboItem(new LocaleString(zname.getDefaultItem()), znumber));
                }
                //初始化FieldF7DyInfo
                fieldF7DyInfo.setObjectId(baseDataId);
                fieldF7DyInfo.setObjectName(baseDataName);
                fieldF7DyInfo.setFieldName(zname.getDefaultItem());
                fieldF7DyInfo.setFieldNumber(dynamicObject.getString("znumber"));
                fieldF7DyInfo.setShowFieldNumber(znumber);
                fieldF7DyInfo.setIsCustom(false);
                fieldF7DyInfoList.add(fieldF7DyInfo);
            }
            for (DynamicObject dynamicObject : centryentityObjCollection) {
                //初始化FieldF7DyInfo
                FieldF7DyInfo fieldF7DyInfo = new FieldF7DyInfo();
                OrmLocaleValue cname = (OrmLocaleValue) dynamicObject.getLocaleString("cname");
                // Custom fields get the "c." prefix instead; for example "color" becomes "c.color"
                // with isCustom true.
                String cnumber = "c."+dynamicObject.getString("cnumber");
                if(StringUtils.isNotEmpty(cnumber)) {
                    apps.add(new ComboItem(new LocaleString(cname.getDefaultItem()), cnumber));
                }
                fieldF7DyInfo.setObjectId(baseDataId);
                fieldF7DyInfo.setObjectName(baseDataName);
                fieldF7DyInfo.setFieldName(cname.getDefaultItem());
                fieldF7DyInfo.setFieldNumber(dynamicObject.getString("cnumber"));
                fieldF7DyInfo.setShowFieldNumber(cnumber);
                fieldF7DyInfo.setIsCustom(true);
                fieldF7DyInfoList.add(fieldF7DyInfo);
            }
        }
        // The combo's items are replaced wholesale rather than appended to.
        comboEdit.setComboItems(apps);
        return fieldF7DyInfoList;
    }
}
