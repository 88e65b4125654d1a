/*
 * Saves a new common type in the edit form and checks which sequence number it receives. On
 * entering, the form fills the appnum combo with app items, which the test checks first.
 */
package kd.epm.epbs.formplugin.bd.commontype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class CommonTypeEditPluginTest extends HostTry {
    @Test
    void newRecordSavedAfterOthersGetsTheNextSequenceOfItsCategoryAndApp() {
        Store.get().insert("epbs_commontype", Map.of("number", "T1", "category", "c1", "appnum", "eb", "sequence", 7));
        Store.get().insert("epbs_commontype", Map.of("number", "T2", "category", "c2", "appnum", "eb", "sequence", 20));
        // The three rows differ in category or app from one another, so only one of them matches
        // the new record.
        Store.get().insert("epbs_commontype", Map.of("number", "T3", "category", "c1", "appnum", "cm", "sequence", 30));
        assertTrue(run("enter epbs_commontype appId=epbs").contains("combo appnum items [epbs=基础服务, epml=指标库"));
        run("set number T9", "set category c1", "set appnum eb", "item toolbarap bar_save");
        // Only T1 shares category c1 and app eb, so the next sequence is 7 + 1 = 8, and T2 (other
        // category) and T3 (other app) do not count despite higher values.
        assertEquals(8, QueryServiceHelper.queryOne("epbs_commontype", "sequence", new QFilter("number", "=", "T9").toArray()).getInt("sequence"));
    }
}
