/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import java.io.Serializable;

/** Which entity a list shows and how it was opened. */
public class BillListContext implements Serializable {
    private String billFormId;
    private String billListId;
    private boolean lookup;
    private boolean isolationOrg;
    private final java.util.List<Object> entryEntityDtos = new java.util.ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setBillListId(String billListId) {
        this.billListId = billListId;
    }

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    /** The entry entities the list shows rows of (none: the rows of the bill itself). */
    public java.util.List<Object> getEntryEntityDtos() {
        return entryEntityDtos;
    }
}
