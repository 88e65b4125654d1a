/*
 * Drives the data source list for different apps. It checks the row counts, the child forms that
 * open, the operation log and the stored records. list() enters the list with the given app
 * parameters. Each test reloads the fixture first, so deletions and inserted settings do not carry
 * over between tests.
 */
package kd.epm.epbs.formplugin.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class DataSourceListPluginTest extends HostTry {
    @BeforeEach
    void data() {
        run("data datasources-and-logs.json");
    }

    private String list(String app) {
        return run("enter bos_list billFormId=epbs_datasource " + app);
    }

    @Test
    void listShowsMultidimensionalSourcesOfTheIsolatedApp() {
        // App eb lists 3 sources and emr lists 4, and eb with isShowMDDX true also lists 4.
        assertTrue(list("appId=eb").contains(": 3 rows"));
        assertTrue(list("appId=emr").contains(": 4 rows"));
        assertTrue(list("appId=eb isShowMDDX=true").contains(": 4 rows"));
        // Setting isEnableIsolationAppNum to 1 at model 0 narrows eb's list to its own sources,
        // DS01 and DS02.
        Store.get().insert("epbs_paramsetting", Map.of("model", 0, "number", "isEnableIsolationAppNum", "value", "1"));
        String eb = list("appId=eb");
        assertTrue(eb.contains(": 2 rows") && eb.contains("DS01") && eb.contains("DS02"), eb);
    }

    @Test
    void addAndHyperlinkOpenTheEditFormAndItsCloseRefreshes() {
        list("appId=emr");
        assertTrue(run("item toolbarap btn_add").contains("[epbs_datasource] opened epbs_datasource as Modal"));
        // Closing the modal edit form shows the list again in the transcript.
        assertTrue(run("close").contains("list billlistap"));
        run("select billlistap 0");
        // Refresh clears the selection while the count stays at 4 rows.
        assertTrue(run("item toolbarap btn_refresh", "show").contains("4 rows, selected []"));
        run("link billlistap number 1");
        assertTrue(run("child show").contains("number = DS02"));
        // Opening a record through the number link writes a view entry to the operation log.
        assertEquals("编码“DS02”，查看成功。", QueryServiceHelper.queryOne("bos_log_operation", "opdescription", null).getString("opdescription"));
    }

    @Test
    void deleteNeedsThePermissionOneRowAndNoReferencingModel() {
        list("appId=emr");
        // With no row selected, delete asks for exactly one row.
        assertEquals("[epbs_datasource] tip: 请选择一条记录,且只能选择一条记录。", run("item toolbarap btn_del"));
        // User 2 is refused for lack of the delete permission, even with one row selected.
        assertEquals("[epbs_datasource] tip: 您没有删除数据源的操作权限。", run("user 2", "select billlistap 1", "item toolbarap btn_del"));
        run("user 1");
        // Row 0 is referenced by a model, so instead of a confirmation a modal grid lists the
        // referencing model under a title that counts the references.
        assertTrue(run("select billlistap 0", "item toolbarap btn_del").contains("[ebps_entrygridtip] opened ebps_entrygridtip as Modal"));
        assertTrue(run("child show").endsWith("parameter collection = [{id=12, shownumber=M03, name=合并体系, srcappnum=cm, appnums=}]\n"
                + "  parameter title = 数据源被1个体系引用，不能删除。"));
        assertEquals("[epbs_datasource] confirm (OKCancel): 是否确认删除此数据源？", run("select billlistap 1", "item toolbarap btn_del"));
        // Cancelling the confirmation leaves source 31 in place. Confirming afterwards deletes it,
        // drops the list to 3 rows and logs the deletion.
        run("confirm cancel");
        assertTrue(QueryServiceHelper.exists("epbs_datasource", new QFilter("id", "=", 31).toArray()));
        run("item toolbarap btn_del");
        assertTrue(run("confirm ok").contains(": 3 rows"));
        assertFalse(QueryServiceHelper.exists("epbs_datasource", new QFilter("id", "=", 31).toArray()));
        assertEquals("编码“DS02”，删除成功。", QueryServiceHelper.queryOne("bos_log_operation", "opdescription", null).getString("opdescription"));
    }
}
