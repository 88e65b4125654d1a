package kd.epm.epbs.business.model.transfer.impor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.ModelServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * Background task that imports a model's dimensions, views and members into a target model (param
 * "dynamicObject": an epbs_model serialized with ObjectSerialUtil; a new one is saved first, its creator
 * made its administrator). With "opType" "3" they come from an exported file (params "filename" and
 * "fileurl"); otherwise they are copied from the source model "srcmodelid" (limited to the dimensions of
 * the business domains "bizDomainIds", a set of ids serialized with ObjectSerialUtil). It reports under
 * "result" a JobResult "200" with no data, or "500" whose message and data are the reason; what was
 * imported before a failure stays. The switches for reports, rules, adjustments and cube data
 * (isexport*) name data this store does not keep. Subclasses may supply their own context and handler.
 */
public class ModelImportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ModelImportTask.class);
    private static final String BIZ = "epm-epbs-business";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        JobResult result;
        try {
            feedbackProgress(10);
            JSONObject document = "3".equals(map.get("opType")) ? readFile((String) map.get("filename"), (String) map.get("fileurl"))
                    : exportSource(map);
            feedbackProgress(40);
            long modelId = saveTargetModel((String) map.get("dynamicObject"));
            createHandler(createContext(modelId, map)).importData(document);
            result = new JobResult("200");
        } catch (RuntimeException e) {
            if (!(e instanceof KDBizException)) {
                log.error(e);
            }
            result = new JobResult("500", e.getMessage());
            result.setData(e.getMessage());
        }
        feedbackProgress(100);
        Map<String, Object> data = new HashMap<>(2);
        data.put("result", result);
        feedbackCustomdata(data);
    }

    protected ModelImportContext createContext(long modelId, Map<String, Object> map) {
        return new ModelImportContext(modelId);
    }

    protected ModelImportHandler<? extends ModelImportContext> createHandler(ModelImportContext context) {
        return new ModelImportHandler<>(context);
    }

    /** The document of the source model, as its export gives it. */
    protected JSONObject exportSource(Map<String, Object> map) {
        long srcModelId = IDUtils.toLong(map.get("srcmodelid"));
        if (srcModelId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择源体系。", "ModelImportTask_0", BIZ));
        }
        ModelExportContext exportContext = new ModelExportContext(srcModelId);
        Object ids = map.get("bizDomainIds");
        if (ids instanceof String && !((String) ids).isEmpty()) {
            exportContext.setBizDomainIds(ObjectSerialUtil.<Set<Long>>deSerializedBytes((String) ids));
        }
        return new ModelExportHandler<>(exportContext).export();
    }

    /** The document of an exported file: a JSON file at the address (a URI, or a path). */
    protected JSONObject readFile(String fileName, String fileUrl) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请上传导入文件。", "ModelImportTask_1", BIZ));
        }
        String text;
        try (InputStream in = fileUrl.contains(":/") ? URI.create(fileUrl).toURL().openStream() : Files.newInputStream(Path.of(fileUrl))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件“%s”读取失败。", "ModelImportTask_2", BIZ), fileName));
        }
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件“%s”不是体系导出文件。", "ModelImportTask_3", BIZ), fileName));
        }
    }

    /** The target model's id; a new one is saved (number taken from its database name when not given). */
    protected long saveTargetModel(String serialized) {
        if (serialized == null) {
            throw new KDBizException(ResManager.loadKDString("目标体系不存在，请重新选择。", "ModelImportTask_4", BIZ));
        }
        DynamicObject model = ObjectSerialUtil.deSerializedBytes(serialized);
        long modelId = model.getLong("id");
        if (modelId != 0L) {
            if (!QueryServiceHelper.exists("epbs_model", new QFilter("id", "=", modelId).toArray())) {
                throw new KDBizException(ResManager.loadKDString("目标体系不存在，请重新选择。", "ModelImportTask_4", BIZ));
            }
            return modelId;
        }
        String check = ModelServiceHelper.checkShowNumber(model.getString("shownumber"));
        if (check != null) {
            throw new KDBizException(check);
        }
        String number = model.getString("number");
        if (number == null || number.trim().isEmpty()) {
            model.set("number", model.getString("shownumber"));
        }
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        model.set("creator", userId);
        model.set("createtime", now);
        model.set("modifier", userId);
        model.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{model});
        ModelPermHelper.createModelAdmin(model);
        return model.getLong("id");
    }
}
