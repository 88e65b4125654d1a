/*
 * Checks the sample page for the indicator app in epbs_authset with kind 2. bar_addrow opens
 * epbs_authtype_select; a picked business set becomes a row once, a repeated pick is refused, and
 * btnok saves. A scenario node saves its sets with the node's id as model, while the app's model-0
 * defaults keep a single set. Reopening the node reads its row back.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class SampleAuthSetFormPluginTest extends HostTry {
    @Test
    void aPickedBusinessSetIsAddedOnceAsARowAndSaved() {
        run("data dimensions.json", "data auth-sets.json", "open epbs_authset authtype=2 parentFormId=epbs_auth_bizset appId=epbs",
                "tree treeviewap click 2002574111513845494", "child item advcontoolbarap bar_addrow");
        // The first pick is accepted and closes the selector.
        assertTrue(run("child set combofield scheme", "child click btnok").endsWith("[epbs_authtype_select] closed"));
        run("child item advcontoolbarap bar_addrow");
        assertEquals("[epbs_authtype_select] tip: “考核方案”已存在，无需重新引入。", run("child set combofield scheme", "child click btnok"));
        // Closes the selector left open by the refused repeat before saving.
        run("close", "click btnok");
        // Sorted by id descending, so the newest epml kind-2 set is the one checked for the scheme
        // row.
        assertEquals("scheme 考核方案", QueryServiceHelper.query("epbs_auth_set", "entryentity.dimnumber,entryentity.name",
                new QFilter("appnum", "=", "epml").and("authtype", "=", "2").toArray(), "id desc").stream()
                .map(r -> r.getString("entryentity.dimnumber") + " " + r.getString("entryentity.name")).findFirst().orElse(null));
    }

    @Test
    void aScenarioNodesSetsAreSavedUnderItsIdAndNotAsTheDefaults() {
        run("data dimensions.json", "data auth-sets.json", "open epbs_authset authtype=2 parentFormId=epbs_auth_bizset appId=epbs",
                "tree treeviewap click 7001", "child item advcontoolbarap bar_addrow", "child set combofield scheme", "child click btnok", "click btnok");
        // Saving at node 7001 adds exactly one set under model 7001.
        assertEquals(1, QueryServiceHelper.query("epbs_auth_set", "id", new QFilter("model", "=", 7001L).toArray()).size());
        // The epml sets of model 0 still number one.
        assertEquals(1, QueryServiceHelper.query("epbs_auth_set", "id", new QFilter("model", "=", 0L).and("appnum", "=", "epml").toArray()).size());
        run("open epbs_authset authtype=2 parentFormId=epbs_auth_bizset appId=epbs", "tree treeviewap click 7001");
        assertTrue(run("child show").contains("entryentity: 1 rows"));
    }
}
