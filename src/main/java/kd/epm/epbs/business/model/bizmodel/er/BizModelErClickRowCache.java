package kd.epm.epbs.business.model.bizmodel.er;

/**
 * The field last clicked in the data model editor's grid, kept in the page cache as JSON.
 */
public class BizModelErClickRowCache {
    private String filedId;

    public String getFiledId() {
        return filedId;
    }

    public void setFiledId(String filedId) {
        this.filedId = filedId;
    }
}
