/*
 * Exports the members of one dimension view to an Excel workbook and returns the address of the
 * written file. downMemberExcel runs the whole flow. It builds the template workbook from a
 * MemberContext and narrows the query with getQFilter. getExportData loads rows ordered by level
 * and sequence, and buildNodeList links them into parent-child trees and flattens them
 * depth-first. Each member then fills one sheet row, column by column, from the template headers,
 * using the property cache or getShowValue. The class is Serializable; MemberExportTask rebuilds
 * it from bytes, and its only state is firstLevel, which getShowValue sets from the first number
 * cell it formats.
 */
package kd.epm.epbs.formplugin.model.export;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.view.context.MemberContext;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodYearEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.tree.RowTreeNode;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * @Description: 成员excel数据导出辅助类
 */
public class MemberExcelExportHelper implements Serializable {

    private static final long serialVersionUID = -7016066464345610617L;
    /**
     * Level of the first member whose number column gets formatted; later numbers are indented by
     * two spaces per level below it. It is set once and never reset, so a reused instance keeps
     * the base level of its first export.
     */
    private Integer firstLevel;

    public MemberBean getViewTreeMemberBean(long modelId, long dimensionId, String viewTreeFocusId) {
        MemberBean parent = null;
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
        // The focus id is split on "@" and its second part is parsed as a member id, e.g. "x@123"
        // looks up member 123. A null id or one with no "@" part yields a null parent, so the
        // whole view is exported.
        if (viewTreeFocusId != null) {
            String[] ids = viewTreeFocusId.split("@");
            if (ids.length > 1) {
                parent = epbsMemberCache.getMember(Long.parseLong(ids[1]));
            }
        }
        return parent;
    }

    /**
     * 获取导出条件
     */
    protected QFilter getQFilter(long modelId, long dimensionId, long viewId, MemberBean parent, Long[] pkIds) {
        QFilter qFilter;
        // Explicitly selected ids win: the view and parent are then ignored, and the ids are only
        // narrowed by the permission helper.
        if (pkIds != null && pkIds.length > 0) {
            qFilter = new QFilter("id", "in", DimMemManagerPermHelper.getIds(modelId, dimensionId, Arrays.asList(pkIds)));
        } else {
            if (parent != null) {
                // The like pattern picks members whose long number extends the parent's with a "!"
                // separator, e.g. parent "A" matches "A!B" and "A!B!C" but not "AB"; the or clause
                // adds the parent row itself.
                qFilter = new QFilter("view", "=", viewId).and("longnumber", "like", parent.getLongNumber() + "!%").or("id", "=", parent.getId());
                qFilter.and(DimMemManagerPermHelper.getQf(modelId, dimensionId, viewId));
            } else {
                qFilter = new QFilter("view", "=", viewId);
                qFilter.and(DimMemManagerPermHelper.getQf(modelId, dimensionId, viewId));
            }
        }
        return qFilter;
    }

