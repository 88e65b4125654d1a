/*
 * Checks the view tree-list F7 through Caller, a test page whose dimview field opens it. The
 * listener is given the dimension, model 10 and the page's optional params, then its own
 * beforeF7Select decides whether the F7 opens and what it lists. Each test first adds biz model
 * 701 with its own view group 208 and view 209. The tests check which groups the tree shows, where
 * it focuses, what a pick writes back, and the tips shown with no dimension or no usable view.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;

class ViewTreeF7SelectListenerTest extends HostTry {
    /**
     * A page with a dimension and a view picked through the view tree-list F7, as the biz-model pages
     * hook it: the listener is told the dimension and model when the F7 opens; the page's params ask
     * for the common-view check, a view group filter, a biz model and a preselected view.
     */
    public static class Caller extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            BasedataEdit dimview = getControl("dimview");
            // The second constructor argument is null here; everything the listener needs is set
            // in beforeF7Select just before the super call.
            dimview.addBeforeF7SelectListener(new ViewTreeF7SelectListener(this, null) {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    Object dim = getModel().getValue("dimension_id");
                    // An unset dimension reads as 0 and is passed as null, which is the case where
                    // the first test gets the tip to pick a dimension first.
                    setDimensionId(Long.valueOf(0L).equals(dim) ? null : (Long) dim);
                    setModelId(10L);
                    // Only the exact string true turns the common-view check on; a missing param
                    // leaves it off.
                    setCheckGpCommonFlag("true".equals(param("check")));
                    if (param("gp") != null) {
                        setGpFilter(new QFilter("id", "=", Long.parseLong(param("gp"))));
                    }
                    if (param("bizmodel") != null) {
                        setBizModelId(Long.parseLong(param("bizmodel")));
                    }
                    // A view already chosen is passed as the preselected row, so the tree can open
                    // on that view's group.
                    if (getModel().getValue("dimview") != null) {
                        setSelectRows(new Object[]{((DynamicObject) getModel().getValue("dimview")).getPkValue()});
                    }
                    // The super call comes last so it sees every value set above.
                    super.beforeF7Select(evt);
                }
            });
        }

        /**
         * Reads a custom param of the page's show parameter as a string, or null when it is
         * absent.
         */
        private String param(String key) {
            Object value = getView().getFormShowParameter().getCustomParam(key);
            return value == null ? null : value.toString();
        }
    }

    @BeforeEach
    void data() {
        run("data dimensions.json");
        Store.get().insert("epbs_bizmodel", Map.of("id", 701, "model", 10, "number", "BM1", "name", "预算模型"));
        Store.get().insert("epbs_struct_view", Map.of("id", 208, "model", 10, "dimension", 101, "number", "ENT_B", "name", "预算视图组",
                "isgroup", true, "type", "2", "bizmodel", 701, "createtime", "2026-01-01 00:00:26"));
        Store.get().insert("epbs_struct_view", Map.of("id", 209, "model", 10, "dimension", 101, "number", "ENT_BV", "name", "预算视图",
                "type", "2", "bizmodel", 701, "parent", 208, "createtime", "2026-01-01 00:00:27"));
    }

    @Test
    void viewIsPickedFromTheCommonGroupsOfTheDimension() {
        run("open test_viewf7caller appId=epbs");
        // With no dimension set the F7 does not open and only the tip is shown.
        assertEquals("[test_viewf7caller] tip: 请先选择维度", run("f7 dimview"));
        run("set dimension 101");
        assertTrue(run("f7 dimview").contains("open refused"));
        String opened = run("enter");
        // the common group only, its views listed
        assertTrue(opened.contains("tree treeviewap:\n  0 视图\n    201 组织视图组") && !opened.contains("208")
                && opened.contains("list billlistap [number, name]: 2 rows\n  {id=202, number=ENT_V, name=默认视图}\n  {id=203"), opened);
        // Row 1 is the second listed view, 203, which the OK button writes back to the caller
        // page, the first of the session's views.
        run("row billlistap 1");
        assertTrue(run("click btnok").contains("closed"));
        assertEquals(203L, ((DynamicObject) host.Session.views().get(0).getModel().getValue("dimview")).getPkValue());
    }

    @Test
    void bizModelSeesItsOwnGroupTooAndTheTreeOpensOnThePickedViewsGroup() {
        run("open test_viewf7caller appId=epbs bizmodel=701", "set dimension 101", "set dimview 209", "f7 dimview");
        String opened = run("enter");
        assertTrue(opened.contains("201 组织视图组\n    208 预算视图组") && opened.contains("1 rows\n  {id=209, number=ENT_BV"), opened);
        assertEquals("208", ((kd.bos.form.control.TreeView) runner.current().getControl("treeviewap")).getTreeState().getFocusNodeId());
    }

    @Test
    void groupFilterNarrowsTheTreeAndACheckedDimensionNeedsACommonView() {
        // With gp=201 the tree holds group 201 alone and focuses on it before the list is shown.
        run("open test_viewf7caller appId=epbs gp=201", "set dimension 101", "f7 dimview");
        assertTrue(run("enter").contains("tree treeviewap:\n  0 视图\n    201 组织视图组\n"
                + "[epbs_viewtreelistf7] tree treeviewap focus 201 组织视图组\n[epbs_viewtreelistf7] list"));
        Store.get().insert("epbs_dimension", Map.of("id", 106, "model", 10, "number", "PRJ", "name", "项目", "dtypeid", 5));
        Store.get().insert("epbs_struct_view", Map.of("id", 241, "model", 10, "dimension", 106, "number", "PRJ_G", "name", "项目组",
                "isgroup", true, "type", "2", "bizmodel", 701));
        // Dimension 106 has only group 241 of biz model 701, and this page passes no biz model, so
        // with check=true no view counts and the F7 stays closed with the tip.
        run("open test_viewf7caller appId=epbs check=true", "set dimension 106");
        assertEquals("[test_viewf7caller] tip: 当前维度不存在当前模型的私有视图或公共视图。", run("f7 dimview"));
    }
}
