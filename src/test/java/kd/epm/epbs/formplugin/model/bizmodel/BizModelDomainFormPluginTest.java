/*
 * Drives the business-domain editor page through HostTry commands and checks its dimension rows,
 * the consolidation switch, the dimension pick dialog and the view F7. It compares the page rows
 * with the epbs_dimmodelref rows stored for each domain.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

/**
 * The business-domain editor (DomainEditorTry on test_domain_edit) on model 10: domains 801 (ENT, used by its
 * models) and 802 (ENT, and ACC added for consolidation) of business-models.json and business-model-data.json, where entity view
 * 205 lies in the consolidation group 204.
 */
class BizModelDomainFormPluginTest extends HostTry {
    /**
     * Shared prefix for opening the domain editor on model 10; callers append the status and any
     * id.
     */
    private static final String ENTER = "enter test_domain_edit appId=epbs parentFormId=epbs_modelingmanager model=10L ";

    @BeforeEach
    void data() {
        run("data dimensions.json", "data business-models.json", "data business-model-data.json");
    }

    private List<DynamicObject> rows() {
        return runner.current().getModel().getEntryEntity("dimlist");
    }

    private List<String> numbers() {
        return rows().stream().map(r -> r.getString("dimnumber")).collect(Collectors.toList());
    }

    /**
     * Reads the ids of the views chosen in a row's multi-valued dimview field, in collection
     * order.
     */
    private static List<Long> views(DynamicObject row) {
        return row.getDynamicObjectCollection("dimview").stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Lists the dimension numbers stored for a domain, in dseq order.
     */
    private List<String> stored(long domainId) {
        return QueryServiceHelper.query("epbs_dimmodelref", "dimension.number", new QFilter("businessdomain", "=", domainId).toArray(), "dseq")
                .stream().map(r -> r.getString("dimension.number")).collect(Collectors.toList());
    }

    @Test
    void aDomainIsConsolidatedOnlyWithAnEntityViewOfAConsolidationGroup() {
        // A new domain opens with the consolidation switch disabled and the rows ENT and PER.
        assertTrue(run(ENTER + "status=ADDNEW").contains("disable [isconsolidation]"));
        assertEquals(List.of("ENT", "PER"), numbers());
        // Choosing entity view 205, which lies in the consolidation group, enables the switch and
        // turns it on.
        assertEquals("[test_domain_edit] enable [isconsolidation]", run("set dimview#0 205"));
        assertTrue((Boolean) runner.current().getModel().getValue("isconsolidation"));
        run("set number BD9", "set name 合并业务", "item toolbarap btn_save");
        DynamicObject domain = QueryServiceHelper.queryOne("epbs_businessdomain", "id,isconsolidation", new QFilter("number", "=", "BD9").toArray());
        assertTrue(domain.getBoolean("isconsolidation"));
        // The saved domain keeps the switch on, both dimensions, and view 205 on ENT.
        assertEquals(List.of("ENT", "PER"), stored(domain.getLong("id")));
        assertEquals(List.of(205L), views(rows().get(0)));
        // a domain not consolidated drops the dimensions added for consolidation
        run(ENTER + "status=EDIT id=802L");
        // The page still lists ACC for domain 802, but saving stores only ENT.
        assertEquals(List.of("ENT", "ACC"), numbers());
        run("item toolbarap btn_save");
        assertEquals(List.of("ENT"), stored(802L));
    }

    @Test
    void dimensionsArePickedFromTheModelsDimensionsNotListedYetWithTheirDefaultView() {
        run(ENTER + "status=ADDNEW");
        // listed ones, and those without a view (CUR), are not offered
        assertTrue(run("op dim_select").contains("list billlistap [number, name]: 2 rows\n  {id=102, number=ACC, name=科目}\n  {id=105, number=PRD"));
        run("child select billlistap 0,1", "child click btnok");
        // The two picked dimensions are appended after ENT and PER, each with its own default
        // view, 212 and 252.
        assertEquals(List.of("ENT", "PER", "ACC", "PRD"), numbers());
        assertEquals(List.of(212L), views(rows().get(2)));
        assertEquals(List.of(252L), views(rows().get(3)));
        // a model whose table holds data takes custom dimensions only
        run("enter test_datamodel_edit appId=epbs parentFormId=epbs_modelingmanager model=10L businessdomainid=802L bizModelType=2 status=EDIT id=904L");
        // Model 904's table holds data, so the dialog offers PRD alone.
        assertTrue(run("op dim_select").contains("list billlistap [number, name]: 1 rows\n  {id=105, number=PRD"));
    }

    @Test
    void theViewOfADimensionAModelUsesStaysInTheGroupOfTheModelsView() {
        run(ENTER + "status=EDIT id=801L", "f7 dimview#0");
        String offered = run("enter");
        // Domain 801 is used by models, so ENT's view F7 shows only group 201 and not the
        // consolidation group 204.
        assertTrue(offered.contains("tree treeviewap:\n  0 视图\n    201 组织视图组\n") && !offered.contains("204"), offered);
        // For domain 803, after a dimension is picked, the F7 of row 0 offers 204 beside 201.
        run(ENTER + "status=EDIT id=803L", "op dim_select", "child select billlistap 0", "child click btnok", "f7 dimview#0");
        assertTrue(run("enter").contains("201 组织视图组\n    204 合并视图组"));
    }
}
