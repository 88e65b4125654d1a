package kd.epm.epbs.business.permission.bean;

/**
 * A member of a dimension (or a record) in an assignment of a data role, as a row of the assignment grid
 * shows it: number, name, range (scope), view, and an info text "pkId＆memberId＆viewId" that carries the
 * ids; the fields to lock on its row, if any.
 */
public class PermDimMemberBean extends PermMemberBean {
    /** Separates the parts of the info text (a full-width ampersand, which numbers do not hold). */
    public static final String INFO_SPLIT = "＆";

    private String dimnumber;
    private String name;
    private String scope;
    private String viewName;
    private long viewId;
    private String[] disableFields;

    /** A member from the info text of a grid row (null or blank gives an empty member). */
    public static PermDimMemberBean fromInfoDim(String info) {
        PermDimMemberBean bean = new PermDimMemberBean();
        if (info != null && !info.trim().isEmpty()) {
            String[] parts = info.split(INFO_SPLIT, -1);
            bean.setPkId(parts[0].isEmpty() ? 0L : Long.parseLong(parts[0]));
            bean.setMemberid(parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null);
            bean.setViewId(parts.length > 2 && !parts[2].isEmpty() ? Long.parseLong(parts[2]) : 0L);
        }
        return bean;
    }

    public String getInfoDim() {
        return getPkId() + INFO_SPLIT + (getMemberid() == null ? "" : getMemberid()) + INFO_SPLIT + viewId;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public String[] getDisableFields() {
        return disableFields;
    }

    public void setDisableFields(String[] disableFields) {
        this.disableFields = disableFields;
    }
}
