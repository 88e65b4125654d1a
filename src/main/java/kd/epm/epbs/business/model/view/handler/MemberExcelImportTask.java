package kd.epm.epbs.business.model.view.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * The background job of a member import: reads the uploaded files ("excelUrlList") and imports them
 * into the view ("modelId", "dimensionId", "viewId"; "isAddNew" true adds only, else existing members
 * are updated too). It hands back, under "result", a map with "error" (the message of an error that
 * ended the import, if any) and "validResultMap" (the outcome of each workbook that has something
 * wrong, by its position in the list of files, serialized).
 */
public class MemberExcelImportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(MemberExcelImportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            feedbackProgress(0, ResManager.loadKDString("正在导入数据", "MemberExcelImportTask_0", "epm-epbs-business"), null);
            long modelId = IDUtils.toLong(map.get("modelId"));
            SaveMemberContext context = new SaveMemberContext(EpbsModelCacheHelper.get(modelId),
                    IDUtils.toLong(map.get("dimensionId")), IDUtils.toLong(map.get("viewId")));
            context.setOperationType(Boolean.TRUE.equals(map.get("isAddNew")) ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
            @SuppressWarnings("unchecked")
            List<String> urls = (List<String>) map.get("excelUrlList");
            List<WorkBookData> books = context.readExcelData(urls);
            feedbackProgress(30);
            getExcelImportHandler(context).execute(books);
            Map<Integer, ValidResult<String>> validResultMap = new HashMap<>(books.size());
            for (int i = 0; i < books.size(); i++) {
                ValidResult<String> valid = books.get(i).getValidResult();
                if (!valid.isOk()) {
                    validResultMap.put(i, valid);
                }
            }
            result.put("validResultMap", ObjectSerialUtil.toByteSerialized(validResultMap));
        } catch (Throwable e) {
            log.error(CommonServiceHelper.getStackTraceStr(e));
            result.put("error", StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : CommonServiceHelper.getStackTraceStr(e));
        } finally {
            Map<String, Object> data = new HashMap<>(2);
            data.put("result", result);
            feedbackProgress(100);
            feedbackCustomdata(data);
        }
    }

    /** The handler that imports the workbooks. */
    protected MemberExcelImportHandler getExcelImportHandler(SaveMemberContext context) {
        return new MemberExcelImportHandler(context);
    }
}
