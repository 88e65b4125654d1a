/*
 * Tests the model list. Before each test, model 13 and an administrator row for user 1 are stored,
 * and the list is opened in app epbs, then entered in each test. The tests cover the listed rows
 * with their permission control, the tip for update without a selection, a model added through the
 * child form, delete refused for a referenced model, and passing the selected model to transfer.
 */
package kd.epm.epbs.formplugin.bd.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import host.Store;
import kd.epm.epbs.HostTry;

class ModelListPluginTest extends HostTry {
    @BeforeEach
    void open() {
        // appnums and srcappnum are comma-wrapped app lists as the form stores them, so the list
        // reads them as it would a saved model.
        Store.get().insert("epbs_model", Map.of("id", 13, "number", "M13", "shownumber", "M13", "name", "应用体系", "appnums", ",emr,eb,", "srcappnum", "emr"));
        Store.get().insert("epbs_model_admin", Map.of("model", 13, "user", 1, "usertype", "bos_user", "appnums", ",emr,", "admintype", "1"));
        run("open bos_list billFormId=epbs_model appId=epbs");
    }

    @Test
    void listShowsTheAdministeredModelsWithTheirAppsBehindTheLicence() {
        // Three rows are listed, each followed by its permcontrol value.
        assertTrue(run("enter").contains("3 rows\n  {id=10, number=M01, name=集团体系, appnums=} [permcontrol: 1]"));
        assertTrue(run("show").contains("billlistap: 3 rows"));
        // Update without a selection asks for exactly one row.
        assertTrue(run("item toolbarap barupdate").contains("tip: 请选择一条数据。"));
    }

    @Test
    void newModelSavedInTheFormAppearsInTheList() {
        run("enter", "item toolbarap baradd", "child set number M09", "child set shownumber M09", "child set name 新体系",
                "child set appnums ,epbs,emr,", "child item toolbarap bar_save");
        // Closing the child after its save shows the success message and redraws the list.
        assertTrue(run("close").contains("success: 保存成功。\n[epbs_model] list billlistap"));
        // the page keeps the models it was opened with; the list opened again offers the new one
        assertTrue(run("enter").contains("4 rows"));
    }

    @Test
    void modelInUseIsNotDeletedOthersAre() {
        // A dimension that refers to model 10 makes that model in use.
        Store.get().insert("epbs_dimension", Map.of("model", 10, "number", "D1"));
        run("enter", "select billlistap 0,1", "item toolbarap bardelete");
        String result = run("confirm yes");
        // Model 10 is refused and model 11 is deleted, so 3 - 1 = 2 rows remain, starting with 10.
        assertTrue(result.contains("error: 数据“10”已被“维度”引用，不能删除。") && result.contains("2 rows\n  {id=10"), result);
    }

    @Test
    void transferOpensWithTheFirstSelectedModel() {
        run("enter", "select billlistap 1", "item toolbarap bartransfer");
        // Row 1 is model 11, which the newest view receives as modelId.
        assertEquals((Object) 11L, Session.views().get(Session.views().size() - 1).getFormShowParameter().getCustomParam("modelId"));
    }
}
