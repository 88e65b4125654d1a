/*
 * Walks the new-dimension wizard epbs_dimension_form, which btn_adddim opens from the dimension
 * manager. Step one picks a type from billlistap, and step two takes the number, name and short
 * number. btnnext on step two stores the dimension and moves to the result tab, which closes the
 * wizard and returns the new id to the manager. Each step answers missing input or a taken number
 * with a tip and stays where it is. stored(...) reads the saved dimension back by number.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;

class DimensionFormPluginTest extends HostTry {
    @BeforeEach
    void wizard() {
        run("data dimensions.json", "data member-properties.json", "enter epbs_dimension_manager appId=epbs", "click btn_adddim");
    }

    /**
     * Takes the first row with that number, so get(0) throws when nothing was saved.
     */
    private static DynamicObject stored(String number) {
        return Store.get().query("epbs_dimension", "id,model,dtypeid,type,basedataid,issysdimension",
                new QFilter("number", "=", number).toArray(), null, 1).get(0);
    }

    @Test
    void wizardSavesTheDimensionThroughTheJobAndReturnsItsIdOnClose() {
        String opened = run("enter");
        // the type list of the model's app, in use, and without Currency (the model has one)
        assertTrue(opened.contains("list billlistap [number, name]: 8 rows") && !opened.contains("Currency"), opened);
        assertEquals("[epbs_dimension_form] tip: 请选择维度类型。", run("click btnnext"));
        // Row 3 is the type stored below as dtypeid 5 and type 2.
        run("select billlistap 3");
        assertTrue(run("click btnnext").contains("show [btnprev]"));
        assertEquals("[epbs_dimension_form] tip: 请填写维度编码。", run("click btnnext"));
        run("set dimnumber DEP", "set dimname 部门", "set dimshortnumber D");
        assertTrue(run("click btnnext").contains("show [finish]"));
        // The dimension row exists as soon as step two is passed, before the result tab closes the
        // wizard.
        long id = stored("DEP").getLong("id");
        assertEquals("tabpageap2", ((kd.bos.form.container.Tab) runner.current().getControl("guidecontent")).getCurrentTab());
        // the result page closes the wizard, giving the manager the new id, which it focuses
        String closed = run("tab guidecontent tabpageap2");
        assertTrue(closed.contains("return data: " + id) && closed.contains(id + " 部门"), closed);
        DynamicObject dim = stored("DEP");
        assertEquals(10L, dim.getLong("model"));
        assertEquals(5L, dim.getLong("dtypeid"));
        assertEquals("2", dim.getString("type"));
        assertFalse(dim.getBoolean("issysdimension"));
    }

    @Test
    void previousStepAndTakenNumbersKeepTheWizardOnItsStep() {
        run("enter", "select billlistap 0", "click btnnext");
        // Going back marks dimnumber and dimname as allowed to be empty, so step one can be left
        // while they are blank.
        assertTrue(run("click btnprev").contains("may be empty dimnumber\n[epbs_dimension_form] may be empty dimname"));
        run("click btnnext", "set dimnumber ENT", "set dimname 组织二", "set dimshortnumber E2");
        // The number ENT already exists in dimensions.json, so the wizard stays on step two with a
        // tip.
        assertEquals("[epbs_dimension_form] tip: 维度编码“ENT”已存在。", run("click btnnext"));
    }

    @Test
    void newPeriodDimensionsTopMemberSpansTheYear() {
        run("enter", "select billlistap 2", "click btnnext", "set dimnumber PER2", "set dimname 期间二", "set dimshortnumber P2", "click btnnext");
        String closed = run("tab guidecontent tabpageap2");
        // Type row 2 gives a top member numbered after the dimension, whose start and end dates
        // span the year.
        assertTrue(closed.contains("number_tree=PER2") && closed.contains("startdate=本年 1月 1日, enddate=本年 12月 31日"), closed);
    }

    @Test
    void linkedBaseDataIsPickedInItsSelectorAndStored() {
        // Choosing 1 in radiogroupfield links the dimension to base data. That makes basedata
        // required, and the stored type becomes 1.
        run("enter", "select billlistap 0", "click btnnext", "set radiogroupfield 1", "set dimnumber ORG", "set dimname 组织资料",
                "set dimshortnumber O");
        assertEquals("[epbs_dimension_form] tip: 请选择基础资料。", run("click btnnext"));
        // The base-data selector is refused behind the check. Opening the refused parameter
        // directly and double-clicking row 0 picks base data 501.
        assertTrue(run("f7 basedata").contains("open refused"));
        Session.open(Session.lastRefused(), false);
        run("child row billlistap 0 double");
        assertEquals(501L, ((DynamicObject) runner.current().getModel().getValue("basedata")).getLong("id"));
        run("click btnnext");
        assertEquals("1", stored("ORG").getString("type"));
        assertEquals(501L, stored("ORG").getLong("basedataid"));
    }

    @Test
    void typeListKeepsTheAskedTypesThatShowViewsInTheirOrderAndCurrencyWhileTheModelHasNone() {
        // Each entry holds an id, a type number, isshowview and desq. All of them are added to app
        // eb.
        String[][] types = {{"31", "Entity", "true", "2"}, {"34", "Currency", "true", "1"}, {"35", "Custom", "true", "3"}, {"36", "Year", "false", "4"}};
        for (String[] t : types) {
            Store.get().insert("epbs_dimtype", java.util.Map.of("id", Long.parseLong(t[0]), "number", t[1], "name", t[1], "type", t[1],
                    "status", "1", "appnumber", "eb", "isshowview", Boolean.parseBoolean(t[2]), "desq", Integer.parseInt(t[3])));
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epbs_dimension_form");
        // Model 11 has no currency dimension, so Currency is kept. Year is dropped because
        // isshowview is false, and Custom because it was not asked for.
        p.setCustomParam("model", 11L);
        p.setCustomParam("dimTypeList", "[\"Entity\",\"Year\",\"Currency\"]");
        String shown = ((kd.bos.list.BillList) Session.open(p, false).getControl("billlistap")).getRows().toString();
        // in the types' own order (desq)
        assertEquals("[{id=34, number=Currency, name=Currency}, {id=31, number=Entity, name=Entity}]", shown);
    }
}
