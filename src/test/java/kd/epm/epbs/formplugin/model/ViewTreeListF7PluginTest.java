/*
 * Opens the view tree-list F7 directly through a ListShowParameter for dimension 101, varying only
 * its biz model and domain params, and checks which view groups its tree shows. The data adds
 * group 208 with view 209 for domain 801, and group 210 for domain 802.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import host.Store;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.HostTry;

class ViewTreeListF7PluginTest extends HostTry {
    @BeforeEach
    void data() {
        run("data dimensions.json");
        Store.get().insert("epbs_businessdomain", Map.of("id", 801, "model", 10, "number", "BD", "name", "财务领域"));
        Store.get().insert("epbs_struct_view", Map.of("id", 208, "model", 10, "dimension", 101, "number", "ENT_D", "name", "领域视图组",
                "isgroup", true, "type", "2", "businessdomain", 801, "createtime", "2026-01-01 00:00:26"));
        Store.get().insert("epbs_struct_view", Map.of("id", 209, "model", 10, "dimension", 101, "number", "ENT_DV", "name", "领域视图",
                "type", "2", "businessdomain", 801, "parent", 208, "createtime", "2026-01-01 00:00:27"));
        Store.get().insert("epbs_struct_view", Map.of("id", 210, "model", 10, "dimension", 101, "number", "ENT_E", "name", "他域视图组",
                "isgroup", true, "type", "2", "businessdomain", 802, "createtime", "2026-01-01 00:00:28"));
    }

    /**
     * Builds the list show parameter the F7 is opened with, opens it in the session and returns
     * the output of the show command that renders it.
     */
    private String open(Object bizModelId, Object domainId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("epbs_viewtreelistf7");
        p.setBillFormId("epbs_struct_view");
        p.setCustomParam("dimensionId", 101L);
        p.setCustomParam("bizModelId", bizModelId);
        p.setCustomParam("domainId", domainId);
        Session.open(p, false);
        return run("show");
    }

    @Test
    void domainPageSeesItsGroupBesideTheCommonOnesAndAGroupListsItsViews() {
        // a page of a domain passes no biz model (0): not another domain's group
        String opened = open(0L, 801L);
        // The tree ends after 208, so group 210 of domain 802 is not shown, and the common group's
        // two views are listed.
        assertTrue(opened.contains("0 视图\n    201 组织视图组\n    208 领域视图组\n[") && opened.contains("2 rows\n  {id=202"), opened);
        String listed = run("child tree treeviewap click 208");
        assertTrue(listed.contains("1 rows\n  {id=209, number=ENT_DV"), listed);
        // With neither a biz model nor a domain, only the common group is offered.
        assertTrue(!open(null, null).contains("208 领域视图组"));
    }
}
