/*
 * Builds the rows of the OLAP trace report from the AuditLogQueryParam placed in the query's
 * custom parameters. The selected members are expanded into every dimension combination, and trace
 * records for those combinations since the start time are loaded in one batch. A trace log service
 * then fills in log details, filtered by user ids and transaction tag; models from CM-type apps
 * get a separate service. Member objects are loaded per dimension, and each trace becomes one row
 * laid out as the five Pre_Fields, one column per dimension, then traceid and transactionid. When
 * no traces remain, the result is an empty DataSet with no columns.
 */
package kd.epm.epbs.formplugin.log.olap.v2;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.business.log.bcm.BcmTraceOpLogService;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.epm.epbs.business.log.trace.TraceOpLogService;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.formplugin.log.OlapLogHelper;

/**
 * @Description 日志审计Olap单据列表查询插件
 */
public class TraceOlapLogReportListPlugin extends AbstractReportListDataPlugin {

    /**
     * Leading columns, stored at record indexes 0 to 4 in this order.
     */
    private static List<String> Pre_Fields = Arrays.asList("transaction", "opuser", "optargetinfo", "optime", "amount");

    /**
     * Trailing columns, placed after the dimension columns.
     */
    private static List<String> Last_Fields = Arrays.asList("traceid","transactionid");


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        AuditLogQueryParam queryParam = (AuditLogQueryParam)reportQueryParam.getCustomParam().get("queryparam_key");
        Long modelId = queryParam.getModelId();
        Date startTime = queryParam.getStartTime();

        // Copies the selected user ids into a list; with no selection an empty list is passed to
        // fillTracemsg.
        List<Long> userDojs= Lists.newArrayList();
        if(null!=queryParam.getUserIds()){
            Long[] userIds = queryParam.getUserIds();
            for(long user : userIds){
                userDojs.add(user);
            }
        }

        String transactiontype = queryParam.getTransactionTag();
        // Converts each member set to a list, keyed by dimension number, for the cartesian
        // expansion.
        Map<String, List<String>> dimMemberMap = (Map)queryParam.getDimMemberMap().entrySet().stream().collect(Collectors.toMap((e) -> {
            return (String)e.getKey();
        }, (e) -> {
            return ((Set)e.getValue()).stream().collect(Collectors.toList());
        }));
        List<Dimension> dimensionList = queryParam.getDimensionList();
        IOlapLogListFunction function = queryParam.getFunction();

        //1. 整理维度成员组合
        List<Dimension> dims = queryParam.getDimensionList();
        // Only the capacity is set here; names are added in step 5, so if no traces are found the
        // DataSet gets zero columns.
        List<String> fields = new ArrayList(Pre_Fields.size() + dims.size() + Last_Fields.size());
        // Each map in the result gives one member per dimension; a trace's group index later
        // points back into this list.
        List<Map<String, String>> dimMemberGroups = OlapLogHelper.cartesianDimMember(dimMemberMap);

        // 2. 批量查询成员组合的所有交易跟踪信息
        List<TransactionTraceInfo> allList = OlapOpLogHelper.batchQueryTransactionTraceInfo(modelId, queryParam.getCubeNumber(),dimMemberGroups, DateTimeUtils.format(startTime));
        Collection<Object[]> list = Collections.emptyList();
        if (!CollectionUtils.isEmpty(allList)) {

            // 3. 填充日志其余信息
            TraceOpLogService traceOpLogService=TraceOpLogService.getInstance();
            if(AppTypeEnum.isCMApp(ModelCacheHelper.getModel(queryParam.getModelId()).getSrcAppNum())){
                traceOpLogService=BcmTraceOpLogService.getInstance();
            }
            // allList is checked again after this fill step before any rows are built.
            traceOpLogService.fillTracemsg(allList,userDojs,transactiontype);

            if (!CollectionUtils.isEmpty(allList)) {

                // 4. 查询成员以及名称
                Map<String, Map<String, DynamicObject>> dimMemberDynMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
                for(Dimension dim : dimensionList) {
                    // Member numbers pass through dealMemberNumber when a function is set, so
                    // these lookup keys match the ones computed for each row below.
                    Set<String> memberNums = dimMemberMap.get(dim.getNumber()).stream().map((e) -> {
                        return function != null ? function.dealMemberNumber(dim.getNumber(), e) : e;
                    }).collect(Collectors.toSet());
                    dimMemberDynMap.put(dim.getNumber(), ModelUtil.getDimMemberDyn(modelId, dim, memberNums));
                }

                // 5. 组装DataSet数据
                fields.addAll(Pre_Fields);
                dims.stream().forEach((dim) -> {
                    fields.add(dim.getNumber().toLowerCase(Locale.ENGLISH));
                });
                fields.addAll(Last_Fields);
                list = new ArrayList(allList.size());
                // With two dimensions a record has 5 + 2 + 2 = 9 slots: dimension values at
                // indexes 5 and 6, traceid at 7, transactionid at 8.
                int startIdx = Pre_Fields.size();
                String curDimNum = null;
                for(TransactionTraceInfo traceInfo : allList) {
                    Object[] newRecord = new Object[fields.size()];
                    // 引起变化的事务
                    newRecord[0] = null != function ? function.getOpTypeDesc(traceInfo.getOpLog().getOptype(), null) : null;
                    // 操作用户
                    newRecord[1] = traceInfo.getOpLog().getUsername();
                    String optarget = null != function ? function.getOpTargetDesc(traceInfo.getOpLog().getOptarget()) : null;
                    // Gives "description:targetnumber", or "description:" when the target number
                    // is null, and an empty string when there is no description.
                    newRecord[2] = StringUtils.isNotEmpty(optarget) ? Joiner.on(":").join(optarget,null!=traceInfo.getOpLog().getOptargetnum()? traceInfo.getOpLog().getOptargetnum():"" , new Object[0]) : "";
                    newRecord[3] = traceInfo.getTime();
                    newRecord[4] = traceInfo.getValue();
                    // Recovers the member combination this trace record was queried for.
                    Map<String, String> map = dimMemberGroups.get(traceInfo.getGroupIndex());
                    for(int i = 0; i < dims.size(); ++i) {
                        curDimNum = dims.get(i).getNumber();
                        // Applies the same number conversion as in step 4, so the member lookup
                        // finds the object loaded there.
                        String memberNumber = null != function ? function.dealMemberNumber(curDimNum, map.get(curDimNum)) : map.get(curDimNum);
                        DynamicObject member = dimMemberDynMap.get(curDimNum).get(memberNumber);
                        newRecord[i + startIdx] = ModelUtil.getMemberInfoStr(memberNumber, member);
                    }
                    //traceid
                    newRecord[startIdx+dims.size()]=null!=traceInfo.getTraceId()?TraceIdUtil.idToHex(traceInfo.getTraceId()):"";
                    //transactionid
                    newRecord[startIdx+dims.size()+1]=traceInfo.getTransactionId();
                    list.add(newRecord);
                }
            }

        }
        // 构建DataSet
        DataType[] dataTypes = IntStream.range(0, fields.size()).mapToObj((e) -> {
            return DataType.StringType;
        }).toArray((size) -> {
            return new DataType[size];
        });
        RowMeta rowMeta = new RowMeta((String[])fields.toArray(new String[0]), dataTypes);
        // Wraps the collected records in a DataSet created under the "querytraceolaplog" algo
        // context.
        return new CollectionDataSet((Environment)Algo.create("querytraceolaplog"), list, rowMeta);
    }
}
