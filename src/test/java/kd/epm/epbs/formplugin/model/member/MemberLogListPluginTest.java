/*
 * Puts three member log rows straight into the store: ids 1 and 2 of model M01 for dimensions ACC
 * and ENT, and id 3 of model M02. The list is then checked as filtered by the manager's model and
 * dimension, by a model id alone, and by nothing.
 */
package kd.epm.epbs.formplugin.model.member;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.epm.epbs.HostTry;

class MemberLogListPluginTest extends HostTry {
    @BeforeEach
    void logs() {
        run("data dimensions.json");
        // Fixed ids let the list output be matched row by row.
        Store.get().insert("epbs_member_log", Map.of("id", 1, "modelnumber", "M01", "dimnumber", "ACC", "membernumber", "1001", "operation", "新增"));
        Store.get().insert("epbs_member_log", Map.of("id", 2, "modelnumber", "M01", "dimnumber", "ENT", "membernumber", "E01", "operation", "删除"));
        Store.get().insert("epbs_member_log", Map.of("id", 3, "modelnumber", "M02", "dimnumber", "ACC", "membernumber", "1002", "operation", "新增"));
    }

    @Test
    void logOfTheManagersDimensionShowsItsModelAndDimensionOnly() {
        run("enter epbs_dimension_manager appId=epbs", "tree dimtree click 102", "item toolbarap member_log");
        String list = run("enter");
        // Dimension 102 in the manager leaves only row 1. Row 2 belongs to another dimension
        // (ENT), and row 3 to another model (M02).
        assertTrue(list.contains("list billlistap [dimnumber, membernumber, membername, operation, optime]: 1 rows\n  {id=1, dimnumber=ACC, membernumber=1001"),
                list);
        // a model alone keeps its logs of every dimension; no model keeps all
        assertTrue(run("enter bos_list billFormId=epbs_member_log appId=epbs KEY_MODEL_ID=10").contains(": 2 rows"));
        assertTrue(run("enter bos_list billFormId=epbs_member_log appId=epbs").contains(": 3 rows"));
    }
}
