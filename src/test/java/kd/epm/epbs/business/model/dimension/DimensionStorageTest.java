/*
 * Checks the storage-type rule of DimensionServiceHelper. updateStorage recomputes a stored parent
 * from its children, for one view or for every view of a group, and upProcessStorage does the same
 * for the process dimension alone. Results are read per view as number=storagetype pairs.
 */
package kd.epm.epbs.business.model.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.HostTry;

/** The storage rule on the product dimension (50, view 60 in group 600) and the process dimension of model-structure.json. */
class DimensionStorageTest extends HostTry {
    @BeforeEach
    void data() {
        run("data model-structure.json");
    }

    /**
     * Reads the view's members ordered by long number, so each parent comes before its children,
     * and joins them as "number=type" separated by spaces.
     */
    private static String storage(String entity, long viewId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject m : QueryServiceHelper.query(entity, "number,storagetype", new QFilter("view", "=", viewId).toArray(), "longnumber")) {
            sb.append(m.getString("number")).append('=').append(m.getString("storagetype")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void aStoredParentWithoutStoredChildrenIsCalculated() {
        // Trace: A's children are A1=2 and A2=3, and neither is 1, so A drops to 2. B keeps B1=1,
        // so B and D1 stay 1.
        DimensionServiceHelper.updateStorage(10, 50L, 60L);
        // A has a calculated and a label child; B keeps a stored one, so the top stays stored too
        assertEquals("D1=1 A=2 A1=2 A2=3 B=1 B1=1", storage("epbs_custommembertree", 60));
    }

    @Test
    void theRuleGoesUpTheTreeOfEveryViewOfAGroup() {
        DynamicObject b1 = BusinessDataServiceHelper.loadSingle(105L, "epbs_custommembertree");
        b1.set("storagetype", "2");
        SaveServiceHelper.save(new DynamicObject[]{b1});
        // Passing group 600 instead of view 60 still reaches view 60. With B1 now 2, no stored
        // child is left, so B and then D1 become 2.
        DimensionServiceHelper.updateStorage(10, 50L, 600L);
        assertEquals("D1=2 A=2 A1=2 A2=3 B=2 B1=2", storage("epbs_custommembertree", 60));
    }

    @Test
    void theProcessDimensionIsUpdatedOnItsOwn() {
        DimensionServiceHelper.upProcessStorage(10);
        assertEquals("PR=2 IRpt=2", storage("epbs_membertree", 70));
        // A stays 1 here, which shows that upProcessStorage leaves the product view as it was.
        assertEquals("D1=1 A=1 A1=2 A2=3 B=1 B1=1", storage("epbs_custommembertree", 60));
    }
}
