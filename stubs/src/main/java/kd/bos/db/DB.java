/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/** Runs the SQL a caller gives, unchanged, on the store. */
public class DB {
    public static DataSet queryDataSet(String name, DBRoute route, SqlBuilder sql) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> r : host.Store.get().rows(sql.getSql(), sql.getParams())) {
            rows.add(field -> r.get(field.toLowerCase()));
        }
        return new DataSet(rows);
    }

    public static int execute(DBRoute route, String sql) {
        return host.Store.get().execute(sql, List.of());
    }
}
