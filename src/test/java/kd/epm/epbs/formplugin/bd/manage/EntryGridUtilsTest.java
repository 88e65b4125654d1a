/*
 * Exercises EntryGridUtils through a minimal list plugin whose custom entryentity grid control is
 * built in onGetControl and given the model that EntryGridUtils derives for the plugin. Each test
 * loads base-data.json, enters the test form and takes the plugin and its grid from the running
 * view. One test covers a custom object paging through its own stored rows and refusing to page
 * while changes are unsaved. The other covers a database object's entity, select fields and
 * filter, and how selected ids are resolved to number and name.
 */
package kd.epm.epbs.formplugin.bd.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.events.OnGetControlArgs;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.business.bd.manage.f7.SelectedBaseData;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

class EntryGridUtilsTest extends HostTry {
    /** The smallest maintenance list: its grid pages through the values of a base-data object. */
    public static class GridPlugin extends AbstractBaseListPlugin {
        @Override
        public void initialize() {
            getView().addCustomControls("entryentity");
        }

        @Override
        public void onGetControl(OnGetControlArgs e) {
            // The control is built per request, so it needs the view, its key and the plugin wired
            // in before use.
            ManageEntryGridControl grid = new ManageEntryGridControl();
            grid.setView(getView());
            grid.setKey("entryentity");
            grid.setPlugin(this);
            // The model is attached before the control is returned, because paging reads it.
            grid.entryGridModel = EntryGridUtils.getEntryGridModel(this);
            e.setControl(grid);
        }
    }

    private GridPlugin plugin;
    private ManageEntryGridControl grid;

    @BeforeEach
    void open() {
        run("data base-data.json", "enter test_basedatagrid");
        // The test form has a single plugin, so index 0 is the GridPlugin.
        plugin = (GridPlugin) runner.current().plugins().get(0);
        grid = plugin.getControl("entryentity");
    }

    @Test
    void customObjectPagesThroughItsOwnRows() {
        ModelEntryGrid model = EntryGridUtils.get().createEntryGridModel("510", "3", grid, "自定义资料", null, false, plugin);
        // The custom object reads from epbs_basedata, using the storage slot columns field1 to
        // field3.
        assertEquals("epbs_basedata field1,field2,field3", model.getEntityName() + " " + model.getSelectFields());
        grid.entryGridModel = model;
        // With one row per page, page 2 shows the second stored value, K2.
        grid.setPageRows(1);
        assertTrue(run("page entryentity 2").contains("grid entryentity: 1 rows\n  {id=0, seq=0, a0=K2, a1=第二, a2=}"));
        // A value in the change cache plus a dirty model makes paging stop with a tip to save
        // first, and no grid output.
        plugin.getPageCache().put("entryentity_change_cache", "1");
        runner.current().getModel().setDataChanged(true);
        assertEquals("[test_basedatagrid] tip: 数据发生变化,请先进行保存。", run("page entryentity 1"));
    }

    @Test
    void databaseObjectFollowsItsRuleAndSelectionsGetNumberAndName() {
        ModelEntryGrid model = EntryGridUtils.get().createEntryGridModel("500", "2", null, "维度类型资料", null, false, plugin);
        assertEquals("epbs_dimtype number,name", model.getEntityName() + " " + model.getSelectFields());
        // The database object's filter rule gives a non-empty filter string.
        assertTrue(EntryGridUtils.getEntryGridModel(plugin).getFilterStr().length() > 0);
        LinkedHashMap<String, SelectedBaseData> selected = new LinkedHashMap<>();
        // Id 21 is looked up in epbs_dimtype and stored under its string key with its number and
        // name fields.
        EntryGridUtils.setSelectedData(Set.of(21L), selected, "epbs_dimtype", "number", "name");
        assertEquals("Account 科目", selected.get("21").getNumber() + " " + selected.get("21").getName());
    }
}
