/*
 * Drives the data-model editor page through HostTry commands: opening stored models in edit mode
 * or creating new ones, editing the header and the dimlist field rows, and pressing toolbar items,
 * confirms and child dialogs. Each test reloads the three data files. It then checks the page
 * model through the helpers below, and the stored rows through QueryServiceHelper: field numbers
 * per model in dseq order, enable flags, names and operation logs. The helpers read
 * runner.current(), so they look at whichever page the last command left current.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Client;
import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The data-model editor (DataModelEditorTry on test_datamodel_edit) on model 10: BM1 901 (fields ENT from its
 * domain 801 and AMT) of business-models.json, and the relation model BM4 904 of business-model-data.json (domain 802, fields in use,
 * its table test_bizmodel_data holding a row, a unique check on BILLNO); BM6 906 of bizm.json has a field of BM1
 * through dimension ENT, with no views of its own.
 */
class BizDataModelFormPluginTest extends HostTry {
    /**
     * Shared prefix of every editor open; its trailing space lets each caller append the domain,
     * type, status and id params.
     */
    private static final String ENTER = "enter test_datamodel_edit appId=epbs parentFormId=epbs_modelingmanager model=10L ";

    @BeforeEach
    void data() {
        run("data dimensions.json", "data business-models.json", "data business-model-data.json");
    }

    /**
     * For example open(901, "businessdomainid=801L bizModelType=1") enters the editor on model 901
     * in EDIT status under domain 801.
     */
    private String open(long id, String domainAndType) {
        return run(ENTER + domainAndType + " status=EDIT id=" + id + "L");
    }

    /**
     * New models are always created under domain 801 in ADDNEW status; params add the type and any
     * copy or union settings.
     */
    private String create(String params) {
        return run(ENTER + "businessdomainid=801L status=ADDNEW " + params);
    }

    private List<DynamicObject> rows() {
        return runner.current().getModel().getEntryEntity("dimlist");
    }

    private List<String> numbers() {
        return rows().stream().map(r -> r.getString("dimnumber")).collect(Collectors.toList());
    }

    /**
     * Reads through getString, so a boolean comes back as "true" and a cleared value as an empty
     * string.
     */
    private Object value(String field) {
        return runner.current().getModel().getDataEntity().getString(field);
    }

