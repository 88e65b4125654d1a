/*
 * Drives the dimension manager form through scripted host commands to check how new structure
 * views and view groups are filled in, numbered and saved. Setup loads dimensions.json and adds
 * dimension 105 with a type 1 and a type 2 view group, plus period view P3 under 221 of dimension
 * 103, and only then enters the manager. Each test clicks tree nodes before pressing an add
 * button, so the child form opens on that dimension and view. value reads a field of the child
 * form as a string.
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

class DimensionViewFormPluginTest extends HostTry {
    @BeforeEach
    void manager() {
        run("data dimensions.json");
        // Dimension 105 sits in model 10 like the loaded ones, so the manager started on model 10
        // lists it beside them.
        Store.get().insert("epbs_dimension", Map.of("id", 105, "model", 10, "number", "IC", "name", "往来", "shortnumber", "I", "dtypeid", 9, "dseq", 5));
        Store.get().insert("epbs_struct_view", Map.of("id", 231, "model", 10, "dimension", 105, "number", "IC_G", "name", "往来视图组",
                "isgroup", true, "type", "1"));
        Store.get().insert("epbs_struct_view", Map.of("id", 233, "model", 10, "dimension", 105, "number", "IC_P", "name", "私有组",
                "isgroup", true, "type", "2"));
        // P3 is the last view of the P series under 221, so a new period view there is numbered
        // P4.
        Store.get().insert("epbs_struct_view", Map.of("id", 224, "model", 10, "dimension", 103, "number", "P3", "name", "期间三",
                "periodtype", "1", "parent", 221));
        // The manager is entered only after the inserts, so its trees already hold the added rows.
        run("enter epbs_dimension_manager appId=epbs");
    }

    private String value(String field) {
        // Index 1 is the child form opened from the manager at index 0, and String.valueOf turns
        // an unset field into "null".
        return String.valueOf(host.Session.views().get(1).getModel().getValue(field));
    }

    @Test
    void periodViewIsNumberedAndDatedFromItsStartAndReturnsItsIdOnClose() {
        // Selecting dimension 103 and then view 222 gives the add button its context, and the
        // parent assertion below expects 221.
        run("tree dimtree click 103", "tree viewtree click 222");
        String opened = run("click btn_addview");
        assertTrue(opened.contains("show [periodap]") && opened.contains("disable [number]"), opened);
        // the next number after P3 in the P series; a start of 1 January this year ends on 31 December
        assertEquals("P4 221 0-12-31", value("number") + " " + ((DynamicObject) host.Session.views().get(1).getModel().getValue("parent")).getPkValue()
                + " " + value("endyear") + "-" + value("endmonth") + "-" + value("endday"));
        // A start month of 4 rebuilds the start-day list from 1=1日, and a year starting on 1 April
        // ends on 31 March of year 1.
        assertTrue(run("child set startmonth 4").contains("combo startday items [1=1日") );
        assertEquals("1-3-31", value("endyear") + "-" + value("endmonth") + "-" + value("endday"));
        // A start year of -1 moves the end year back by one, to 0, and leaves the end month and
        // day as they were.
        run("child set startyear -1");
        assertEquals("0-3-31", value("endyear") + "-" + value("endmonth") + "-" + value("endday"));
        // Period type 2 renumbers the view into its own Z series, which starts at Z1.
        run("child set periodtype 2");
        assertEquals("Z1", value("number"));
        run("child set name 财年视图", "child item toolbarap bar_save");
        // Closing hands the saved id back to the manager, and the manager's output shows that id
        // with the new name.
        String closed = run("close");
        DynamicObject view = Store.get().query("epbs_struct_view", "id,startmonth,endyear,periodtype,dimension",
                new QFilter("number", "=", "Z1").toArray(), null, 1).get(0);
        assertTrue(closed.contains("return data: " + view.getLong("id")) && closed.contains(view.getLong("id") + " 财年视图"), closed);
        // The stored row keeps start month 4, end year 0, period type 2 and dimension 103.
        assertEquals("4 0 2 103", view.getString("startmonth") + " " + view.getString("endyear") + " " + view.getString("periodtype") + " "
                + view.getLong("dimension"));
    }

    @Test
    void internalCompanyViewLinksAnEntityGroupAndOffersOnlyCommonParents() {
        // Group 231 is the type 1 group, so the add form shows the entity dimension and entity
        // view group fields.
        run("tree dimtree click 105", "tree viewtree click 231");
        assertTrue(run("click btn_addview").contains("show [refentitydim, refentityviewgp]"));
        // The view group picker is refused, with a tip to choose the entity dimension first.
        assertEquals("[epbs_struct_view] tip: 请先选择关联主体维度。", run("child f7 refentityviewgp"));
        // entity dimensions of the model only; its only view group is picked with it
        assertTrue(run("child f7 refentitydim").contains("1 rows\n  {id=101, number=ENT"));
        // Picking the single row and closing the picker also fills refentityviewgp with group 201.
        run("child row billlistap 0", "close");
        assertEquals(201L, ((DynamicObject) host.Session.views().get(1).getModel().getValue("refentityviewgp")).getPkValue());
        // The parent picker lists only group 231 and not private group 233 of type 2.
        assertTrue(run("child f7 parent").contains("1 rows\n  {id=231, number=IC_G"));
    }

    @Test
    void entityGroupOffersConsolidation() {
        // Only entity dimension 101 is clicked and no view, and the add-group button then shows
        // and enables the consolidation flag.
        run("tree dimtree click 101");
        String opened = run("click btn_addviewgp");
        assertTrue(opened.contains("show [isconsolidation]\n[epbs_struct_view] enable [isconsolidation]"), opened);
        run("child set number ENT_H", "child set name 合并组", "child set isconsolidation true", "child item toolbarap bar_save");
        // The saved row must be a group that keeps the consolidation flag.
        assertTrue(Store.get().exists("epbs_struct_view", new QFilter("number", "=", "ENT_H").and("isgroup", "=", true)
                .and("isconsolidation", "=", true).toArray()));
    }
}
