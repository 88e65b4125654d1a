/*
 * Adds two toolbar actions to an upgrade record list. One runs the selected upgrade records,
 * grouped by app, through each app's business service. The other opens the upgrade log list.
 */
package kd.epm.epbs.formplugin.upgradenotice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.formplugin.common.KSqlExportPlugin;

public class UpgradeRecordListPlugin extends KSqlExportPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Calls super first so the export behaviour of KSqlExportPlugin still handles its own
        // items.
        if (evt.getItemKey().equals("btn_excute")) {
            BillList control = this.getControl("billlistap");
            List<Object> collect = control.getSelectedRows().stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toList());
            if (collect.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要升级的记录。", "UpgradeRecordListPlugin_1", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            QFilter qFilter = new QFilter("id", "in", collect);
            // Looks up each selected record's appnum and groups ids by it, e.g. ids 1 and 3 under
            // app A and 2 under app B give two groups.
            Map<String, List<Long>> collect1 = QueryServiceHelper.query(control.getBillFormId(), "id,appnum", qFilter.toArray())
                    .stream()
                    .collect(Collectors.groupingBy(e -> e.getString("appnum"), Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));

            // Each app's ids go to that app's service in one upgrade call, picked through
            // AppTypeEnum from appnum.
            collect1.forEach((appnum, ids) -> {
                EpbsAppContext<List<Long>> context = new EpbsAppContext<>(AppTypeEnum.getEnumByAppnum(appnum), ids);
                AppBizServiceHelper.proxy(context.getAppType()).upgrade(context);
            });
            this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "UpgradeRecordListPlugin_2", "epm-epbs-formplugin", new Object[0]));
            // Clears the selection and refreshes the list so it shows the records' state after the
            // upgrade.
            control.clearSelection();
            control.refresh();

        } else if (evt.getItemKey().equals("btn_viewlog")) {
            // Built from the helper's defaults for the epbs_upgrade_log entity, then shown as a
            // plain list with its title.
            ListShowParameter epbsUpgradeLog = BosListF7Utils.createListShowParameter("epbs_upgrade_log", null);
            epbsUpgradeLog.setFormId("bos_list");
            epbsUpgradeLog.setShowTitle(true);
            this.getView().showForm(epbsUpgradeLog);

        }
    }
}
