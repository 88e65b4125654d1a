/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

/**
 * The grid of a report: its columns (from the form metadata's "reportColumns", made anew for each query,
 * which the plug-ins may then change; a column naming an "entity" is base data) and the rows of the last query.
 */
public class ReportList extends Control {
    private List<AbstractReportColumn> columns;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public List<AbstractReportColumn> getColumns() {
        if (columns == null) {
            resetColumns();
        }
        return columns;
    }

    /** The columns the form metadata gives the report (host plumbing: each query starts from them). */
    public void resetColumns() {
        columns = new ArrayList<>();
        JSONArray specs = view instanceof FormView ? ((FormView) view).getMeta().json.getJSONArray("reportColumns") : null;
        if (specs != null) {
            specs.forEach(s -> columns.add(column((JSONObject) s)));
        }
    }

    private static AbstractReportColumn column(JSONObject spec) {
        AbstractReportColumn c;
        if (spec.containsKey("children")) {
            ReportColumnGroup g = new ReportColumnGroup();
            spec.getJSONArray("children").forEach(s -> g.getChildren().add(column((JSONObject) s)));
            c = g;
        } else {
            ReportColumn rc = new ReportColumn();
            rc.setFieldType(spec.getString("type") == null ? spec.getString("entity") == null ? "text" : "basedata" : spec.getString("type"));
            rc.setEntityId(spec.getString("entity"));
            c = rc;
        }
        c.setFieldKey(spec.getString("key"));
        c.setCaption(new LocaleString(spec.getString("name") == null ? spec.getString("key") : spec.getString("name")));
        return c;
    }

    /** The columns that show a field, groups opened, in order. */
    public static List<ReportColumn> leaves(List<AbstractReportColumn> columns) {
        List<ReportColumn> leaves = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                leaves.addAll(leaves(((ReportColumnGroup) c).getChildren()));
            } else if (c instanceof ReportColumn) {
                leaves.add((ReportColumn) c);
            }
        }
        return leaves;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        if ("visible".equals(property)) {
            leaves(getColumns()).stream().filter(c -> fieldKey.equals(c.getFieldKey())).forEach(c -> c.setHide(Boolean.FALSE.equals(value)));
        }
        host.Client.record(view, "column " + key + "." + fieldKey + " " + property + ": " + value);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public DynamicObject getRowData(int rowIndex) {
                return rows.get(rowIndex);
            }

            @Override
            public int getRowCount() {
                return rows.size();
            }
        };
    }

    /** Shows the rows of a query under these columns (host plumbing). */
    public void show(List<AbstractReportColumn> shown, DynamicObjectCollection queried) {
        this.columns = shown;
        this.rows = queried;
        List<String> heads = new ArrayList<>();
        List<ReportColumn> visible = new ArrayList<>();
        for (ReportColumn c : leaves(shown)) {
            if (!c.isHide()) {
                visible.add(c);
                heads.add(c.getFieldKey() + (c.isHyperlink() ? "*" : ""));
            }
        }
        StringBuilder sb = new StringBuilder("report " + key + ": " + queried.size() + " rows, columns " + String.join(", ", heads));
        for (DynamicObject row : queried) {
            List<String> cells = new ArrayList<>();
            for (ReportColumn c : visible) {
                cells.add(c.getFieldKey() + "=" + (row.containsProperty(c.getFieldKey()) ? host.Runner.text(row.get(c.getFieldKey())) : ""));
            }
            sb.append("\n  ").append(String.join(", ", cells));
        }
        host.Client.record(view, sb.toString());
    }

    /** The user clicks the link of a cell; a column that is no link refuses it. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        boolean link = leaves(getColumns()).stream().anyMatch(c -> fieldName.equals(c.getFieldKey()) && c.isHyperlink());
        if (!link || rowIndex >= rows.size()) {
            host.Client.record(view, "refused: " + fieldName + " of row " + rowIndex + " is no link");
            return;
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
