/*
 * Tree-list F7 context that also carries the set of catalog ids that may be shown;
 * CatalogTreeBillListBuilder trims its tree to this set, and a null set leaves the tree untrimmed.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.Collection;

public class CatalogTreeBillListContext extends TreeListF7Context {

    private Collection<Long> catalogs;

    public CatalogTreeBillListContext(String baseEntityId, String billFormId) {
        super(baseEntityId, billFormId);
    }

    public Collection<Long> getCatalogs() {
        return catalogs;
    }


    public void setCatalogs(Collection<Long> catalogs) {
        this.catalogs = catalogs;
    }
}
