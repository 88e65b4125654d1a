/*
 * Drives the notice list as the logged-in user and follows the only listed notice's scheme-name
 * link into the receive form, then reads the notice JSON that form was handed.
 */
package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Session;

/**
 * The notices this tenant received: 871 for model 14 (the user's), 872 never sent, 873 for model 15 (not the user's).
 */
class ErpMcNoticeListPluginTest extends ErpTry {
    @Test
    void noticesOfTheUsersModelsOpenTheirAppsReceiveForm() {
        run("open bos_list billFormId=epbs_mc_scheme_notice parentFormId=epbs_apphome appId=epbs");
        String list = run("enter");
        // A single row proves the other two notices are filtered out; the row ends with the
        // business-model name and tenant code columns.
        assertTrue(list.contains(": 1 rows\n  {id=871, schemename=年度分发,") && list.endsWith("[tarbizmodelname: 子公司经营域] [tenantcode: T00]"), list);
        assertTrue(run("link billlistap schemename 0").contains("[emr_disscheme_receive] opened emr_disscheme_receive as MainNewTabPage"));
        // The newest view is the receive form just opened, and its custom parameter holds the
        // notice as a JSON string.
        JSONObject notice = JSON.parseObject((String) Session.views().get(Session.views().size() - 1).getFormShowParameter()
                .getCustomParam("MC_SCHEME_NOTICE_BEAN"));
        assertEquals("901 5001 14 T00 A0", notice.get("schemeId") + " " + notice.get("batchId") + " " + notice.get("tarModelId") + " "
                + notice.get("tenantCode") + " " + notice.get("accountId"));
    }
}
