/*
 * Tests the model-manager list page by driving it through the scripted host and checking the
 * rendered output text, the parameters of the pages it opens, and the stored records. Each test
 * first loads dimensions.json and business-models.json. It then enters the page for model 10 with
 * ENTER and issues row clicks, toolbar items, selections and confirms. newest reads the page the
 * last command opened, so it must run before any "close". One test calls
 * BizModelService.batchEnable directly: an empty result map means every given model switched, and
 * an entry keyed by model id carries the refusal for that model.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The model manager of model 10 (business-models.json): domains 801 (models BM1 901 with two fields, BM2 902 with none,
 * union model BM3 903, enabled, whose field SRC refers to BM1), 802 and 803 (no models).
 */
class BizModelManagerListPluginTest extends HostTry {
    /**
     * Command that opens the manager for model 10 under the app home, shared by most tests; the
     * "L" suffix makes the model parameter a long.
     */
    private static final String ENTER = "enter epbs_modelingmanager appId=epbs parentFormId=epbs_apphome model=10L";

    /**
     * Runs before every test, so each test starts from the same dimensions and business models
     * whatever earlier tests changed.
     */
    @BeforeEach
    void data() {
        run("data dimensions.json", "data business-models.json");
    }

    /** The newest page opened. */
    private FormShowParameter newest() {
        // The session keeps views in opening order, so the last one is the page just shown; with
        // no views, get(-1) throws IndexOutOfBoundsException.
        List<FormView> views = Session.views();
        return views.get(views.size() - 1).getFormShowParameter();
    }

    /**
     * Reads the stored enable flag ("1" or "0" in these tests) straight from the database rather
     * than from the list. An id with no row makes queryOne return null, so getString would then
     * throw.
     */
    private String enable(long id) {
        return QueryServiceHelper.queryOne("epbs_bizmodel", "enable", new QFilter("id", "=", id).toArray()).getString("enable");
    }

    @Test
    void domainsOfTheModelAndTheModelsOfTheClickedDomain() {
        String opened = run(ENTER);
        // The domain list has three rows, and the first domain's models are listed on entry, which
        // is why BM1 (901) already shows.
        assertTrue(opened.contains("list billlistap [number, name]: 3 rows") && opened.contains("{id=901, number=BM1"), opened);
        // Row 1 is domain 802, which has no models, so the model panel and its enable and delete
        // buttons are hidden.
        String empty = run("row billlistap 1");
        assertTrue(empty.contains("show [domainflex]") && empty.contains("hide [modelflex, btn_enable, baritemdel]"), empty);
        // Returning to row 0 (domain 801) shows the panel again and lists the union model 903.
        String back = run("row billlistap 0");
        assertTrue(back.contains("show [modelflex, btn_enable, baritemdel]") && back.contains("{id=903, number=BM3"), back);
    }

    @Test
    void newModelsOpenTheEditorOfTheirTypeAndALinkOpensTheModelOnlyWithTheEditRight() {
        // relationadd opens the data-model editor in add mode with bizModelType "2" and the
        // clicked domain 801.
        run(ENTER, "click relationadd");
        FormShowParameter added = newest();
        assertEquals("epbs_datamodel_edit", added.getFormId());
        assertEquals(OperationStatus.ADDNEW, added.getStatus());
        assertEquals("2", added.getCustomParam("bizModelType"));
        // The cast picks assertEquals(Object, Object), so the boxed Long parameter is compared by
        // equals.
        assertEquals((Object) 801L, added.getCustomParam("businessdomainid"));
        assertTrue(run("close").contains("list bismodellist"));
        // The model list is ordered 903, 902, 901 here, so link row 2 opens BM1 (901) in edit mode
        // with bizModelType "1".
        run("link bismodellist number 2");
        FormShowParameter edited = newest();
        assertEquals(OperationStatus.EDIT, edited.getStatus());
        assertEquals((Object) 901L, edited.getCustomParam("id"));
        assertEquals("1", edited.getCustomParam("bizModelType"));
        // User 2 lacks the model-edit right, so the link on row 1 (BM2) only reports the
        // permission error and opens nothing.
        run("close", "user 2");
        assertEquals("[epbs_modelingmanager] error: 无“模型管理”的“模型编辑”权限，请联系管理员。", run("link bismodellist number 1"));
    }

