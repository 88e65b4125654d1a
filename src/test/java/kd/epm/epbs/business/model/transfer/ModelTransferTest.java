/*
 * Runs ModelExportTask and ModelImportTask directly. Export writes model 10 to a file and returns
 * its address as data. Import with opType "3" builds a new model from such a file, and with opType
 * "1" it copies the model in srcmodelid into an existing one. Each task leaves a JobResult under
 * "result" in its custom data.
 */
package kd.epm.epbs.business.model.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.transfer.export.ModelExportTask;
import kd.epm.epbs.business.model.transfer.impor.ModelImportTask;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

/** Model 10 of model-structure.json exported to a file and imported into a new model, and copied into model 11. */
class ModelTransferTest extends HostTry {
    /**
     * This static overload takes a task and parameters, and it does not replace HostTry's
     * run(String...), which the tests still use for data steps. It executes the task with a null
     * context and reads back the JobResult.
     */
    private static JobResult run(AbstractTask task, Map<String, Object> params) {
        task.execute(null, params);
        return (JobResult) task.getCustomData().get("result");
    }

    /**
     * One token per member of the model, in the form view number:long number. A "+" marks a
     * non-leaf, and shared members (reftype "1") add "->" and the long number of their target. For
     * example, "V2:D1!A->D1!A".
     */
    private static String members(long modelId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject m : QueryServiceHelper.query("epbs_custommembertree", "view.number,longnumber,reftype,refmember.longnumber,isleaf",
                new QFilter("model", "=", modelId).toArray(), "view.number,longnumber")) {
            sb.append(m.getString("view.number")).append(':').append(m.getString("longnumber")).append(m.getBoolean("isleaf") ? "" : "+")
                    .append("1".equals(m.getString("reftype")) ? "->" + m.getString("refmember.longnumber") : "").append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void anExportedFileMakesANewModelOfTheSameStructure() {
        run("data model-structure.json");
        Map<String, Object> export = new HashMap<>();
        export.put("modelId", 10L);
        JobResult exported = run(new ModelExportTask(), export);
        assertEquals("200", exported.getCode());

        // The new model is only serialized and handed to the import as "dynamicObject"; the import
        // itself creates it.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epbs_model");
        model.set("shownumber", "M09");
        model.set("name", "新体系");
        model.set("srcappnum", "emr");
        Map<String, Object> params = new HashMap<>();
        params.put("dynamicObject", ObjectSerialUtil.toByteSerialized(model));
        params.put("opType", "3");
        params.put("filename", "model.json");
        // The address that the export returned is the file the import reads.
        params.put("fileurl", exported.getData());
        JobResult imported = run(new ModelImportTask(), params);
        assertEquals("200", imported.getCode());
        assertNull(imported.getData());

        long newId = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("shownumber", "=", "M09").toArray()).getLong("id");
        // The tokens use numbers rather than ids, so equal strings mean the same structure in both
        // models.
        assertEquals(members(10), members(newId));
        assertEquals("V1:D1+ V1:D1!A+ V1:D1!A!A1 V1:D1!A!A2 V1:D1!B+ V1:D1!B!B1 V2:D1+ V2:D1!A->D1!A", members(newId));
        assertEquals(2, QueryServiceHelper.query("epbs_dimension", "id", new QFilter("model", "=", newId).toArray()).size());
        // the new model's creator administers it
        assertTrue(QueryServiceHelper.exists("epbs_model_admin", new QFilter("model", "=", newId).toArray()));
    }

    @Test
    void copyingAModelTwiceAddsOnlyWhatIsMissing() {
        run("data model-structure.json");
        Map<String, Object> params = new HashMap<>();
        params.put("dynamicObject", ObjectSerialUtil.toByteSerialized(BusinessDataServiceHelper.loadSingle(11L, "epbs_model")));
        params.put("opType", "1");
        params.put("srcmodelid", 10L);
        assertEquals("200", run(new ModelImportTask(), params).getCode());
        // A second identical copy still leaves the member lists equal, so nothing that exists is
        // added twice.
        assertEquals("200", run(new ModelImportTask(), params).getCode());
        assertEquals(members(10), members(11));

        // The same parameters switched to file import with a path that is not there give code
        // "500" and a message naming the file.
        params.put("opType", "3");
        params.put("filename", "none.json");
        params.put("fileurl", "/no/such/file.json");
        JobResult failed = run(new ModelImportTask(), params);
        assertEquals("500 文件“none.json”读取失败。", failed.getCode() + " " + failed.getData());
    }
}
