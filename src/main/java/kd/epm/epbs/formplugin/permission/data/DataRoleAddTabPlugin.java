/*
 * Lets the user pick one tab group from a dropdown in a dialog and hands the chosen value back to
 * the form that opened it. When the form's data is created, afterCreateNewData turns the
 * serialized authorization beans and model id passed by the caller into dropdown items. It
 * preselects the first item and stores the processed list in the page cache under COMBO_MAP. The
 * OK button returns the selected value to the parent and closes the dialog, while Cancel only
 * closes it.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class DataRoleAddTabPlugin extends AbstractFormPlugin {

    /**
     * Page cache key under which the serialized TabManagerBean list is kept for later requests of
     * this view.
     */
    public static final String COMBO_MAP = "comboMap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btncancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //获取下拉框选中的值
        String value = String.valueOf(this.getModel().getValue("combofield"));
        Object source = evt.getSource();
        if (source instanceof Control) {
            if ("btnok".equals(((Control) source).getKey())) {
                getView().returnDataToParent(value);
                getView().close();
            }
            if ("btncancel".equals(((Control) source).getKey())) {
                getView().close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String authBizBeans = (String)getView().getFormShowParameter().getCustomParam("authBizBeans");
        // The caller must pass leftTreeBizModelId as a Long; a missing value fails when it is
        // unboxed to long.
        long selectModelId = (Long)getView().getFormShowParameter().getCustomParam("leftTreeBizModelId");
        List<AuthBizBean> authBizBeanList = ObjectSerialUtil.deSerializedBytes(authBizBeans);
        List<TabManagerBean> tabManagerBeans = DataRoleUtils.processAuthBizBean(authBizBeanList, selectModelId);
        ComboEdit comboEdit = this.getControl("combofield");
        List<ComboItem> comboItems = new ArrayList<>();
        // Each item shows the bean name and carries its group id as text, so a group id of 12
        // becomes the value "12".
        tabManagerBeans.forEach(tabManagerBean -> comboItems.add(new ComboItem(new LocaleString(tabManagerBean.getName()), String.valueOf(tabManagerBean.getGroupId()))));
        comboEdit.setComboItems(comboItems);
        if (comboItems.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前未查询到授权设置，请先到数据角色列表界面添加使用权设置或管理权设置。", "DataRoleAddTabPlugin_1", "epm-epbs-formplugin", new Object[0]));
        } else {
            // Preselecting the first group lets OK return a group id without the user touching the
            // dropdown.
            this.getModel().setValue("combofield", comboItems.get(0).getValue());
        }
        this.getPageCache().put(COMBO_MAP, ObjectSerialUtil.toByteSerialized(tabManagerBeans));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form works on a clone of its original entity type, and a clone failure is
            // rethrown unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

}