    @Test
    void copyTakesOneModelThatIsNoUnionModel() {
        run(ENTER);
        // The copy button gets three refusals in turn: with nothing selected, with rows 1 and 2
        // (two models), and with row 0 (union model 903). Only row 1 (BM2, 902) opens an add-mode
        // copy carrying id 902 and isCopy "1".
        assertEquals("[epbs_modelingmanager] tip: 请选择需要复制的数据。", run("item toolbarap btn_copy"));
        assertEquals("[epbs_modelingmanager] tip: 复制操作，仅支持单选。", run("select bismodellist 1,2", "item toolbarap btn_copy"));
        assertEquals("[epbs_modelingmanager] tip: 组合模型不支持复制操作。", run("select bismodellist 0", "item toolbarap btn_copy"));
        run("select bismodellist 1", "item toolbarap btn_copy");
        FormShowParameter copy = newest();
        assertEquals(OperationStatus.ADDNEW, copy.getStatus());
        assertEquals((Object) 902L, copy.getCustomParam("id"));
        assertEquals("1", copy.getCustomParam("isCopy"));
    }

    @Test
    void aUnionModelComesBackAsANewModelInTheEditor() {
        // Closing the union-model form with this JSON makes the list open the data-model editor
        // for domain 801, flagged as a union model.
        run(ENTER, "click unionadd");
        assertEquals("epbs_integratedmodel", newest().getFormId());
        run("close {\"id\":5001,\"number\":\"U1\",\"name\":\"组合一\",\"isextmodel\":true,\"fields\":[{\"number\":\"AMT\",\"modelid\":10,"
                + "\"bizmodelid\":901,\"fieldid\":912},{\"number\":\"MEMO\",\"name\":\"备注\",\"datatype\":\"1\",\"fieldsize\":80}]}");
        FormShowParameter editor = newest();
        assertEquals("epbs_datamodel_edit", editor.getFormId());
        assertEquals(true, editor.getCustomParam("isUnionModel"));
        assertEquals((Object) 801L, editor.getCustomParam("businessdomainid"));
        // The union bean and its field list travel as serialized strings in the editor's custom
        // parameters.
        UnionModelBean union = ObjectSerialUtil.deSerializedBytes((String) editor.getCustomParam("unionModelBean"));
        assertEquals("U1", union.getNumber());
        assertTrue(union.isExtModel());
        List<UnionBizModelField> fields = ObjectSerialUtil.deSerializedBytes((String) editor.getCustomParam("unionBizModelFieldList"));
        // The first field points at existing field 912 of BM1; the second is a free field (MEMO),
        // so it has no field info.
        assertEquals(912L, fields.get(0).getBizModelFieldInfo().getFieldId());
        assertNull(fields.get(1).getBizModelFieldInfo());
    }

    @Test
    void enablingReportsTheModelsThatFailedAndDisablingRunsAtOnce() {
        run(ENTER);
        // Rows 1 and 2 are BM2 and BM1. BM1 (901) is enabled along with its field 911, while BM2
        // (902) is refused for having no fields. One tip reports both outcomes.
        assertEquals("[epbs_modelingmanager] tip: 请选择具体行。", run("item toolbarap btn_enable"));
        String enabled = run("select bismodellist 1,2", "item toolbarap btn_enable");
        assertTrue(enabled.contains("tip: 模型：“管理多维模型”启用成功。模型“BM2”没有字段，不能启用。"), enabled);
        assertEquals("1", enable(901));
        assertEquals("0", enable(902));
        assertTrue(QueryServiceHelper.queryOne("epbs_relationmodelentity", "isenable", new QFilter("id", "=", 911L).toArray()).getBoolean("isenable"));
        // A null filter reads every operation-log row; the test expects exactly one entry per
        // selected model, BM1 first.
        List<String> logs = QueryServiceHelper.query("bos_log_operation", "opdescription", null).stream()
                .map(r -> r.getString("opdescription")).collect(Collectors.toList());
        assertEquals(List.of("编码“BM1”，启用成功。", "编码“BM2”，启用失败。"), logs);
        // Disabling the union model (row 0, 903) reports success without a confirm step.
        assertTrue(run("select bismodellist 0", "item toolbarap btn_disable").contains("success: 禁用成功。"));
        assertEquals("0", enable(903));
    }

