/*
 * Builds the smallest left-tree and right-grid lookup pair and runs it on test_leftright with the
 * role groups loaded. Left gives the tree its group entity. Right fills the grid with the roles of
 * the clicked group and keeps picks in the rightselect card across nodes, so picks made under
 * group 2 remain while group 3 is shown. btnok refuses an empty pick and otherwise returns the
 * picked ids.
 */
package kd.epm.epbs.formplugin.treelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.treelist.F7SelectVO;
import kd.epm.epbs.common.tree.DynamicTreeContext;

class LeftTreeRightEntryF7Test extends HostTry {
    /** The smallest left tree: the role groups. */
    public static class Left extends AbstractLeftTreeF7Plugin<DynamicTreeContext> {
        @Override
        protected DynamicTreeContext getDynamicTreeContext() {
            // Tree nodes come from epbs_dataperm_rolegroup.
            return new DynamicTreeContext("epbs_dataperm_rolegroup");
        }
    }

    /** The smallest right grid: the roles of the clicked group. */
    public static class Right extends AbstractRightEntryF7Plugin<F7SelectVO> {
        @Override
        protected String getOrderBy() {
            return "number";
        }

        @Override
        protected String getEntryName() {
            return ENTRYENTITY;
        }

        @Override
        protected String getGroupField() {
            // Also used as the filter field when the grid is filled.
            return "group";
        }

        @Override
        protected boolean isMultiSelect() {
            return true;
        }

        @Override
        protected void initEntryData(String nodeId) {
            // Takes the clicked node's id and queries the roles whose group equals it, in number
            // order; a non-numeric id throws NumberFormatException from Long.parseLong.
            for (DynamicObject role : QueryServiceHelper.query("epbs_dataperm_role", "id,number,name",
                    new QFilter(getGroupField(), "=", Long.parseLong(nodeId)).toArray(), getOrderBy())) {
                // Each role gets a new row, and its number and name are set on that row index.
                int row = getModel().createNewEntryRow(ENTRYENTITY);
                getModel().setValue("number", role.getString("number"), row);
                getModel().setValue("name", role.getString("name"), row);
                // The role id is put on the row entity directly instead of being set as a field
                // value.
                getModel().getEntryRowEntity(ENTRYENTITY, row).set("id", role.getLong("id"));
            }
        }
    }

    @Test
    void picksOnTheGridAreKeptAcrossNodesAndReturned() {
        run("data group-trees.json");
        String opened = run("open test_leftright appId=epbs parentFormId=epbs_apphome");
        assertTrue(opened.contains("2 财务"), opened);
        assertEquals("[test_leftright] tip: 请选择一条数据", run("click btnok"));
        // Ticking two rows under group 2 puts both in the card.
        assertTrue(run("tree treeviewap click 2", "select entryentity 0,1").contains("card rightselect: [102=财务角色, 103=财务子角色]"));
        // Switching to group 3 and ticking a row adds to the card without dropping the group-2
        // picks.
        assertTrue(run("tree treeviewap click 3", "select entryentity 0").contains("card rightselect: [102=财务角色, 103=财务子角色, 104=销售角色]"));
        run("remove rightselect 103");
        String back = run("click btnok");
        // Removing 103 from the card drops it from the result even though its row was ticked.
        assertTrue(back.contains("return data: [{\"dataId\":102") && back.contains("{\"dataId\":104") && !back.contains("103"), back);
    }
}
