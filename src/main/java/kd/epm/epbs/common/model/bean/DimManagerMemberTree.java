package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the dimension manager's member grid shows of a tree: its rows, the rows to select and the rows to
 * expand.
 */
public class DimManagerMemberTree {
    private int[] rows = new int[0];
    private final List<Integer> selectRows = new ArrayList<>();
    private Set<Integer> expands;

    public int[] getRows() {
        return rows;
    }

    public void setRows(int[] rows) {
        this.rows = rows;
    }

    public void addSelectRow(int row) {
        selectRows.add(row);
    }

    public List<Integer> getSelectRows() {
        return selectRows;
    }

    public void addExpands(int row) {
        if (expands == null) {
            expands = new HashSet<>();
        }
        expands.add(row);
    }

    public Set<Integer> getExpands() {
        return expands;
    }
}
