/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.algo.dataset.streamsource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.env.Environment;

/** A data set over rows given as value arrays, in the order of the row meta's columns (values kept as given). */
public class CollectionDataSet extends DataSet {
    public CollectionDataSet(Environment env, Collection<Object[]> rows, RowMeta rowMeta) {
        super(rows(rows, rowMeta), rowMeta);
    }

    private static List<Row> rows(Collection<Object[]> values, RowMeta meta) {
        List<Row> rows = new ArrayList<>();
        for (Object[] v : values) {
            rows.add(field -> {
                int i = meta.getFieldIndex(field);
                return i < 0 || i >= v.length ? null : v[i];
            });
        }
        return rows;
    }
}
