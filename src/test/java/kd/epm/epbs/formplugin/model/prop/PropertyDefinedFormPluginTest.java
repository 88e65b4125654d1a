/*
 * Tests the property definition form. EntityPropertyForm fixes its member picker to dimension 101
 * of model 10. `open` starts the form from bos_list with key/value custom params, `model` reads
 * the newest page's data, and `member` builds picked members to hand back by hand. The tests save
 * a new property with its dimension and view group, and fill value rows from a pick while dropping
 * repeated numbers. They also check deletion refused for a value a member holds, and the locked,
 * view-only and copy modes.
 */
package kd.epm.epbs.formplugin.model.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

class PropertyDefinedFormPluginTest extends HostTry {
    /** The smallest property form: values are picked among the members of the entity dimension of model 10. */
    public static class EntityPropertyForm extends PropertyDefinedFormPlugin {
        @Override
        protected MemberF7Parameter getMemberF7Paramter() {
            // Model and dimension are fixed here, whatever the page was opened with.
            MemberF7Parameter p = new MemberF7Parameter();
            p.setModelId(10L);
            p.setDimensionId(101L);
            return p;
        }
    }

    @BeforeEach
    void data() {
        run("data dimensions.json", "data member-properties.json");
    }

    /**
     * Params alternate key and value; an odd count fails at `params[i + 1]`.
     */
    private static void open(OperationStatus status, Long pkId, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("test_propertydefinedform");
        p.setParentFormId("bos_list");
        p.setStatus(status);
        p.setPkId(pkId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        Session.open(p, false);
    }

    /**
     * After a child page closes, the newest view is the property form again.
     */
    private static kd.bos.entity.datamodel.IDataModel model() {
        return Session.views().get(Session.views().size() - 1).getModel();
    }

    private static EpbsSelectedMember member(long id, String number, String name) {
        EpbsSelectedMember m = new EpbsSelectedMember();
        m.setId(id);
        m.setNumber(number);
        m.setName(name);
        return m;
    }

    @Test
    void newPropertyBelongsToTheDimensionAndTheViewGroupItWasOpenedFrom() {
        open(OperationStatus.ADDNEW, null, "dimension", 101L, "viewId", 202L);
        run("child set number scale", "child set name 规模", "child set scope 2");
        // view groups to show the property in: the groups of its dimension
        String groups = run("child f7 viewgpids");
        // The view-group F7 offers only group 201, ENT_G.
        assertTrue(groups.contains("[epbs_struct_view] list billlistap [number, name]: 1 rows\n  {id=201, number=ENT_G"), groups);
        // The F7 page is closed first, so the save runs on the property form.
        run("close");
        assertTrue(run("child item toolbarap bar_save").contains("operation save done"));
        DynamicObject saved = Store.get().load("epbs_propertydefined", new QFilter("number", "=", "scale").toArray(), null).get(0);
        // Model 10 is stored though only the dimension and view were passed when opening.
        assertEquals("10 101 2", saved.getLong("model") + " " + saved.getLong("dimension") + " " + saved.getString("scope"));
        // View group 201 is filled in from view 202 without being picked.
        assertEquals(201L, saved.getDynamicObjectCollection("viewgpids").get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    @Test
    void pickedMembersFillTheCurrentValueRowAndRowsAfterItWithoutRepeatingNumbers() {
        open(OperationStatus.EDIT, 602L, "dimension", 101L, "viewId", 202L, "model", 10L, "shouldSetEditStatus", true);
        // Adds a third row after the two loaded values and makes it current.
        run("child item advcontoolbarap newentry", "child row propvalues 2");
        assertTrue(run("child click sourcenumber").contains("opened epbs_membertreerangef7 as Modal"));
        MultiF7Result picked = new MultiF7Result(202L);
        // E02 is already a value, so of these three only E0101 and All are new.
        picked.setSelectedMemberList(new ArrayList<>(List.of(member(303L, "E02", "华南"), member(304L, "E0101", "上海"), member(301L, "All", "全部组织"))));
        Session.views().get(Session.views().size() - 1).returnDataToParent(picked);
        String closed = run("close");
        assertTrue(closed.contains("tip: 已自动去除重复的编码。") && closed.contains("grid propvalues: 4 rows"), closed);
        List<String> rows = new ArrayList<>();
        model().getEntryEntity("propvalues").forEach(r -> rows.add(r.getString("sourcenumber") + "/" + r.getLong("sourceid") + "/" + r.getLong("creator1")));
        // Traced: the loaded rows E01 and E02 keep creator1 0. E0101 fills the current row 2, and
        // All is appended after it; both new rows have creator1 1.
        assertEquals(List.of("E01/302/0", "E02/303/0", "E0101/304/1", "All/301/1"), rows);
        run("child item toolbarap bar_save");
        // All four rows are stored as values of property 602.
        assertEquals(4, Store.get().query("epbs_propertyvalue", "id", new QFilter("property", "=", 602L).toArray(), null, -1).size());
    }

    @Test
    void valueHeldByAMemberIsNotDeletedOthersAre() {
        open(OperationStatus.EDIT, 602L, "dimension", 101L, "viewId", 202L, "model", 10L, "shouldSetEditStatus", true);
        run("child row propvalues 0");
        // Row 0 is held by member E01, so its delete is refused; the tip counts rows from 1.
        assertEquals("[test_propertydefinedform] tip: 第1行已经被成员“E01 华东”引用，不允许删除。", run("child item advcontoolbarap deleteentry"));
        run("child row propvalues 1");
        // Row 1 is deleted, leaving only value 611.
        assertTrue(run("child item advcontoolbarap deleteentry").contains("grid propvalues: 1 rows\n  {id=611"));
        // a new reference dimension empties the values
        run("child set refdimension 102");
        // Changing the reference dimension leaves no value rows.
        assertEquals(0, model().getEntryRowCount("propvalues"));
    }

    @Test
    void propertyOpenedLockedReadOnlyOrAsACopy() {
        open(OperationStatus.EDIT, 602L, "dimension", 101L, "model", 10L, "shouldSetEditStatus", false);
        // With shouldSetEditStatus false, the toolbar is hidden and the definition fields are
        // disabled.
        assertTrue(run("child show").contains("hide [advcontoolbarap]\n[test_propertydefinedform] "
                + "disable [refdimension, propvalues, datatype, name, description, timetype, basedata, enum]"));
        open(OperationStatus.VIEW, 602L, "dimension", 101L, "model", 10L);
        // VIEW status disables the value rows and hides the confirm button.
        assertTrue(run("child show").contains("disable [propvalues]\n[test_propertydefinedform] hide [btnsure]"));
        open(OperationStatus.ADDNEW, 601L, "dimension", 101L, "model", 10L, "iscopy", true);
        // Opening 601 as a copy appends "copy" to both its number and its name.
        assertEquals("colorcopy 颜色copy", model().getValue("number") + " " + model().getDataEntity().getString("name"));
    }
}
