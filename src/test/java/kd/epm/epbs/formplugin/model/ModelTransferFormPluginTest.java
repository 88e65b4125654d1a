/*
 * Runs the model transfer form for model 10, limited to business domain 501, in two ways: export
 * then import as a new model, and copy into model 11. Transfer fills ModelTransferFormPlugin with
 * the default context and handler types, each built from a model id. Setup opens
 * test_modeltransfer on model 10. structure lists a model's dimension numbers by dseq and then its
 * entity member long numbers, so a whole model is compared as one list.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;

/**
 * Model 10 of dimensions.json, limited to the business domain 501 (entity and account, entity-members.json), exported to a file,
 * imported from it into a new model, and copied into model 11.
 */
class ModelTransferFormPluginTest extends HostTry {
    /** The smallest transfer: the default contexts and handlers. */
    public static class Transfer extends ModelTransferFormPlugin<ModelExportContext, ModelImportContext> {
        @Override
        protected ModelExportContext getModelExportContext(long modelId) {
            return new ModelExportContext(modelId);
        }

        @Override
        protected ModelExportHandler<ModelExportContext> getModelExportHandler(ModelExportContext context) {
            return new ModelExportHandler<>(context);
        }

        @Override
        protected ModelImportContext getModelImportContext(long modelId) {
            return new ModelImportContext(modelId);
        }

        @Override
        protected ModelImportHandler<ModelImportContext> getModelImportHandler(ModelImportContext context) {
            return new ModelImportHandler<>(context);
        }
    }

    @BeforeEach
    void openTransfer() {
        run("data dimensions.json", "data entity-members.json", "enter test_modeltransfer appId=epbs", "set model 10");
    }

    /** The numbers of the model's dimensions and of their members, in order. */
    private static List<String> structure(String showNumber) {
        // The model is looked up by its shown number, and before the copy M02 exists with no
        // dimensions or members, so the list is empty.
        long model = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("shownumber", "=", showNumber).toArray()).getLong("id");
        List<String> numbers = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query("epbs_dimension", "number", new QFilter("model", "=", model).toArray(), "dseq")) {
            numbers.add(d.getString("number"));
        }
        for (DynamicObject m : QueryServiceHelper.query("epbs_entitymembertree", "longnumber", new QFilter("model", "=", model).toArray(), "longnumber")) {
            numbers.add(m.getString("longnumber"));
        }
        return numbers;
    }

    @Test
    void anExportedFileBecomesANewModel() {
        // Without a business domain the operation still ends, but it raises the tip to choose a
        // business model.
        assertEquals("[test_modeltransfer] operation excute done\n[test_modeltransfer] exception: 请选择业务模型。", run("op excute"));
        String out = run("set bizdomain 501", "op excute");
        // The download url is everything after the ten characters of "open url: ".
        String url = out.substring(out.indexOf("open url: ") + 10);
        // The exported file's download grant is cached under epbs_download_ plus the url, and it
        // names entity epbs_model and a permission item.
        String grant = GlobalCacheServiceHelper.getCommonCache().getIfPresent("epbs_download_" + url);
        assertTrue(grant.contains("\"entity\":\"epbs_model\"") && grant.contains("\"permItem\":\"4MKC=N6M/I0H\""), grant);

        // These settings switch to an import into a new model, first with number M02.
        run("set optype 3", "set importtype 2", "set tarmodelnumber M02", "set tarmodelname 新体系");
        // With no data source chosen the form asks for confirmation before going on.
        assertTrue(run("op excute").endsWith("confirm (OKCancel): 未选择数据源，请确定是否继续执行导入。"));
        // M02 is already the number of model 11, so the import stops there.
        assertEquals("[test_modeltransfer] tip: 数据库名称“M02”已存在。", run("confirm ok"));
        run("set tarmodelnumber M20", "op excute");
        // With a new number the next check is for the uploaded file.
        assertEquals("[test_modeltransfer] exception: 请上传导入文件。", run("confirm ok"));
        // The exported file's url is uploaded as the import file.
        run("upload attachmentpanelap " + url, "op excute");
        assertEquals("[test_modeltransfer] success: 操作成功。", run("confirm ok"));
        // New model M20 gets ENT and ACC, then the All tree of members and M, the same as the copy
        // below.
        assertEquals(List.of("ENT", "ACC", "All", "All!E01", "All!E01!E0101", "All!E02", "M"), structure("M20"));
        assertTrue(QueryServiceHelper.exists("bos_log_operation", new QFilter("opdescription", "=", "导入体系M20成功。").toArray()));
    }

    @Test
    void aModelIsCopiedIntoAnotherOnlyWhenTheUserGoesOn() {
        // Option type 1 copies into target model 11, which also asks for confirmation first.
        run("set optype 1", "set tarmodel 11", "set bizdomain 501", "op excute");
        // Cancelling prints nothing and writes nothing, so M02 stays empty.
        assertEquals("", run("confirm cancel"));
        assertEquals(List.of(), structure("M02"));
        run("op excute");
        assertEquals("[test_modeltransfer] success: 操作成功。", run("confirm ok"));
        assertEquals(List.of("ENT", "ACC", "All", "All!E01", "All!E01!E0101", "All!E02", "M"), structure("M02"));
    }
}
