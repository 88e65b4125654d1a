/*
 * Restricts the operation log list to applications in the app-number cache. The
 * history_operation_log toolbar item opens the history log list under the same restriction. If a
 * history page already exists for the current main page, it is reused. Otherwise a new one is
 * shown inside the application's view.
 */
package kd.epm.epbs.formplugin.log.bosLog;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.formplugin.LogOperactionListPluginV2;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;

public class EpbsLogOperactionListPlugin extends LogOperactionListPluginV2 {

    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EpbsLogOperactionListPlugin.class);

    /**
     * The inherited filtering runs first and the app restriction is appended after it, so rows
     * must satisfy both.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 只显示缓存中应用的日志
        e.getQFilters().add(new QFilter("bizapp.number", "in", AppUtils.getAppNumsCache()));
    }

    public void itemClick(ItemClickEvent evt) {
        if ("history_operation_log".equalsIgnoreCase(evt.getItemKey())) {
            openOldLog();
        }
    }

    /**
     * 打开历史操作日志单据
     */
    private void openOldLog() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("epbs_log_operation_old");
        parameter.getListFilterParameter().setFilter(new QFilter("bizapp.number", "in", AppUtils.getAppNumsCache()));

        //页面缓存
        String mainPageId = this.getView().getMainView() != null ? this.getView().getMainView().getPageId() : this.getView().getPageId();
        // The app view's page id is the app id followed by the main page id, or by this page's own
        // id when there is no main view. If no view is registered under that id, this view hosts
        // the new page instead.
        String pageId = getView().getFormShowParameter().getAppId() + mainPageId;
        IFormView appView = this.getView().getViewNoPlugin(pageId);
        appView = appView == null ? this.getView() : appView;

        // The history page is keyed on the main page id, so main page P1 gives
        // epbs_log_operation_old followed by P1, and a second click finds that same page rather
        // than opening another.
        String formPageId = "epbs_log_operation_old" + mainPageId;
        parameter.setPageId(formPageId);

        IFormView formView = this.getView().getViewNoPlugin(formPageId);
        OpenStyleUtil.setRightOpenStyle4NewTabPage(parameter, formView == null ? appView : formView, getView().getFormShowParameter().getAppId());

        // An open history page is brought to the front, and sendFormAction is then issued for
        // whichever view was activated or asked to show the form.
        if (null != formView) {
            formView.activate();
            getView().sendFormAction(formView);
        } else {
            appView.showForm(parameter);
            getView().sendFormAction(appView);
        }
    }
}
