/*
 * Numbers a newly added common-type record after it is saved, so that it sorts after the existing
 * records of the same category and app. After binding, the "appnum" combo is filled with one item
 * per cached app type, using the description as label and the app number as value. The form status
 * is recorded before each operation. After a successful Save in ADDNEW status, the record's
 * sequence is compared with the highest sequence in its group.
 */
package kd.epm.epbs.formplugin.bd.commontype;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.commontype.CommonTypeHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.CollectionUtils;

import org.apache.commons.compress.utils.Lists;

public class CommonTypeEditPlugin extends AbstractFormPlugin {

    /**
     * Form status captured in beforeDoOperation and read in afterDoOperation; it stays null until
     * the first operation runs.
     */
    private OperationStatus status;

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        ComboEdit comboEdit=(ComboEdit)this.getControl("appnum");
        List<ComboItem> apps= Lists.newArrayList();
        for (AppTypeEnum appType : AppUtils.getAppTypesCache()) {
            apps.add(new ComboItem(new LocaleString(appType.getDesc()),appType.getAppNum()));
        }
        comboEdit.setComboItems(apps);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
         status= getView().getFormShowParameter().getStatus();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Edits and failed saves are skipped, so only a successful first save of a new record gets
        // a sequence assigned.
        if (e.getSource() instanceof Save && isSuccess && OperationStatus.ADDNEW==status) {
            DynamicObject entity = this.getModel().getDataEntity();
            QFilter filter = CommonTypeHelper.getCommonQfilter(entity.getString("category"), entity.getString("appnum"));
            // Fetches only the top row by descending sequence within the filter built from the
            // record's category and appnum, which gives the current maximum.
            DynamicObjectCollection list = QueryServiceHelper.query(entity.getDataEntityType().getName(),
                    "id,sequence", filter.toArray(), "sequence desc", 1);
            if (CollectionUtils.isNotEmpty(list)) {
                long sequence = list.get(0).getLong("sequence");
                // When another record holds the maximum, the saved record is reloaded and given
                // maximum plus one; for example, a top sequence of 5 gives 6. When the new record
                // is itself the top row, nothing is written.
                if (list.get(0).getLong("id") != entity.getLong("id")) {
                    DynamicObject saveEntity = BusinessDataServiceHelper.loadSingle(entity.getLong("id"), entity.getDataEntityType().getName());
                    saveEntity.set("sequence", sequence + 1);
                    SaveServiceHelper.save(new DynamicObject[]{saveEntity});
                }
            }
        }

    }

}
