/*
 * Opens the dimension manager over dimensions.json and member-properties.json, edits a dimension
 * through btn_editdim, and saves the child form. The first test checks the fields locked in edit
 * mode, the dtypeid and modify stamps of the saved row, and that the manager receives the id and
 * shows the new name. The second test checks that saving the entity dimension gives its memberless
 * consolidation view a top member, while a view that already holds members keeps its rows.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;

class DimensionEditPluginTest extends HostTry {
    @BeforeEach
    void manager() {
        run("data dimensions.json", "data member-properties.json", "enter epbs_dimension_manager appId=epbs");
    }

    @Test
    void savedDimensionKeepsItsIdentityStampsTheEditAndGoesBackToTheManager() {
        run("tree dimtree click 102");
        String opened = run("click btn_editdim");
        // In edit mode the identity fields are disabled, and basedataid is also hidden.
        assertTrue(opened.contains("disable [number, shortnumber, dtypeid, type, basedataid]") && opened.contains("hide [basedataid]"), opened);
        run("child set name 会计科目");
        String saved = run("child item toolbarap bar_save");
        // The edit form returns the id as a one-element list and closes, and the manager tree then
        // shows the new name.
        assertTrue(saved.contains("[epbs_dimension] return data: [102]\n[epbs_dimension] closed") && saved.contains("102 会计科目"), saved);
        DynamicObject dim = Store.get().query("epbs_dimension", "dtypeid,modifier,modifytime,creator", new QFilter("id", "=", 102L).toArray(), null, 1).get(0);
        assertEquals(2L, dim.getLong("dtypeid"));
        assertEquals(1L, dim.getLong("modifier"));
        // creator stays 0 while modifier is set to 1 and modifytime is filled in.
        assertTrue(dim.get("modifytime") != null && dim.getLong("creator") == 0L);
    }

    @Test
    void savingAnEntityDimensionGivesItsConsolidationViewsTheTopMember() {
        // View 205 is a consolidation group, and view 206 sits under it with no members. Saving
        // dimension 101 adds to 206 a top member numbered ENT with viewgp 205.
        Store.get().insert("epbs_struct_view", Map.of("id", 205, "model", 10, "dimension", 101, "number", "ENT_H", "name", "合并视图组",
                "isgroup", true, "isconsolidation", true));
        Store.get().insert("epbs_struct_view", Map.of("id", 206, "model", 10, "dimension", 101, "number", "ENT_HV", "name", "合并视图",
                "parent", 205));
        run("tree dimtree click 101", "click btn_editdim", "child item toolbarap bar_save");
        DynamicObject top = Store.get().query("epbs_entitymembertree", "number,level,viewgp", new QFilter("view", "=", 206L).toArray(), null, -1).get(0);
        assertEquals("ENT", top.getString("number"));
        assertEquals(205L, top.getLong("viewgp"));
        // views that hold members are left as they are
        assertEquals(4, Store.get().query("epbs_entitymembertree", "id", new QFilter("view", "=", 202L).toArray(), null, -1).size());
    }
}
