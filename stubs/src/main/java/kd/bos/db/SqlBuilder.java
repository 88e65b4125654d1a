/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

/** SQL text with its parameters: appendIn adds "col IN (?, ...)" with the values as parameters. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text) {
        sql.append(text);
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(values.length == 0 ? "NULL)" : ")");
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
