/*
 * Answers any report query with exactly one row of two string columns. The first column is the
 * number of the filter's model, and the second is the filter's dimsvalue text unchanged. The query
 * step in ModelReportFormPluginTest reads this row to see what the panel passed on.
 */
package kd.epm.epbs.formplugin.common.reportform;

import java.util.Collections;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * The smallest data side of a model report: one row with the model and the members the filter holds.
 */
public class TestModelReportListPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        DynamicObject model = param.getFilter().getDynamicObject("model");
        // When no model is set, the first column is null instead of the lookup throwing.
        Object[] row = {model == null ? null : model.getString("number"), param.getFilter().getString("dimsvalue")};
        return new CollectionDataSet((Environment) Algo.create("testmodelreport"), Collections.singletonList(row),
                new RowMeta(new String[]{"model", "dimsvalue"}, new DataType[]{DataType.StringType, DataType.StringType}));
    }
}
