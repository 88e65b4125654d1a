/*
 * Tests the base member form plugin through EntityMemberForm, a subclass whose only override
 * supplies the selector parameter for the defcurrency field. open(...) shows a bill form as if it
 * were launched from the dimension manager, passing model 10, the view and the parent member as
 * custom parameters. The tests then drive the form with child commands and read results both from
 * the newest view's model and from Store rows. values(...) reads the stored property values of a
 * base member, so each save can be checked value by value, including rows removed when a value is
 * cleared.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;

class BaseMemberFormPluginTest extends HostTry {
    /** The smallest member form: the currency is picked in the currency dimension of model 10. */
    public static class EntityMemberForm extends BaseMemberFormPlugin {
        @Override
        protected MemberF7Parameter getMemberF7Paramter() {
            // Only the model and dimension are set here, so the currency selector opens on
            // dimension 104 of model 10.
            MemberF7Parameter p = new MemberF7Parameter();
            p.setModelId(10L);
            p.setDimensionId(104L);
            return p;
        }
    }

    @BeforeEach
    void data() {
        run("data dimensions.json", "data member-properties.json");
    }

    /**
     * Builds a bill show parameter with epbs_dimension_manager as its parent form and sets modelId
     * 10, viewId and parent as custom parameters. viewId and parent may be null, as in EDIT opens
     * that take no parent.
     */
    private static void open(String formId, OperationStatus status, Long pkId, Long viewId, Long parent) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setParentFormId("epbs_dimension_manager");
        p.setStatus(status);
        p.setPkId(pkId);
        p.setCustomParam("modelId", 10L);
        p.setCustomParam("viewId", viewId);
        p.setCustomParam("parent", parent);
        Session.open(p, true);
    }

    /**
     * Queries the epbs_membpropval rows of the base member, ordered by propertydefined so that 601
     * comes before 602. Each row is formatted as propertyId=value, for example 601=蓝, and a member
     * with no values gives an empty list.
     */
    private static List<String> values(long baseMemberId) {
        List<String> values = new ArrayList<>();
        Store.get().query("epbs_membpropval", "propertydefined,propval", new QFilter("memberid", "=", baseMemberId).toArray(), "propertydefined", -1)
                .forEach(r -> values.add(r.getLong("propertydefined") + "=" + r.getString("propval")));
        return values;
    }

    /**
     * Reads from the newest view in the session, which after open(...) is the member form, not the
     * manager.
     */
    private static Object value(String field) {
        return Session.views().get(Session.views().size() - 1).getModel().getValue(field);
    }

    @Test
    void memberShowsTheCustomPropertiesOfItsViewGroupAndSavesTheirValues() {
        // Edits tree member 302 in view 202. Its base member is 402, and that is where
        // values(402L) reads the property values.
        open("test_entitymemberform", OperationStatus.EDIT, 302L, 202L, null);
        // the common property and the private one of view group 201; not the private one of no group
        assertEquals("[prop_text_color, prop_dimension_region]", propertyKeys());
        // The region property is read through its _id field, which holds the stored id 611.
        assertEquals("红 611", value("prop_text_color") + " " + value("prop_dimension_region_id"));
        assertEquals(331L, ((DynamicObject) value("defcurrency")).getPkValue());
        // The name is given with extra spaces around it and is stored without them, as the check
        // on the store below shows.
        run("child set prop_text_color 蓝", "child set prop_dimension_region 612", "child set name  华东区 ");
        // After the save, number is disabled, so an existing member keeps its number.
        assertTrue(run("child item toolbarap bar_save").contains("operation save done\n[test_entitymemberform] disable [number]"));
        assertEquals(List.of("601=蓝", "602=612"), values(402L));
        assertEquals("华东区", Store.get().loadOne("epbs_entitymembertree", 302L).getString("name"));
        // a cleared value loses its row
        run("child set prop_text_color null", "child item toolbarap bar_save");
        assertEquals(List.of("602=612"), values(402L));
    }

    @Test
    void newMemberTakesItsPlaceFromTheOpenerAndDefaultsToTheCnyCurrency() {
        // ADDNEW without a parent member fails while the form opens, with a KDBizException.
        assertEquals("请传入上级成员",
                assertThrows(KDBizException.class, () -> open("test_entitymemberform", OperationStatus.ADDNEW, null, 202L, null)).getMessage());
        open("test_entitymemberform", OperationStatus.ADDNEW, null, 202L, 302L);
        // The new member takes parent 302, view 202 and model 10 from the opener, dimension 101,
        // and currency 331 as its default.
        assertEquals("302 202 10 101 331", pk("parent") + " " + pk("view") + " " + pk("model") + " " + pk("dimension") + " " + pk("defcurrency"));
        // saved, it gets its own base member, which keeps its data and its property values
        run("child set number E0102", "child set name 杭州", "child set description 新区", "child set prop_text_color 黄",
                "child item toolbarap bar_save");
        // After the save, the form's id is the new tree row. Its member_id points at the base
        // member created with it.
        long baseId = Store.get().loadOne("epbs_entitymembertree", (Long) value("id")).getLong("member_id");
        assertEquals("E0102 新区", Store.get().loadOne("epbs_basemember", baseId).getString("number") + " "
                + Store.get().loadOne("epbs_basemember", baseId).getString("description"));
        assertEquals(List.of("601=黄"), values(baseId));
        // the currency selector offers the leaf currencies of the currency dimension
        String f7 = run("child f7 defcurrency");
        // The defcurrency selector is the list selector epbs_memberlistf7, and currency 331 with
        // number CNY appears among its rows.
        assertTrue(f7.contains("[epbs_memberlistf7] label caption: 币种维度成员") && f7.contains("{id=331, number=CNY"), f7);
    }

    @Test
    void theDefaultCurrencyIsPickedInTheListOfTheCurrencyDimension() {
        // currency-dimension.json: the currency dimension as the app makes it (a view, one top member, the currencies under it)
        run("data currency-dimension.json");
        open("test_entitymemberform", OperationStatus.EDIT, 302L, 202L, null);
        // With currency-dimension.json loaded, the list shows three rows. Picking row 2 and
        // pressing OK sets currency 332.
        assertTrue(run("child f7 defcurrency").contains("[number, name, shownumber, isleaf, storagetype]: 3 rows"));
        run("child row billlistap 2", "child click btnok");
        assertEquals(332L, ((DynamicObject) value("defcurrency")).getPkValue());
    }

    @Test
    void saveAndNewSavesTheMemberAndItsValuesOnceThenStartsANewOne() {
        open("test_entitymemberform", OperationStatus.EDIT, 303L, 202L, null);
        String done = run("child set prop_text_color 绿", "child item toolbarap bar_saveandnew");
        // The output ends with the new operation and with number enabled again, ready for the next
        // member.
        assertTrue(done.contains("operation save done") && done.endsWith("operation new done\n[test_entitymemberform] enable [number]"), done);
        assertEquals(List.of("601=绿"), values(403L));
        // An id of 0 shows that the model now holds a fresh, unsaved member.
        assertEquals(0L, value("id"));
    }

    @Test
    void accountDataTypeDecidesAggregationStorageAndDirection() {
        open("test_accountmemberform", OperationStatus.EDIT, 322L, 212L, null);
        // Data type 3 disables aggoprt, storagetype and drcrdirect, and sets them to ~, 1 and 0.
        // Data type 2 re-enables storagetype and sets drcrdirect to 1.
        assertTrue(run("child set datatype 3").contains("disable [aggoprt, storagetype]\n[test_accountmemberform] disable [drcrdirect]"));
        assertEquals("~ 1 0", value("aggoprt") + " " + value("storagetype") + " " + value("drcrdirect"));
        assertTrue(run("child set datatype 2").contains("enable [storagetype]"));
        assertEquals("1", value("drcrdirect"));
    }

    private static Object pk(String field) {
        // Casts the field value to DynamicObject, so an empty reference field throws
        // NullPointerException here.
        return ((DynamicObject) value(field)).getPkValue();
    }

    /**
     * Collects the names of dynamic properties that start with prop_, skipping their _id
     * companions. The names keep the order of the data entity type.
     */
    private static String propertyKeys() {
        List<String> keys = new ArrayList<>();
        Session.views().get(Session.views().size() - 1).getModel().getDataEntityType().getProperties().stream()
                .filter(p -> p.getName().startsWith("prop_") && !p.getName().endsWith("_id")).forEach(p -> keys.add(p.getName()));
        return keys.toString();
    }
}
