/*
 * Entry grid that, after binding page data or changing its filter status, re-selects the rows
 * whose id is a key of the selection map cached in the page through ICommonSelectedF7Cache; an
 * empty entry or a missing cache selects no rows.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.BindingContext;
import kd.bos.form.control.EntryGrid;
import kd.epm.epbs.business.treelist.F7SelectVO;

public class F7EntryGridControl extends EntryGrid implements ICommonSelectedF7Cache<LinkedHashMap<String, F7SelectVO>> {


    @Override
    protected void bindPageData(BindingContext bctx) {
        super.bindPageData(bctx);
        setSelectRow();
    }

    @Override
    public void setFilterStatus(List<Map<String, Object>> entryFilterArgs) {
        super.setFilterStatus(entryFilterArgs);
        setSelectRow();
    }

    public void setSelectRow() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(this.getKey());
        if (!entryEntity.isEmpty()) {
            List<Integer> selectRows = new ArrayList<>(10);
            LinkedHashMap<String, F7SelectVO> result = this.getSelectedIdsFromCache(this.getView().getPageCache());
            if (result != null) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    // Rows are matched by the string value of their id field against the cached
                    // map keys; for example, rows with ids 7, 8 and 9 and the keys {"8"} select
                    // index 1.
                    if (result.containsKey(entryEntity.get(i).getString("id"))) {
                        selectRows.add(i);
                    }
                }
            }
            this.selectRows(selectRows.stream().mapToInt(Integer::intValue).toArray(), -1);
        } else {
            this.selectRows(new int[]{}, -1);
        }
    }
}