    /**
     * 获取导出的数据
     */
    protected Map<Long, RowTreeNode<Row>> getExportData(MemberContext context, QFilter qFilter) {
        // 查询Excel的数据值
        DimTypeBean dimTypeBean = context.getModelCache().getDimTypeByDimensionId(context.getDimensionId());
        // Insertion order follows the query's level-then-dseq order, which later fixes the order
        // of roots and of children under each parent.
        Map<Long, RowTreeNode<Row>> nodeMap = new LinkedHashMap<>(16);
        // Fields come from getFields for this dimension type; try-with-resources closes both data
        // sets once all rows are copied into the map.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("MemberExcelExportHelper", dimTypeBean.getMemberTreemodel(), getFields(dimTypeBean), qFilter.toArray(), null);
             DataSet dataSetOrderBy = dataSet.orderBy(new String[]{"level", "dseq"}))
        {
            while (dataSetOrderBy.hasNext()) {
                Row rowData = dataSetOrderBy.next();
                long id = rowData.getLong("id");
                long pid = rowData.getLong("parent");
                nodeMap.put(id, new RowTreeNode<>(id, pid, rowData));
            }
        }
        // An empty result raises a business error, so no empty workbook is ever written.
        if (nodeMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有符合条件的数据导出。", "MemberExcelExportHelper_3", "epm-epbs-formplugin"));
        }
        return nodeMap;
    }

    /**
     * 构建节点列表
     */
    protected List<RowTreeNode<Row>> buildNodeList(Map<Long, RowTreeNode<Row>> nodeMap) {
        List<RowTreeNode<Row>> nodeList = new ArrayList<>(10);
        for (Map.Entry<Long, RowTreeNode<Row>> entry : nodeMap.entrySet()) {
            RowTreeNode<Row> rowTreeNode = entry.getValue();
            Long id = rowTreeNode.getId();
            Long parentId = rowTreeNode.getPid();
            RowTreeNode<Row> treeNode = nodeMap.get(id);
            // A node whose parent was not fetched becomes a root, e.g. the focused parent itself,
            // or a selected member whose parent was not selected.
            RowTreeNode<Row> parentNode = nodeMap.get(parentId);
            if (parentNode != null) {
                parentNode.addChild(treeNode);
            } else {
                nodeList.add(treeNode);
            }
        }
        // Each root tree is flattened in pre-order, so every parent row comes directly before its
        // subtree.
        List<RowTreeNode<Row>> listNode = new ArrayList<>(10);
        for (RowTreeNode<Row> treeNode : nodeList) {
            listNode(treeNode, listNode);
        }
        return listNode;
    }

    /**
     * 获取成员数据，生成excel文件并返回文件地址
     */
    public String downMemberExcel(long modelId, long dimensionId, long viewId,
                                  MemberBean parent, Long[] pkIds) {
        // 获取excel模板数据
        try {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            MemberContext context = new MemberContext(modelCache, dimensionId, viewId);
            ImportEntity importEntity = context.getTemplateData(false);
            FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
            // The template workbook already holds the header rows; data rows are written after
            // them on the first sheet.
            SXSSFWorkbook workbook = fileImportUtils.createImportTemplate();
            try {
            SXSSFSheet sheet = workbook.getSheetAt(0);
            // 获取下载条件
            QFilter qFilter = getQFilter(modelId, dimensionId, viewId, parent, pkIds);
            // 获取Excel数据
            Map<Long, RowTreeNode<Row>> nodeMap = getExportData(context, qFilter);
            // 构建按树顺序排列的节点列表
            List<RowTreeNode<Row>> listNode = buildNodeList(nodeMap);
            EpbsPropCache epbsPropCache = EpbsPropCacheHelper.get(modelId, dimensionId);
            // 行索引
            int rowIndex = getHeaderRowIndex() + 2;
            for (RowTreeNode<Row> rowTreeNode : listNode) {
                org.apache.poi.ss.usermodel.Row row = fileImportUtils.getRow(sheet, rowIndex);
                Row rowData = rowTreeNode.getRow();
                // Property values of a member are keyed by property number and looked up by its
                // base member id, the "member" field.
                Map<String, MemberPropBean> memberPropMap = epbsPropCache.getMemberPropListByBaseMemberId(rowData.getLong("member"));
                // The header map key is the column index as a string, and columnNum holds the
                // field name that the column shows.
                for (Map.Entry<String, Header> headerEntry : importEntity.getSheetHeaderMap().entrySet()) {
                    String key = headerEntry.getKey();
                    Header header = headerEntry.getValue();
                    String columnNum = header.getColumnNum();
                    // 填写单元格的内容
                    Cell cell = fileImportUtils.getCell(row, Integer.parseInt(key));
                    // For "property." columns the prefix is stripped to get the property number; a
                    // member without that property leaves the cell blank.
                    if (columnNum.startsWith("property.")) {
                        MemberPropBean memberPropBean = memberPropMap.get(columnNum.replaceFirst("property.", ""));
                        if (memberPropBean != null) {
                            fileImportUtils.setCellStringValue(cell, memberPropBean.getPropValueNumber());
                        }
                    } else {
                        if (columnNum.equals("refview")) {
                            long refView = rowData.getLong("refview");
                            // A zero refview falls back to the exported view, so the cell shows
                            // the current view's name.
                            ViewBean view = modelCache.getViewById(refView == 0L ? viewId : refView);
                            if (view != null) {
                                fileImportUtils.setCellStringValue(cell, view.getNameString());
                            }
                        } else {
                            fileImportUtils.setCellStringValue(cell, getShowValue(rowData, columnNum, context));
                        }
                    }
                }
                // 分批写入，防止内存溢出
                if (rowIndex % 1000 == 0) {
                    sheet.flushRows(1000);
                }
                rowIndex++;
            }
            try {
                return POIUtils.writeFile(workbook, importEntity.getTemplateName());
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            } finally {
                // Disposing removes the streaming workbook's temporary files whether writing
                // succeeded or failed.
                workbook.dispose();
            }
        } catch (Throwable e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 将树形列表转为有序的列表
     */
    private static void listNode(RowTreeNode<Row> node, List<RowTreeNode<Row>> nodeList) {
        // Pre-order: the node is added before its children, and the recursion depth equals the
        // tree depth.
        nodeList.add(node);
        List<RowTreeNode<Row>> children = node.getChildren();
        for (RowTreeNode<Row> child : children) {
            listNode(child, nodeList);
        }
    }

    /**
     * Turns coded column values into display text, mostly as "name(code)", e.g. a storage type
     * prints its localized name followed by its value in brackets. Columns without a special case
     * are returned as raw strings.
     */
    protected String getShowValue(Row rowData, String columnNum, MemberContext context) {
        if ("aggoprt".equals(columnNum)) {
            return AggoprtEnum.getAggport(rowData.getString(columnNum)).getName().loadKDString();
        } else if ("enable".equals(columnNum)) {
            if ("1".equals(rowData.getString(columnNum))) {
                return ResManager.loadKDString("启用", "MemberExcelExportHelper_1", "epm-epbs-formplugin");
            } else {
                return ResManager.loadKDString("禁用", "MemberExcelExportHelper_2", "epm-epbs-formplugin");
            }
        }
        if ("storagetype".equals(columnNum)) {
            MemberStorageTypeEnum storageTypeEnum = MemberStorageTypeEnum.get(rowData.getString(columnNum));
            return String.format("%1$s(%2$s)", storageTypeEnum.getName().loadKDString(), storageTypeEnum.getValue());
        }
        if ("reftype".equals(columnNum)) {
            MemberRefTypeEnum refTypeEnum = MemberRefTypeEnum.get(rowData.getString(columnNum));
            return String.format("%1$s(%2$s)", refTypeEnum.getName().loadKDString(),refTypeEnum.getValue());
        }
        if ("modifytime".equals(columnNum)) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rowData.getDate(columnNum));
        }
        if ("startyear".equals(columnNum) || "endyear".equals(columnNum)) {
            PeriodYearEnum periodYearEnum = PeriodYearEnum.get(rowData.getString(columnNum));
            return String.format("%1$s(%2$s)", periodYearEnum.getName().loadKDString(), periodYearEnum.getValue());
        }
        if ("datatype".equals(columnNum)) {
            MemberDataTypeEnum dataTypeEnum = MemberDataTypeEnum.getByCode(rowData.getString(columnNum));
            Map<MemberDataTypeEnum, String> memberDataTypeEnumMap = context.getMemberDataTypeEnumMap();
            // The bracketed part comes from the context's data type map, not from the enum's own
            // code.
            return String.format("%1$s(%2$s)", dataTypeEnum.getName(), memberDataTypeEnumMap.get(dataTypeEnum));
        }
        if ("drcrdirect".equals(columnNum)) {
            DrCRDirectEnum drCRDirectEnum = DrCRDirectEnum.get(rowData.getString(columnNum));
            return String.format("%1$s(%2$s)", drCRDirectEnum.getName(),drCRDirectEnum.getIndex());
        }
        if ("isinnerorg".equals(columnNum)) {
            boolean isInnerOrg = rowData.getBoolean(columnNum);
            return isInnerOrg ? ResManager.loadKDString("是(1)", "MemberExcelExportHelper_4", "epm-epbs-formplugin") : ResManager.loadKDString("否(0)", "MemberExcelExportHelper_5", "epm-epbs-formplugin");
        }
        if ("defcurrency".equals(columnNum)) { // 映射为本位币的编码
            Long defCurrency = rowData.getLong(columnNum);
            // A null currency id, or one the model cache does not know, gives an empty cell.
            if (defCurrency != null) {
                MemberBean defCurrencyBean = context.getModelCache().getDefCurrencyBeanById(defCurrency);
                return defCurrencyBean != null ? defCurrencyBean.getNumber() : "";
            }
            return "";
        }
        if ("number".equals(columnNum)) { // 展示层级，为编码加空格
            // Example: if the first formatted member is at level 2, a member at level 4 gets
            // (4-2)*2 = 4 leading spaces.
            int level = rowData.getInteger("level");
            if (firstLevel == null) {
                firstLevel = level;
            }
            StringBuilder spaces = new StringBuilder();
            for (int i = 0; i < (level - firstLevel) * 2; i++) {
                spaces.append(" ");
            }
            return spaces + rowData.getString(columnNum);
        }
        return rowData.getString(columnNum);
    }

    @NotNull
    private static String getFields(DimTypeBean dimTypeBean) {
        DimTypeEnum dimType = dimTypeBean.getDimTypeEnum();
        String select = "id,aggoprt,number,shownumber,longnumber,name,enable,storagetype,reftype,level,dseq,member,member.shortname as shortname,member.description as description,parent,parent.number,modifier.name,modifytime,createtime,refmember.view as refview";
        if (DimTypeEnum.Period == dimType) {
            select += ",member.startyear as startyear,member.startmonth as startmonth,member.startday as startday,member.endyear as endyear,member.endmonth as endmonth,member.endday as endday";
        } else if (DimTypeEnum.Account == dimType) {
            select += ",member.drcrdirect as drcrdirect";
        } else if (DimTypeEnum.Entity == dimType) {
            select += ",member.isinnerorg as isinnerorg,member.defcurrency as defcurrency";
        }
        if (dimType.hasDataType()) {
            select += ",member.datatype as datatype,member.enum.number as enum";
        }
        return select;
    }

    // 获取表头行索引
    protected static int getHeaderRowIndex() {
        // Index of the template's header row; downMemberExcel starts data two rows below it.
        return 2;
    }

}