    @Test
    void enableNeedsCompleteFieldsAndAModelInUseStaysEnabled() {
        // BM1 is enabled first so that the disable that follows meets the reference from the
        // enabled union model BM3. Disabling BM3 first lets BM1 be disabled, shown by the empty
        // result map.
        BizModelService service = new BizModelService(10L);
        DynamicObject bm1 = BusinessDataServiceHelper.loadSingle(901L, "epbs_bizmodel");
        DynamicObject bm3 = BusinessDataServiceHelper.loadSingle(903L, "epbs_bizmodel");
        service.batchEnable(true, new DynamicObject[]{bm1});
        assertEquals("模型“BM1”已被启用的模型“BM3”引用，不能禁用。", service.batchEnable(false, new DynamicObject[]{bm1}).get(901L));
        assertTrue(service.batchEnable(false, new DynamicObject[]{bm3}).isEmpty());
        assertTrue(service.batchEnable(false, new DynamicObject[]{bm1}).isEmpty());
        // With field 911 deleted, BM1 keeps only AMT (912). Setting its type to "1" without the
        // rest of its settings leaves it incomplete, so enabling BM1 is refused with a message
        // keyed by 901.
        DeleteServiceHelper.delete("epbs_relationmodelentity", new QFilter("id", "=", 911L).toArray());
        DynamicObject field = BusinessDataServiceHelper.loadSingle(912L, "epbs_relationmodelentity");
        field.set("type", "1");
        SaveServiceHelper.save(new DynamicObject[]{field});
        assertEquals("模型“BM1”的字段“AMT”未设置完整，不能启用。", service.batchEnable(true, new DynamicObject[]{bm1}).get(901L));
    }

    @Test
    void deleteAfterTheConfirmRemovesTheModelsNothingRefersTo() {
        // Deleting BM2 and BM1 asks for confirmation. On "yes", 902 is removed while 901 is
        // refused because a business-model field refers to it, leaving two rows.
        run(ENTER, "select bismodellist 1,2", "item toolbarap baritemdel");
        String deleted = run("confirm yes");
        assertTrue(deleted.contains("error: 删除：数据“901”已被“业务模型字段”引用，不能删除。") && deleted.contains("2 rows"), deleted);
        assertNull(QueryServiceHelper.queryOne("epbs_bizmodel", "id", new QFilter("id", "=", 902L).toArray()));
        // The list is now 903, 901, so row 1 is BM1; answering "no" keeps it.
        run("select bismodellist 1", "item toolbarap baritemdel", "confirm no");
        assertTrue(QueryServiceHelper.exists("epbs_bizmodel", new QFilter("id", "=", 901L).toArray()));
    }

    @Test
    void domainsAreAddedEditedCopiedDeletedAndRefreshed() {
        // The domain toolbar opens the domain editor. Editing the default domain 801 passes
        // flagDefault true, and copying passes isCopy "1" with flagDefault false.
        run(ENTER, "item toolbarap btn_adddomain");
        assertEquals("epbs_domain_edit", newest().getFormId());
        assertEquals(OperationStatus.ADDNEW, newest().getStatus());
        assertTrue(run("close").contains("list billlistap"));
        run("item toolbarap btn_editdomain");
        assertEquals(OperationStatus.EDIT, newest().getStatus());
        assertEquals(true, newest().getCustomParam("flagDefault"));
        run("close", "item toolbarap btn_copydomain");
        assertEquals("1", newest().getCustomParam("isCopy"));
        assertEquals(false, newest().getCustomParam("flagDefault"));
        // Deleting the default domain asks for confirmation and is then refused because a domain
        // dimension refers to it. Row 2 (803) deletes, leaving two rows, and refresh keeps that
        // count.
        String refused = run("close", "item toolbarap btn_deldomain", "confirm yes");
        assertTrue(refused.contains("confirm (YesNo): 确认要删除“默认业务模型”业务模型吗？") && refused.contains("已被“业务领域维度”引用"), refused);
        String deleted = run("row billlistap 2", "item toolbarap btn_deldomain", "confirm yes");
        assertTrue(deleted.contains("success: 删除成功。") && deleted.contains("list billlistap [number, name]: 2 rows"), deleted);
        assertTrue(run("item toolbarap btn_refresh").contains("list billlistap [number, name]: 2 rows"));
    }
}
