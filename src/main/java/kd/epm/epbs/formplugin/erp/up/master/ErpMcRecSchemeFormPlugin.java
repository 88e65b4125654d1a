/*
 * Enables the OK button only when the record's stored status is waiting, exception or partial
 * receive. On OK it returns true to the parent view and closes, which the list plugin's rec_handle
 * callback treats as a request to start receiving.
 */
package kd.epm.epbs.formplugin.erp.up.master;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
  * @Description： ERP-主集团接收方案表单插件
 */
public class ErpMcRecSchemeFormPlugin extends AbstractBaseFormPlugin {


    private static final String BTN_OK="btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The status check runs after binding, so the primary key of the loaded record is
        // available to query with.
        this.enableBtnOk();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(BTN_OK.equals(key)){
            // The parent only checks that the returned value is not null, so any non-null value
            // would start execution.
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }

    private void enableBtnOk(){
        boolean enable=false;
        // Status is read from the database by primary key rather than from the model, so the
        // button reflects the status as stored, not any unsaved edits.
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        QFilter filter = new QFilter("id", "=", pkValue);
        List<String> recStatus = Arrays.asList(McRecSchemeStatusEnum.WAIT.getCode(), McRecSchemeStatusEnum.EXCEPTION.getCode(),
                McRecSchemeStatusEnum.PORTION_RECEIVE.getCode());
        DynamicObject data = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(), "status", filter.toArray());
        // If no stored row matches, for example a record never saved, the button stays disabled.
        if(data!=null) {
            if (recStatus.contains(data.getString("status"))) {
                enable = true;
            }
        }
        this.getView().setEnable(enable,BTN_OK);
    }
}