    /**
     * Lists the field numbers stored for the biz model with that number, in dseq order, so it
     * checks both what was saved and its order.
     */
    private List<String> stored(String bizModelNumber) {
        return QueryServiceHelper.query("epbs_relationmodelentity", "number", new QFilter("bizmodel.number", "=", bizModelNumber).toArray(), "dseq")
                .stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Returns the stored enable flag as text; the tests expect "1" after enabling and "0" after
     * disabling.
     */
    private String enable(long id) {
        return QueryServiceHelper.queryOne("epbs_bizmodel", "enable", new QFilter("id", "=", id).toArray()).getString("enable");
    }

    /** The newest page opened. */
    private FormShowParameter newest() {
        List<FormView> views = Session.views();
        return views.get(views.size() - 1).getFormShowParameter();
    }

    @Test
    void aModelLoadsAsksBeforeChangesAreDroppedAndCopiesWithNewRows() {
        // An existing model opens with its number locked and its two stored fields.
        assertTrue(open(901, "businessdomainid=801L bizModelType=1").contains("disable [number]"));
        assertEquals(List.of("ENT", "AMT"), numbers());
        run("set name 管理模型");
        // The unsaved name change makes refresh ask first; confirming reloads the stored name.
        assertTrue(run("item toolbarap btn_refresh").contains("confirm (YesNo): 检测到未保存的修改，是否不保存直接刷新？"));
        assertTrue(run("confirm yes").contains("success: 刷新成功。"));
        assertEquals("管理多维模型", value("name"));
        run("set name 管理模型", "item toolbarap btn_close");
        assertTrue(run("confirm yes").endsWith("[test_datamodel_edit] closed"));
        // Copying 901 starts a new page with an empty number and new field rows, none keeping the
        // stored ids 911 or 912.
        create("bizModelType=1 id=901L isCopy=1");
        assertEquals("", value("number"));
        assertFalse(rows().stream().anyMatch(r -> r.getLong("id") == 911L || r.getLong("id") == 912L));
        run("set number BM1C", "set name 复制模型", "item toolbarap btn_save");
        // The copy's fields are stored under its own number, while BM1 keeps its own rows.
        assertEquals(List.of("ENT", "AMT"), stored("BM1C"));
        assertEquals(List.of("ENT", "AMT"), stored("BM1"));
    }

    @Test
    void saveRefusesMissingRepeatedOrReservedNumbersAndFieldsWithoutView() {
        create("bizModelType=1");
        assertEquals("[test_datamodel_edit] tip: 请按要求填写“编码”、“名称”。", run("item toolbarap btn_save"));
        run("set number BM1", "set name 新模型");
        // Numbers must be unique within the model, here checked against the stored BM1.
        assertEquals("[test_datamodel_edit] tip: 体系内已存在编码为“BM1”的模型。", run("item toolbarap btn_save"));
        // Fifty-one characters is one over the name limit in the tip.
        run("set number BM9", "set name " + "长".repeat(51));
        assertEquals("[test_datamodel_edit] tip: 名称最多可录入50个字，请修改后重试。", run("item toolbarap btn_save"));
        // Row 1 becomes ent, clashing with ENT case-insensitively, and row 2 becomes a reserved
        // system field name; one save reports both tips.
        run("set name 新模型", "set dimnumber#1 ent", "set dimnumber#2 CreateTime");
        String refused = run("item toolbarap btn_save");
        assertTrue(refused.contains("tip: 编码“ENT,ent”大小写不能重复。") && refused.contains("tip: 编码“CreateTime”为系统预置字段，不能重复，请更换编码。"), refused);
        // With valid numbers, the next check is that every field row has a view.
        run("set dimnumber#1 ACC", "set dimnumber#2 PER", "set dimview#2 null");
        assertEquals("[test_datamodel_edit] tip: 维度视图不能为空。", run("item toolbarap btn_save"));
        // None of the refused saves stored the model.
        assertFalse(QueryServiceHelper.exists("epbs_bizmodel", new QFilter("number", "=", "BM9").toArray()));
    }

    @Test
    void aNewModelIsStoredWithItsFieldsOnceAndCanBeSavedAndEnabled() {
        create("bizModelType=1");
        run("set number BM9", "set name 新模型");
        // A new type 1 model starts with the rows ENT, ACC and PER and is stored with exactly
        // those fields, and one operation log is written.
        assertTrue(run("item toolbarap btn_multisave").contains("success: 保存成功。"));
        assertEquals(List.of("ENT", "ACC", "PER"), stored("BM9"));
        assertEquals(1, QueryServiceHelper.query("bos_log_operation", "opdescription", null).size());
        DynamicObject acc = QueryServiceHelper.queryOne("epbs_relationmodelentity", "aggoprttype,ismustinput,dimmembers.view",
                new QFilter("number", "=", "ACC").toArray());
        // ACC is stored with aggregation type 2, as a required field and with view 212.
        assertEquals(List.of("2", true, 212L), List.of(acc.getString("aggoprttype"), acc.getBoolean("ismustinput"), acc.getLong("dimmembers.view")));
        run("set name 新模型二");
        // A second change is then saved and the model enabled in one step.
        assertTrue(run("item toolbarap saveandenable").contains("success: 启用成功。"));
        assertEquals("1", QueryServiceHelper.queryOne("epbs_bizmodel", "enable", new QFilter("number", "=", "BM9").toArray()).getString("enable"));
    }

    @Test
    void infoPanelShowsTheClickedRowAndWritesItsEditsBack() {
        open(901, "businessdomainid=801L bizModelType=1");
        // Clicking row 1 fills the a_ panel with AMT's number, type and data type; the edits that
        // follow are written back to that row.
        run("row dimlist 1");
        assertEquals(List.of("AMT", "0", "2"), List.of(value("a_dimnumber"), value("a_type"), value("a_datatype")));
        run("set a_dimname 金额（元）", "set a_datatype 1", "set a_fieldsize 80");
        DynamicObject amt = rows().get(1);
        assertEquals(List.of("金额（元）", "1", 80L), List.of(amt.getString("dimname"), amt.getString("datatype"), amt.getLong("fieldsize")));
        // With added fields present, turning the extended multi-dimension switch off is refused
        // and it stays true.
        assertTrue(run("set isextmulti true", "set isextmulti false").contains("tip: 已存在新增字段，不允许关闭拓展多维。"));
        assertEquals("true", value("isextmulti"));
        // the domain's dimension keeps the domain's view
        assertEquals("[test_datamodel_edit] refused: dimview#0 is disabled", run("set dimview#0 203"));
    }

    @Test
    void rowsFromTheDomainOrWithDataInTheTableAreNotDeleted() {
        open(904, "businessdomainid=802L bizModelType=2");
        // In model 904, row 0 (ENT) comes from the domain and cannot be deleted, and row 1 cannot
        // go while the model's table holds data; all three rows remain.
        assertTrue(run("select dimlist 0", "op deleteentry").endsWith("tip: “组织”是从业务模型继承的维度，不可删除。"));
        assertTrue(run("select dimlist 1", "op deleteentry").contains("tip: 数据表存在数据，不允许删除维度"));
        assertEquals(List.of("ENT", "AMT", "BILLNO"), numbers());
        // In the domain editor, deleting ENT of domain 801 is refused too, since model BM1 uses
        // it.
        run("enter test_domain_edit appId=epbs parentFormId=epbs_modelingmanager model=10L status=EDIT id=801L", "select dimlist 0");
        assertTrue(run("op deleteentry").endsWith("tip: 维度“组织”已被模型“管理多维模型”使用，不能删除。"));
    }

    @Test
    void theDimensionManagerOpensOnASavedModel() {
        create("bizModelType=1");
        // The dimension manager needs a saved model, so a new one only gets the tip.
        assertTrue(run("op dowd").endsWith("tip: 请先保存模型。"));
        open(901, "businessdomainid=801L bizModelType=1");
        run("set name 管理模型二");
        // The link on a row's number first offers to save the changed name; confirming saves it
        // and opens the manager, which the next enter shows.
        assertTrue(run("link dimlist dimnumber 0").contains("confirm (YesNo): 检测到您对当前界面有改动，是否保存当前模型？"));
        assertTrue(run("confirm yes").contains("[epbs_dimension_manager] open refused"));
        assertTrue(run("enter").contains("tree dimtree:\n  0 维度\n    101 组织"));
        FormShowParameter manager = newest();
        // The manager gets the model, the clicked row's dimension as the tree focus, and the
        // relation jump flag.
        assertEquals(List.of(901L, 101L, true), List.of(manager.getCustomParam("bizModelId"), manager.getCustomParam("focusNodeId"),
                manager.getCustomParam("isRelationJumpFlag")));
        assertEquals(List.of("管理模型二"), QueryServiceHelper.query("epbs_bizmodel", "name", new QFilter("id", "=", 901L).toArray())
                .stream().map(r -> r.getString("name")).collect(Collectors.toList()));
    }

    @Test
    void newModelsTakeTheDomainsDimensionsAUnionModelItsFieldsAndAnEnabledOneIsLocked() {
        create("bizModelType=2");
        // A new relation model, type 2, starts with the domain's ENT and RELATION storage.
        assertEquals(List.of("ENT"), numbers());
        assertEquals("RELATION", value("storagedbtype"));
        UnionModelBean union = new UnionModelBean(5001L, "U".repeat(35), "组合一", true);
        List<UnionBizModelField> fields = List.of(new UnionBizModelField("AMT", null, null, null, 0, false, new BizModelFieldInfoBean(10L, 901L, 912L)),
                new UnionBizModelField("MEMO", "备注", null, "1", 80, false, null));
        // The union bean and its field list are passed serialized as custom params; the page turns
        // them into the number cut to 30 characters, the union id, MDDX storage and the rows after
        // the domain's ENT.
        create("bizModelType=1 isUnionModel=true unionModelBean=" + ObjectSerialUtil.toByteSerialized(union)
                + " unionBizModelFieldList=" + ObjectSerialUtil.toByteSerialized(fields));
        assertEquals(List.of("U".repeat(30), "5001", "MDDX"), List.of(value("number"), value("unionmodelid"), value("storagedbtype")));
        assertEquals(List.of("ENT", "AMT", "MEMO"), numbers());
        run("item toolbarap btn_unionmodel");
        // The union model button opens a page carrying the union model id.
        assertEquals((Object) 5001L, newest().getCustomParam("unionModelId"));
        run("close", "item toolbarap btn_save");
        // the union model has fields of its own; BM1 keeps its AMT
        assertEquals(List.of("ENT", "AMT", "MEMO"), stored("UUUUUUUUUUUUUUUUUUUUUUUUUUUUUU"));
        assertEquals(List.of("ENT", "AMT"), stored("BM1"));
        // Model 903 opens with its save and enable items, base info and field rows all disabled.
        assertTrue(open(903, "businessdomainid=801L bizModelType=1").contains("disable [btn_multisave, saveandenable, btn_save, btn_enable, baseinfoap, dimlist]"));
    }

    @Test
    void oneModelIsEnabledAfterItsChangesAreSavedAndDisabledUnlessInUse() {
        create("bizModelType=1");
        // Enable checks the required number and name first, then asks for the new model to be
        // saved.
        assertTrue(run("item toolbarap btn_enable").endsWith("tip: 请按要求填写“编码”、“名称”。"));
        assertTrue(run("set number BM9", "set name 新模型", "item toolbarap btn_enable").endsWith("tip: 请先保存数据后再进行操作。"));
        open(901, "businessdomainid=801L bizModelType=1");
        assertTrue(run("item toolbarap btn_enable").contains("success: 启用成功。"));
        assertEquals("1", enable(901));
        // Enabled BM3 refers to BM1, so BM1 cannot be disabled.
        assertTrue(run("item toolbarap btn_disable").contains("tip: 模型“BM1”已被启用的模型“BM3”引用，不能禁用。"));
        open(904, "businessdomainid=802L bizModelType=2");
        run("set name 往来明细");
        // An unsaved change makes enable ask first; confirming saves the new name and enables the
        // model.
        assertTrue(run("item toolbarap btn_enable").contains("confirm (YesNo): 检测到未保存的修改，是否保存修改并启用？"));
        assertTrue(run("confirm yes").contains("success: 启用成功。"));
        assertEquals("往来明细", QueryServiceHelper.queryOne("epbs_bizmodel", "name", new QFilter("id", "=", 904L).toArray()).getString("name"));
        assertTrue(run("item toolbarap btn_disable").contains("success: 禁用成功。"));
        assertEquals("0", enable(904));
        List<String> logs = QueryServiceHelper.query("bos_log_operation", "opdescription", null).stream()
                .map(r -> r.getString("opdescription")).collect(Collectors.toList());
        // Disabling writes an operation log naming the model's number.
        assertTrue(logs.contains("编码“BM4”，禁用成功。"), logs.toString());
    }

    @Test
    void addedFieldsUpdateTheirRowOrBecomeNewFieldsAndAccountingEventFieldsNeedTheLibrary() {
        open(901, "businessdomainid=801L bizModelType=1");
        FormView page = runner.current();
        // Each map is copied into a HashMap, since Map.of maps are immutable and the page receives
        // them as the field_add dialog's return data.
        List<Map<String, Object>> added = List.of(new HashMap<>(Map.of("dimnumber", "AMT", "dimname", "金额（元）", "ismustinput", true)),
                new HashMap<>(Map.of("dimnumber", "ACC", "dimname", "科目", "type", "1", "dimension", 102L, "dimview", "212", "datatype", "1",
                        "ismetric", false)),
                new HashMap<>(Map.of("dimnumber", "MEMO", "dimname", "备注", "type", "0", "datatype", "1", "ismetric", false, "dynamic_calc", true)));
        // Delivers the field_add dialog's return to every plugin of the page as a closed callback,
        // then drains the host client before the rows are read.
        page.plugins().forEach(p -> p.closedCallBack(new ClosedCallBackEvent(page, "field_add", added)));
        Client.drain();
        assertEquals(List.of("ENT", "AMT", "ACC", "MEMO"), numbers());
        // AMT, already a row, is updated in place with the new name, while ACC and MEMO are
        // appended.
        assertEquals("金额（元）", rows().get(1).getString("dimname"));
        DynamicObject memo = rows().get(3);
        // MEMO is set up as a new field: create type 5, dimension type 2, size 50, and
        // dynamic_calc false although the map asked for true.
        assertEquals(List.of("5", "2", 50L, false), List.of(memo.getString("createtype"), memo.getString("mddimtype"), memo.getLong("fieldsize"),
                memo.getBoolean("dynamic_calc")));
        run("item toolbarap btn_save");
        assertEquals(List.of("ENT", "AMT", "ACC", "MEMO"), stored("BM1"));
        open(904, "businessdomainid=802L bizModelType=2");
        // For model 904 the field dialog does not open, and the tip asks for the accounting event
        // library.
        assertTrue(run("op field_add").endsWith("tip: 打开会计事件库维度表单失败，请升级会计事件库。"));
    }

    @Test
    void aNewFieldIsStoredWithItsExtendedDimensionType() {
        open(901, "businessdomainid=801L bizModelType=1");
        // The close command returns the dialog's JSON, here a single text field MEMO.
        run("op field_add", "close [{\"dimnumber\":\"MEMO\",\"dimname\":\"备注\",\"type\":\"0\",\"datatype\":\"1\",\"ismetric\":false}]",
                "item toolbarap btn_save");
        assertEquals("2", QueryServiceHelper.queryOne("epbs_relationmodelentity", "mddimtype", new QFilter("number", "=", "MEMO").toArray()).getString("mddimtype"));
        open(901, "businessdomainid=801L bizModelType=1");
        // After reopening, the third row, MEMO, still has dimension type 2.
        assertEquals("2", rows().get(2).getString("mddimtype"));
    }

    @Test
    void aFieldOfAnotherModelTakesTheViewsOfItsDomainAndIsSaved() {
        run("data bizm.json");
        open(906, "businessdomainid=801L bizModelType=1");
        assertTrue(run("item toolbarap btn_save").contains("success: 保存成功。"));
        // Row 961 of BM6 is stored with dimension 101, model 901 as the selected model, and view
        // 202.
        DynamicObject src = QueryServiceHelper.queryOne("epbs_relationmodelentity", "dimension,selectmodelid,dimmembers.view", new QFilter("id", "=", 961L).toArray());
        assertEquals(List.of(101L, 901L, 202L), List.of(src.getLong("dimension"), src.getLong("selectmodelid"), src.getLong("dimmembers.view")));
        // the field, saved as the editor shows it, still keeps the model it refers to in use
        assertTrue(run("item toolbarap btn_enable").contains("success: 启用成功。"));
        BizModelService service = new BizModelService(10L);
        // Disabling BM3 first removes its reference to BM1, so the remaining refusal names BM6;
        // batchEnable returns messages keyed by model id.
        service.batchEnable(false, new DynamicObject[]{BusinessDataServiceHelper.loadSingle(903L, "epbs_bizmodel")});
        assertEquals("模型“BM1”已被启用的模型“BM6”引用，不能禁用。",
                service.batchEnable(false, new DynamicObject[]{BusinessDataServiceHelper.loadSingle(901L, "epbs_bizmodel")}).get(901L));
    }

    @Test
    void priorityIsPickedInItsDialogAndShownByName() {
        open(901, "businessdomainid=801L bizModelType=1");
        // Picking row 0 of the dimension dialog adds ACC, which the priority dialog then receives
        // in its dimlist param.
        run("op dim_select", "child select billlistap 0", "child click btnok");
        assertTrue(run("click priority").contains("[epbs_priorityref] opened"));
        assertTrue(newest().getCustomParam("dimlist").toString().contains("\"dimnumber_l\":\"ACC\""));
        run("close {\"selectData\":\"102,101\"}");
        // The dialog returns dimension ids; the page keeps them as priorityvalue and shows the
        // names in that order, joined by >.
        assertEquals(List.of("102,101", "科目 > 组织"), List.of(value("priorityvalue"), value("priority")));
        run("item toolbarap btn_save");
        assertEquals("102,101", QueryServiceHelper.queryOne("epbs_bizmodel", "priority", new QFilter("id", "=", 901L).toArray()).getString("priority"));
        run("set priority null");
        // Clearing the shown priority clears the stored ids too.
        assertEquals("", value("priorityvalue"));
    }

    @Test
    void dataInitializationEmptiesTheTableAfterTheConfirm() {
        open(904, "businessdomainid=802L bizModelType=2");
        assertTrue(run("item toolbarap btn_initdata").endsWith("confirm (YesNo): 数据初始化会清空表数据，是否确认数据初始化？"));
        // Confirming clears the model's table test_bizmodel_data.
        assertEquals("[test_datamodel_edit] success: 已开启数据初始化。", run("confirm yes"));
        assertFalse(QueryServiceHelper.exists("test_bizmodel_data", new QFilter[0]));
        // with the table empty a field goes, but not one the unique check takes
        assertTrue(run("select dimlist 2", "op deleteentry").endsWith("tip: “单号”字段已被唯一性校验引用，不允许删除。"));
        assertTrue(run("select dimlist 1", "op deleteentry").contains("operation deleteentry done"));
    }
}
