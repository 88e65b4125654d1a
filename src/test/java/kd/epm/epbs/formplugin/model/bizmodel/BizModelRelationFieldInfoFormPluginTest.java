/*
 * Tests the base-data member range of a field row in the relation field-info editor. FieldInfo
 * extends the plugin only to hand it default-constructed picker parameters. The test adds a field
 * row, picks base data 510 and a display field, then picks member values. The picked values are
 * kept as JSON in the page cache under base_member_cache0, which deletion and a change of display
 * field keep in step with the entry rows.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;

/**
 * The base-data member range of a field row of model 10 (dimensions.json, business-models.json, relation-fields.json: custom
 * base data 510 with fields code and title and the values K1, K2, K3).
 */
class BizModelRelationFieldInfoFormPluginTest extends HostTry {
    /** The smallest range editor: pickers with their default parameters. */
    public static class FieldInfo extends BizModelRelationFieldInfoFormPlugin {
        /**
         * Supplies a default-constructed base-data picker parameter.
         */
        @Override
        protected BaseDataF7Parameter getBaseDataF7Paramter() {
            return new BaseDataF7Parameter();
        }

        /**
         * Supplies a default-constructed dynamic picker parameter.
         */
        @Override
        protected BaseDataF7DyParameter getBaseDataF7DyParamter() {
            return new BaseDataF7DyParameter();
        }
    }

    @BeforeEach
    void data() {
        run("data dimensions.json", "data business-models.json", "data relation-fields.json", "enter test_relationfieldinfo appId=epbs model=10L businessdomainid=801L");
    }

    /**
     * Returns null when no members are cached, as after the display field changes.
     */
    private String cached() {
        return runner.current().getPageCache().get("base_member_cache0");
    }

    @Test
    void pickedValuesAreKeptForTheFieldRowAndEnabledValuesCannotGo() {
        // Choosing display field "c.code" stores it whole as the show field, and as "code" with
        // the part before the dot dropped.
        run("op addfield", "click basedata", "enter", "row billlistap 0", "click btn_sure", "set basedatafield c.code");
        DynamicObject field = runner.current().getModel().getEntryRowEntity("dimlist", 0);
        assertEquals(510L, field.getLong("bdobjectid_l"));
        assertEquals("客户", field.getString("bdobjectname_l"));
        assertEquals("c.code", field.getString("bdshowfieldnumber_l"));
        assertEquals("code", field.getString("bdfieldnumber_l"));
        // Picking rows 0 and 2 of the value list caches K1 and K3.
        run("op addbasedata", "click basedataval", "enter", "row billlistap 0", "row billlistap 2", "click btn_sure");
        assertTrue(cached().contains("\"bdValue\":\"K1\"") && cached().contains("\"bdValue\":\"K3\""), cached());
        // Row 0 is marked enabled, so deleting rows 0 and 1 together is refused. Deleting row 1
        // alone removes K3 from the rows and the cache.
        run("set enableflag_bd#0 true", "select basedataentryentity 0,1");
        assertEquals("[test_relationfieldinfo] tip: 第1行已经启用，不允许删除。", run("op delbasedata"));
        assertTrue(run("select basedataentryentity 1", "op delbasedata").contains("1 rows"));
        assertTrue(cached().contains("K1") && !cached().contains("K3"), cached());
        // Switching the display field to "c.title" clears every member row and removes the cache
        // entry.
        run("set basedatafield c.title");
        assertEquals(0, runner.current().getModel().getEntryRowCount("basedataentryentity"));
        assertNull(cached());
    }
}
