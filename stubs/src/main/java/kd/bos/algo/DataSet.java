/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Rows read one after another (here all held in memory). */
public class DataSet implements Iterable<Row>, AutoCloseable {
    protected final List<Row> rows;
    private final RowMeta rowMeta;
    private int cursor;

    public DataSet(List<Row> rows) {
        this(rows, null);
    }

    public DataSet(List<Row> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    /** The columns, when known (a query's selected fields, a data set's declared columns). */
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows of a query result, read by the names they were selected as. */
    public static DataSet of(List<DynamicObject> objects) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            rows.add(o::get);
        }
        RowMeta meta = null;
        if (objects instanceof kd.bos.dataentity.entity.DynamicObjectCollection
                && ((kd.bos.dataentity.entity.DynamicObjectCollection) objects).getDynamicObjectType() != null) {
            List<String> names = new ArrayList<>();
            ((kd.bos.dataentity.entity.DynamicObjectCollection) objects).getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
            DataType[] types = new DataType[names.size()];
            java.util.Arrays.fill(types, DataType.AnyType);
            meta = new RowMeta(names.toArray(new String[0]), types);
        }
        return new DataSet(rows, meta);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.subList(cursor, rows.size()).iterator();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public void close() {
    }

    /** The rows ordered by these fields (each ascending). */
    public DataSet orderBy(String[] fields) {
        List<Row> sorted = new ArrayList<>(rows);
        java.util.Comparator<Row> order = null;
        for (String f : fields) {
            java.util.Comparator<Row> byField = java.util.Comparator.comparing(r -> (Comparable) r.get(f),
                    java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            sorted.sort(order);
        }
        return new DataSet(sorted, rowMeta);
    }

    /** At most limit rows from row start (0 the first). */
    public DataSet limit(int start, int limit) {
        List<Row> page = new ArrayList<>();
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return new DataSet(page, rowMeta);
    }

    /** How many rows have the field; with distinct, how many different values of it. */
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return (int) rows.stream().filter(r -> r.get(field) != null).count();
        }
        return (int) rows.stream().map(r -> r.get(field)).filter(java.util.Objects::nonNull).distinct().count();
    }
}
