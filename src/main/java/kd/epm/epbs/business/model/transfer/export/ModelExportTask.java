package kd.epm.epbs.business.model.transfer.export;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

/**
 * Background task that exports a model (param "modelId"; "bizDomainIds", a set of business-domain ids
 * serialized with ObjectSerialUtil, limits it to their dimensions) to a file through a
 * ModelExportHandler. It reports under "result" a JobResult "200" whose data is the file's address, or
 * "500" with the reason. The switches for reports, rules, adjustments and cube data (isexport*) name data
 * this store does not keep, so nothing more is exported for them. Subclasses may supply their own context
 * and handler.
 */
public class ModelExportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ModelExportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        JobResult result;
        try {
            feedbackProgress(10);
            ModelExportContext context = createContext(map);
            String url = createHandler(context).exportToFile();
            result = new JobResult("200");
            result.setData(url);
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

    /** The context of the export from the task's parameters. */
    protected ModelExportContext createContext(Map<String, Object> map) {
        ModelExportContext context = new ModelExportContext(IDUtils.toLong(map.get("modelId")));
        context.setBizDomainIds(readIds(map.get("bizDomainIds")));
        return context;
    }

    protected ModelExportHandler<? extends ModelExportContext> createHandler(ModelExportContext context) {
        return new ModelExportHandler<>(context);
    }

    /** A set of ids serialized with ObjectSerialUtil; none when absent. */
    private static Set<Long> readIds(Object serialized) {
        if (!(serialized instanceof String) || ((String) serialized).isEmpty()) {
            return null;
        }
        return ObjectSerialUtil.deSerializedBytes((String) serialized);
    }
}
