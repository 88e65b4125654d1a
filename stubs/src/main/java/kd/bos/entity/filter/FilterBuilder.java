/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Turns the rows of a filter grid into one QFilter, and into the text of the condition. Rows join left to
 * right by their logic; brackets group them. Compare type 67 means "one of the values".
 */
public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;
    private String text = "";

    public FilterBuilder(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    /** A builder for conditions on the fields of this entity. */
    public FilterBuilder(kd.bos.entity.MainEntityType entityType, FilterCondition condition, boolean ignoreBaseDataUse) {
        this(condition);
    }

    /** Builds the condition; an "=" row with no value is a test for an empty field. */
    public void buildFilter(boolean matchHistory) {
        buildFilter();
    }

    public void buildFilter() {
        Deque<Object[]> frames = new ArrayDeque<>();
        QFilter cur = null;
        StringBuilder sb = new StringBuilder();
        String join = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (sb.length() > 0) {
                join = "1".equals(row.getLogic()) ? "OR" : "AND";
                sb.append(' ').append(join).append(' ');
            }
            for (char c : row.getLeftBracket() == null ? new char[0] : row.getLeftBracket().toCharArray()) {
                if (c == '(') {
                    frames.push(new Object[]{cur, join});
                    cur = null;
                    join = null;
                    sb.append('(');
                }
            }
            String op = "67".equals(row.getCompareType()) ? "in" : row.getCompareType();
            List<Object> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            Object value = "in".equals(op) ? values : values.isEmpty() ? null : values.get(0);
            if ("=".equals(op) && (value == null || "".equals(value))) {
                value = kd.bos.orm.query.QEmptyValue.value;
            }
            QFilter f = new QFilter(row.getFieldName(), op, value);
            sb.append(row.getFieldName()).append(' ').append(op).append(' ').append(value);
            cur = combine(cur, join, f);
            for (char c : row.getRightBracket() == null ? new char[0] : row.getRightBracket().toCharArray()) {
                if (c == ')' && !frames.isEmpty()) {
                    Object[] frame = frames.pop();
                    cur = combine((QFilter) frame[0], (String) frame[1], cur);
                    sb.append(')');
                }
            }
        }
        while (!frames.isEmpty()) {
            Object[] frame = frames.pop();
            cur = combine((QFilter) frame[0], (String) frame[1], cur);
        }
        qFilter = cur;
        text = sb.toString();
    }

    private static QFilter combine(QFilter left, String join, QFilter right) {
        if (left == null) {
            return right;
        }
        return "OR".equals(join) ? left.or(right) : left.and(right);
    }

    /** The whole condition; null when the grid has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    public FilterObject getFilterObject() {
        return new FilterObject();
    }

    /** The built condition as text, one group. */
    public class FilterObject {
        public FilterResult getFilterResult() {
            return new FilterResult();
        }
    }

    public class FilterResult {
        public String[] getFilterGroup() {
            return new String[]{text};
        }
    }
}
