/*
 * Runs a fixed set of upgrade records for the app that opened the page, as soon as the page's new
 * data is created. Subclasses can change which records run by overriding getExcuteUpgradeNumbers.
 */
package kd.epm.epbs.formplugin.upgradenotice;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.UpgradeServiceHelper;

/**
 * 升级说明-应用升级处理器
 */
public class EpbsUpgradeAppPagePlugin extends AbstractFormPlugin {

    public static final List<String> upgradeRecordsCommon = Lists.newArrayList(
            "admin_funperm"
            , "epbs_openapi_connmonexecute"
            , "epbs_openapi_connmonexecute"
            , "epml_caltog_upgrade");

    /**
     * The app id comes from the show parameter, so each app's page upgrades only its own records.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        UpgradeServiceHelper.batchExcuteUpgradeByAppHome(
                this.getView().getFormShowParameter().getAppId(),
                getExcuteUpgradeNumbers());
    }

    public List<String> getExcuteUpgradeNumbers() {
        return upgradeRecordsCommon;
    }


}
