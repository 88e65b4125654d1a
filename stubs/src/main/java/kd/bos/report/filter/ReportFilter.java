/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The filter panel of a report: its search runs the query (search listeners, verifyQuery, beforeQuery, the
 * data plug-in named by the form metadata's "query", processRowData, the list shows the rows, afterQuery).
 * It offers the user's filter schemes of the form (rows of bos_filterscheme); the default one sets the
 * filter's values when the page opens.
 */
public class ReportFilter extends Control {
    private final List<SearchListener> searchListeners = new ArrayList<>();
    private List<FilterScheme> schemes;

    public void addSearchListener(SearchListener listener) {
        if (!searchListeners.contains(listener)) {
            searchListeners.add(listener);
        }
    }

    public void setCollapse(boolean collapse) {
        host.Client.record(view, (collapse ? "collapse " : "expand ") + key);
    }

    /** The user's filter schemes of the form. */
    public List<FilterScheme> getFilterSchemes() {
        if (schemes == null) {
            schemes = new ArrayList<>();
            QFilter mine = new QFilter("formid", "=", view.getEntityId()).and(new QFilter("user", "=", RequestContext.get().getCurrUserId()));
            for (DynamicObject row : QueryServiceHelper.query("bos_filterscheme", "id,name,isdefault,data", mine.toArray(), "id")) {
                FilterScheme s = new FilterScheme();
                s.setId(row.getLong("id"));
                s.setName(row.getString("name"));
                s.setDefault(row.getBoolean("isdefault"));
                String data = row.getString("data");
                if (data != null && !data.isEmpty()) {
                    s.getValues().putAll(JSON.parseObject(data));
                }
                schemes.add(s);
            }
        }
        return schemes;
    }

    /** The schemes the panel offers this page. */
    public void setFilterSchemes(Collection<FilterScheme> list) {
        schemes = new ArrayList<>(list);
        List<String> names = new ArrayList<>();
        schemes.forEach(s -> names.add(s.getName() + (s.isDefault() ? " (default)" : "")));
        host.Client.record(view, "filter schemes of " + key + ": " + names);
    }

    /** The default scheme, if any, sets the filter's values; the form's plug-ins hear it (host plumbing, at open). */
    public void loadDefaultScheme() {
        FilterScheme scheme = getFilterSchemes().stream().filter(FilterScheme::isDefault).findFirst().orElse(null);
        if (scheme == null) {
            return;
        }
        view.getModel().beginInit();
        for (Map.Entry<String, Object> e : scheme.getValues().entrySet()) {
            if (view.getModel().getDataEntityType().getProperty(e.getKey()) != null) {
                view.getModel().setValue(e.getKey(), e.getValue());
            }
        }
        view.getModel().endInit();
        host.Client.record(view, "filter scheme " + scheme.getName() + " set the filter");
        // the plug-ins get the scheme's values as a record of their own
        DynamicObject values = new DynamicObject(view.getModel().getDataEntityType());
        scheme.getValues().forEach((k, v) -> {
            if (values.containsProperty(k)) {
                values.set(k, v);
            }
        });
        for (IFormPlugin p : host.Session.plugins(view)) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterSetModelValue(values);
            }
        }
    }

    /** The user searches: the report's query runs with the filter's values. */
    public void search() {
        FormView v = (FormView) view;
        ReportList list = null;
        for (Map.Entry<String, String> c : v.getMeta().map("controls").entrySet()) {
            if ("ReportList".equals(c.getValue())) {
                list = v.getControl(c.getKey());
            }
        }
        if (list == null) {
            throw new IllegalStateException("no report list on " + v.getEntityId());
        }
        list.resetColumns();
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(v.getModel().getDataEntity()));
        SearchEvent se = new SearchEvent(this, param);
        for (SearchListener l : new ArrayList<>(searchListeners)) {
            l.search(se);
        }
        List<AbstractReportFormPlugin> forms = new ArrayList<>();
        host.Session.plugins(v).stream().filter(p -> p instanceof AbstractReportFormPlugin).forEach(p -> forms.add((AbstractReportFormPlugin) p));
        for (AbstractReportFormPlugin p : forms) {
            if (!p.verifyQuery(param)) {
                host.Client.record(v, "query refused");
                return;
            }
        }
        forms.forEach(p -> p.beforeQuery(param));
        DynamicObjectCollection rows;
        List<AbstractReportColumn> columns;
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(v.getMeta().json.getString("query"))
                    .getDeclaredConstructor().newInstance();
            data.setQueryParam(param);
            columns = data.getColumns(list.getColumns());
            rows = read(data, param, columns);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        ReportList shown = list;
        forms.forEach(p -> p.processRowData(shown.getKey(), rows, param));
        shown.show(columns, rows);
        forms.forEach(p -> p.afterQuery(param));
    }

    /** The rows of the query, whole or batch after batch, each row a record of the columns read and those shown. */
    private static DynamicObjectCollection read(AbstractReportListDataPlugin data, ReportQueryParam param, List<AbstractReportColumn> columns) throws Throwable {
        List<DataSet> sets = new ArrayList<>();
        if (data.queryBatchBy(param) == null) {
            sets.add(data.query(param, null));
        } else {
            ReportQueryParam.BatchInfo batch = (ReportQueryParam.BatchInfo) param.byBatchInfo();
            int read = 0;
            for (int i = 0; read < batch.getMaxRowCountCached(); i++) {
                batch.setCurrentBatchIndex(i);
                DataSet ds = data.query(param, null);
                List<Row> got = new ArrayList<>();
                ds.forEach(got::add);
                sets.add(new DataSet(got, ds.getRowMeta()));
                read += got.size();
                if (got.size() < batch.getCountPerBatch()) {
                    break;
                }
            }
        }
        DynamicObjectType type = new DynamicObjectType("report");
        // a base-data column holds the record its id refers to
        for (ReportColumn c : ReportList.leaves(columns)) {
            if ("basedata".equals(c.getFieldType()) && c.getEntityId() != null) {
                type.addProperty(new kd.bos.entity.property.BasedataProp(c.getFieldKey(), c.getEntityId()));
            }
        }
        for (DataSet ds : sets) {
            if (ds != null && ds.getRowMeta() != null) {
                for (String f : ds.getRowMeta().getFieldNames()) {
                    if (type.getProperty(f) == null) {
                        type.addProperty(new DynamicSimpleProperty(f));
                    }
                }
            }
        }
        for (ReportColumn c : ReportList.leaves(columns)) {
            if (type.getProperty(c.getFieldKey()) == null) {
                type.addProperty(new DynamicSimpleProperty(c.getFieldKey()));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DataSet ds : sets) {
            if (ds == null) {
                continue;
            }
            // a column the data set lacks stays empty (its value comes from processRowData)
            java.util.Set<String> fields = ds.getRowMeta() == null ? java.util.Set.of()
                    : new java.util.HashSet<>(java.util.Arrays.asList(ds.getRowMeta().getFieldNames()));
            for (Row r : ds) {
                DynamicObject row = new DynamicObject(type);
                type.getProperties().stream().filter(p -> fields.isEmpty() || fields.contains(p.getName()))
                        .forEach(p -> row.set(p.getName(), r.get(p.getName())));
                rows.add(row);
            }
        }
        return rows;
    }
}
