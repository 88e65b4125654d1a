package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.List;

/**
 * The references found for the members (or property values) asked about, in the order found.
 */
public class MemberRefResult {
    private final List<RefBean> hasRefList = new ArrayList<>();

    public List<RefBean> getHasRefList() {
        return hasRefList;
    }

    public boolean isHasRef() {
        return !hasRefList.isEmpty();
    }

    void add(RefBean ref) {
        hasRefList.add(ref);
    }
}
