/*
 * Exports the values of one enum item, or only the selected values, to an Excel workbook built
 * from the enum import template, then sends the file to the form view for download. downExcel
 * builds the template, queries the value rows ordered by level and dseq, and links them into
 * parent/child nodes. listNode flattens those nodes depth-first, and each node is written to a
 * sheet row below the header, with getShowValue formatting each cell.
 */
package kd.epm.epbs.formplugin.model.enummanexport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.enumman.enumimport.EnumImportTemplateHeader;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumImportContext;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.RowTreeNode;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class EnumExcelExportHelper {

    public static void downExcel(IFormView view, long modelId, long enumItemId, List<Long> selectIds) {
        try {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            EnumImportContext context = new EnumImportContext(view.getPageCache(), modelCache, enumItemId);
            ImportEntity importEntity = EnumImportTemplateHeader.get(context).getTemplateData(false);
            FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
            SXSSFWorkbook workbook = fileImportUtils.createImportTemplate();
            SXSSFSheet sheet = workbook.getSheetAt(0);

            QFilter qFilter;
            // When selectIds has entries, only those ids are exported; otherwise every value under
            // enumItemId is exported.
            if (CollectionUtils.isNotEmpty(selectIds)) {
                qFilter = new QFilter("id", "in", selectIds);
            } else {
                qFilter = new QFilter("enumitemid", "=", enumItemId);
            }

            //查询所有数据,接着排序
            Map<Long, RowTreeNode<Row>> nodeMap = new LinkedHashMap<>(16);
            String select = "id,number,enumitemid,enumitemid.name,name,datatype,parent,level,dseq,isleaf,enable,longnumber, modifier.name,modifytime,parent.number";
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("EnumExcelExportHelper", modelCache.getMetaDataEntity("epbs_enum_val"), select, qFilter.toArray(), null);
                 DataSet rowData = dataSet.orderBy(new String[]{"level", "dseq"})) {
                dataSet.close();
                while (rowData.hasNext()) {
                    Row next = rowData.next();
                    long id = next.getLong("id");
                    long pid = next.getLong("parent");
                    nodeMap.put(id, new RowTreeNode<>(id, pid, next));
                }
            }
            if (nodeMap.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("没有符合条件的数据导出。", "MemberExcelExportHelper_3", "epm-epbs-formplugin"));
            }
            //组装树形
            List<RowTreeNode> nodeList = new ArrayList<>(10);
            // A node whose parent id is not in the map becomes a root. That covers top-level
            // values and also a selected child whose parent was not selected.
            for (Map.Entry<Long, RowTreeNode<Row>> entry : nodeMap.entrySet()) {
                RowTreeNode rowTreeNode = entry.getValue();
                Long id = rowTreeNode.getId();
                Long pid = rowTreeNode.getPid();
                RowTreeNode treeNode = nodeMap.get(id);
                RowTreeNode parent = nodeMap.get(pid);
                if (parent != null) {
                    parent.addChild(treeNode);
                } else {
                    nodeList.add(treeNode);
                }
            }
            //组装按树形的展示顺序
            List<RowTreeNode> listNode = new ArrayList<>(10);
            for (RowTreeNode rowTreeNode : nodeList) {
                listNode(rowTreeNode, listNode);
            }
            //导出数据到excel
            int rowIndex = getHeaderRowIndex() + 2;
            for (RowTreeNode<Row> rowNode : listNode) {
                org.apache.poi.ss.usermodel.Row row1 = fileImportUtils.getRow(sheet, rowIndex);
                Row item = rowNode.getRow();

                // Each header-map key is parsed as the target column index, and columnNum names
                // the row field read into it; for example, key "0" with columnNum "number" writes
                // the number field into column 0.
                for (Map.Entry<String, Header> entry : importEntity.getSheetHeaderMap().entrySet()) {
                    String index = entry.getKey();
                    Header header = entry.getValue();
                    String columnNum = header.getColumnNum();
                    Cell cell = fileImportUtils.getCell(row1, Integer.parseInt(index));
                    fileImportUtils.setCellStringValue(cell, getShowValue(item, columnNum));
                }
                // Whenever rowIndex reaches a multiple of 1000, the streaming sheet flushes rows
                // so that at most 1000 stay in memory. Flushed rows can no longer be read or
                // changed through the sheet.
                if (rowIndex % 1000 == 0) {
                    sheet.flushRows(1000);
                }
                ++rowIndex;
            }

            String fileUrl;
            try {
                fileUrl = POIUtils.writeFile(workbook, importEntity.getTemplateName());
                // The file URL is authorized for download against this model, its source app
                // number and the enum value entity before it is sent to the view.
                DownFileUtil.authorizedDownLoadFileUrl(fileUrl, modelId, ((ModelBean) modelCache.getModel()).getSrcAppNum(), modelCache.getMetaDataEntity("epbs_enum_val"), "47150e89000000ac");
                if (StringUtils.isNotEmpty(fileUrl)) {
                    POIUtils.downloadFile(view, fileUrl);
                }
            } catch (IOException ex) {
                throw new KDBizException(ex.getMessage());
            }
        } catch (Throwable ex) {
            throw new KDBizException(ex.getMessage());
        }
    }


    //递归组装树
    private static void listNode(RowTreeNode node, List<RowTreeNode> nodeList) {
        nodeList.add(node);
        List<RowTreeNode> children = node.getChildren();
        for (RowTreeNode rowTreeNode : children) {
            listNode(rowTreeNode, nodeList);
        }
    }


    /**
     * 获取展示值
     */
    private static String getShowValue(Row item, String columnNum) {
        if ("enable".equals(columnNum)) {
            if ("1".equals(item.getString(columnNum))) {
                String s = ResManager.loadKDString("启用", "MemberExcelExportHelper_1", "epm-epbs-formplugin");

                return String.format("%1$s(%2$s)", s, item.getString(columnNum));
            } else {
                String s = ResManager.loadKDString("禁用", "MemberExcelExportHelper_2", "epm-epbs-formplugin");
                return String.format("%1$s(%2$s)", s, item.getString(columnNum));
            }
        } else {
            return item.getString(columnNum);
        }
    }



    /**
     * sheet的header占据的行数。
     */
    protected static int getHeaderRowIndex() {
        return 2;
    }
}
