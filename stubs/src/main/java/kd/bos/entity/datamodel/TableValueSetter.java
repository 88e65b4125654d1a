/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Values of new entry rows: the fields, then one array of values a row, in the fields' order. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(List.of(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
