/*
 * Form plugin for adding an authorization business type. Once data is bound it rebuilds the "type"
 * combo from the items already defined on the field, setting each item's flag by the current
 * biztype. It also fills the "appnum" combo with the app types found in the app-number cache. A
 * change to biztype resets number and name and rebuilds both combos. The form works on a clone of
 * the original entity type.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.AppUtils;

public class AuthBizTypeAddPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initData();
    }

    public void initData() {
        initCombox();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Cloning gives this form its own entity type instance; a clone failure is rethrown as
            // an unchecked exception.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void initCombox() {
        // Biztype "1" allows type values 1, 2 and 3, biztype "2" allows none, and any other value,
        // such as "0", allows 1, 3 and 4.
        List<String> list = Arrays.asList("1", "3", "4");
        if ("1".equals(getModel().getValue("biztype"))) {
            list = Arrays.asList("1", "2", "3");
        } else if ("2".equals(getModel().getValue("biztype"))) {
            list = Collections.emptyList();
        }
        ComboEdit comboEdit = getView().getControl("type");
        List<ComboItem> comboItems = new ArrayList<>(10);
        ComboProp prop = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> oldComboItems = prop.getComboItems();
        for (ValueMapItem m : oldComboItems) {
            // Every existing item is rebuilt, and its boolean flag is true only when its value is
            // in the allowed list.
            comboItems.add(new ComboItem(null, m.getName(), m.getValue(), list.contains(m.getValue())));
        }
        ComboEdit appnum = getView().getControl("appnum");
        List<ComboItem> arrayList = new ArrayList<>(16);
        for (AppTypeEnum value : AppTypeEnum.values()) {
            // Only app types whose number is in AppUtils' app-number cache are offered.
            if(AppUtils.getAppNumsCache().contains(value.getAppNum())){
                arrayList.add(new ComboItem(value.getDescWithLocale(), value.getAppNum()));
            }
        }

        appnum.setComboItems(arrayList);
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("biztype".equals(e.getProperty().getName())) {
            // Biztype "0" fills in the fixed dimension number and localized name. Any other value
            // clears them and rebuilds the combos only while the form is adding a new record, so
            // editing an existing record keeps its number, name and combos.
            if ("0".equals(e.getChangeSet()[0].getNewValue())) {
                getModel().setValue("number", "dim");
                getModel().setValue("name", ResManager.loadKDString("维度", "AuthBizTypeAddPlugin_1", "epm-epbs-formplugin"));
                initCombox();
            } else {
                if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                    getModel().setValue("number", null);
                    getModel().setValue("name", null);
                    initCombox();
                }

            }
        }
    }
}
