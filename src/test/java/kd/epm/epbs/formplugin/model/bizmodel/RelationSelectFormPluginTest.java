/*
 * Tests the "add field" dialog for relation model BM2 (902), opened with the parameters the
 * data-model editor passes. Select extends the plugin only to supply default picker parameters.
 * Each test sets controls and presses btnok. Refusals come back as tips, and accepted input closes
 * the dialog with a list whose first map describes the new field, read by returned. The three
 * tests cover a base-data field (type "3"), a dimension field (type "1") and a plain field with an
 * enum.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;

/**
 * The "add field" dialog of relation model BM2 (902) of model 10, opened as the data-model editor opens it
 * (dimensions.json, business-models.json, relation-fields.json: dimension FRM of the From type, enums of models 10 and 11,
 * custom base data 510 with fields code and title and three values).
 */
class RelationSelectFormPluginTest extends HostTry {
    /** The smallest dialog: pickers with their default parameters. */
    public static class Select extends RelationSelectFormPlugin {
        @Override
        protected BaseDataF7Parameter getBaseDataF7Paramter() {
            return new BaseDataF7Parameter();
        }

        @Override
        protected BaseDataF7DyParameter getBaseDataF7DyParamter() {
            return new BaseDataF7DyParameter();
        }
    }

    /**
     * number_cache lists the numbers the editor already holds (ENT, AMT). modelType 2 and id 902
     * name the model being edited.
     */
    private static final String OPEN = "enter test_relationmodel_select appId=epbs parentPageId=editor model=10L businessdomainid=801L "
            + "number_cache=ENT,AMT isUseMultiCube=false modelType=2 isextmulti=false id=902L";

    @BeforeEach
    void data() {
        run("data dimensions.json", "data business-models.json", "data relation-fields.json", OPEN);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> returned() {
        // The return data is a list of field maps. Only the first is read, and an empty list would
        // make get(0) throw.
        return ((List<Map<String, Object>>) runner.current().getReturnData()).get(0);
    }

    @Test
    void aBaseDataFieldReturnsItsObjectFieldAndOneRowPerPickedValue() {
        // A type "3" field with no member range is refused.
        run("set number CUST", "set name 客户", "set type 3");
        assertEquals("[test_relationmodel_select] tip: 基础资料成员可选范围不能为空。", run("op btnok"));
        run("click basedata", "enter", "row billlistap 0");
        // Picking base data 510 fills the display-field combo with its two fields.
        assertTrue(run("click btn_sure").endsWith("combo basedatafield items [c.code=编码, c.title=名称]"));
        // Picking rows 0 and 1 adds two member rows (华东, 华南), each carrying the picked value's id.
        run("set basedatafield c.title", "op addbasedata", "click basedataval", "enter", "row billlistap 0", "row billlistap 1");
        String picked = run("click btn_sure");
        assertTrue(picked.endsWith("basedataentryentity: 2 rows\n  {id=0, seq=1, basedataval=华东, vid_bd=1000014, vflag_bd=0, enableflag_bd=false}\n"
                + "  {id=0, seq=2, basedataval=华南, vid_bd=1000015, vflag_bd=0, enableflag_bd=false}"), picked);
        // A third row typed with an existing value is refused as a duplicate. Deleting it lets
        // btnok return the two names in row order, "title" cut from "c.title", and the custom
        // flag.
        run("op addbasedata", "set basedataval#2 华东");
        assertEquals("[test_relationmodel_select] tip: 基础资料成员“华东”重复。", run("op btnok"));
        run("select basedataentryentity 2", "op delbasedata", "op btnok");
        Map<String, Object> field = returned();
        assertEquals(List.of("华东", "华南"), field.get("basedataval"));
        assertEquals("CUST", field.get("dimnumber"));
        assertEquals("3", field.get("type"));
        assertEquals(510L, field.get("bdobjectid"));
        assertEquals("c.title", field.get("bdshowfieldnumber"));
        assertEquals("title", field.get("bdfieldnumber"));
        assertEquals(true, field.get("bdiscustom"));
    }

    @Test
    void numbersMustBeWellFormedAndNewAndADimensionFieldNeedsAView() {
        run("set type 1");
        // "1x" fails because a number must start with a letter.
        assertEquals("[test_relationmodel_select] tip: 编码只能由字母、数字和下划线组成，且以字母开头。", run("set number 1x", "op btnok"));
        // "ent" is refused as a duplicate of the existing ENT.
        assertEquals("[test_relationmodel_select] tip: “ent”编码重复。", run("set number ent", "op btnok"));
        // The dimension picker lists four rows, and the From-type FRM is not offered.
        assertTrue(run("f7 dimension").contains("4 rows"), "no dimension of the From type");
        run("close", "set number ORG");
        // Dimension 104 with no view is refused. Dimension 101 returns its table ENT and view
        // "202" as a string.
        assertEquals("[test_relationmodel_select] tip: 维度视图不能为空。", run("set dimension 104", "op btnok"));
        run("set dimension 101", "op btnok");
        Map<String, Object> field = returned();
        assertEquals(101L, field.get("dimension"));
        assertEquals("ENT", field.get("dimtable"));
        assertEquals("202", field.get("dimview"));
    }

    @Test
    void aPlainFieldReturnsItsEnumOfTheModelAndItsSize() {
        // The enum picker offers only GRADE (701), and model 11's enums are not listed.
        assertTrue(run("f7 enum").contains("1 rows\n  {id=701, number=GRADE"));
        run("close", "set number GRD", "set name 等级", "set datatye 3", "set enum 701", "set fieldsize 20", "op btnok");
        Map<String, Object> field = returned();
        assertEquals(701L, field.get("enum"));
        assertEquals(20, field.get("fieldsize"));
        // A plain field returns its size as an integer and an empty dimension table.
        assertEquals("", field.get("dimtable"));
        assertEquals("3", field.get("datatype"));
    }
}
