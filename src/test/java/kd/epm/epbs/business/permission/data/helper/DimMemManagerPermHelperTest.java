/*
 * Checks DimMemManagerPermHelper for view 60 of model 10, dimension 50 with member-actions.json.
 * The session's first user, an administrator of the model, gets all members, and user 2 gets none
 * and is refused.
 */
package kd.epm.epbs.business.permission.data.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class DimMemManagerPermHelperTest extends HostTry {
    private int members(long viewId) {
        // Counts the members of the view that pass the filter built by getQf.
        return QueryServiceHelper.query("epbs_custommembertree", "id", DimMemManagerPermHelper.getQf(10L, 50L, viewId).toArray()).size();
    }

    @Test
    void modelAdministratorsManageEveryMemberAndNobodyElseAny() {
        run("data member-actions.json");
        assertEquals(5, members(60L));
        // For the administrator, getIds returns the given ids unchanged and in their order, 1
        // included.
        assertEquals(List.of(74L, 1L), DimMemManagerPermHelper.getIds(10L, 50L, List.of(74L, 1L)));
        assertEquals(false, DimMemManagerPermHelper.hasAuthSet(10L, 50L));
        // Switches the session to user 2 for every call that follows.
        run("user 2");
        assertEquals(0, members(60L));
        assertTrue(DimMemManagerPermHelper.getIds(10L, 50L, List.of(74L)).isEmpty());
        assertTrue(DimMemManagerPermHelper.isNoPerm(10L, 50L, 74L));
        // check throws where isNoPerm is true.
        assertThrows(KDBizException.class, () -> DimMemManagerPermHelper.check(10L, 50L, 74L));
    }
}
