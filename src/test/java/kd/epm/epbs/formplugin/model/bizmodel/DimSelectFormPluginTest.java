/*
 * Tests the new-dimension dialog, opened from the data-model editor on BM1 (901) and from the
 * domain editor on domain 801. Commands prefixed "child" act on the dialog while the editor stays
 * current. A dimension made from the model editor refers to the model (reftype "2", refid 901),
 * while one made from the domain editor refers to the domain (reftype "3", refid 801).
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

/**
 * The new-dimension dialog (epbs_bizmodel_dim_select) opened from the data-model editor on BM1 901 and from the
 * domain editor on domain 801 (business-models.json).
 */
class DimSelectFormPluginTest extends HostTry {
    @BeforeEach
    void data() {
        run("data dimensions.json", "data business-models.json");
    }

    /**
     * Reads the stored dimension with this number.
     */
    private DynamicObject dimension(String number) {
        return QueryServiceHelper.queryOne("epbs_dimension", "id,reftype,refid,dtypeid", new QFilter("number", "=", number).toArray());
    }

    @Test
    void aDimensionMadeInTheDialogJoinsTheGridWithItsNewView() {
        run("enter test_datamodel_edit appId=epbs parentFormId=epbs_modelingmanager model=10L businessdomainid=801L bizModelType=1 status=EDIT id=901L");
        // Choosing type 5 (custom) is what shows the view-type control.
        assertTrue(run("op dim_add").contains("combo dimtype items [1=组织, 2=科目, 3=期间, 5=自定义, 9=往来组织]"));
        assertEquals("[epbs_bizmodel_dim_select] show [viewtype]", run("child set dimtype 5"));
        // "ent" clashes with the model's ENT regardless of case, and a new number still needs a
        // short number before the dialog accepts it.
        assertEquals("[epbs_bizmodel_dim_select] error: 模型已存在相同编码（不区分大小写）的维度或字段。", run("child set dimnumber ent", "child op btnok"));
        assertEquals("[epbs_bizmodel_dim_select] tip: 请填写维度简码。", run("child set dimnumber PRD", "child set dimname 产品", "child op btnok"));
        // Closing returns to the editor, where the new dimension becomes row 2, after BM1's two
        // fields, with create type "2" and dynamic calculation on.
        run("child set dimshortnumber R", "child set dynamic_calc true", "child op btnok", "close");
        DynamicObject prd = dimension("PRD");
        assertEquals(List.of("2", 901L, 5L), List.of(prd.getString("reftype"), prd.getLong("refid"), prd.getLong("dtypeid")));
        DynamicObject row = runner.current().getModel().getEntryEntity("dimlist").get(2);
        // The new dimension's non-group structure view is the view placed on its grid row.
        long view = QueryServiceHelper.queryOne("epbs_struct_view", "id", new QFilter("dimension", "=", prd.getLong("id"))
                .and("isgroup", "=", false).toArray()).getLong("id");
        assertEquals(List.of("PRD", "2", true, view), List.of(row.getString("dimnumber"), row.getString("createtype"), row.getBoolean("dynamic_calc"),
                row.getDynamicObjectCollection("dimview").get(0).getLong("fbasedataid_id")));
    }

    @Test
    void aDomainsDimensionRefersToTheDomainAndNeedsTheAddRight() {
        run("enter test_domain_edit appId=epbs parentFormId=epbs_modelingmanager model=10L status=EDIT id=801L", "op dim_add");
        run("child set dimtype 5", "child set dimnumber PRD", "child set dimname 产品", "child set dimshortnumber R");
        // User 2 lacks the dimension-add right, so btnok is refused until the session switches
        // back to user 1.
        run("user 2");
        assertEquals("[epbs_bizmodel_dim_select] error: 无“维度管理”的“维度新增”权限，请联系管理员。", run("child op btnok"));
        run("user 1", "child op btnok", "close");
        assertEquals(List.of("3", 801L), List.of(dimension("PRD").getString("reftype"), dimension("PRD").getLong("refid")));
    }
}
