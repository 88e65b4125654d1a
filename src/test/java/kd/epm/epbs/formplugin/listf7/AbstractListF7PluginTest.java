/*
 * Checks that the list F7 refuses an empty confirm and returns the ids of the selected rows, here
 * rows 1 and 3 as 102 and 104.
 */
package kd.epm.epbs.formplugin.listf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class AbstractListF7PluginTest extends HostTry {
    @Test
    void okReturnsTheSelectedRows() {
        run("data group-trees.json", "enter epbs_listf7 billFormId=epbs_dataperm_role appId=epbs");
        assertEquals("[epbs_listf7] tip: 请选择一条数据", run("click btnok"));
        assertTrue(run("select billlistap 1,3", "click btnok").contains("return data: [102, 104]"));
    }
}
