/*
 * Tests the model edit form. A new model needs a database number (shownumber) not already in use,
 * and it records its creator and the app it was created in. The creator gets one administrator
 * row, which stays after another user edits the model and cannot be removed in the assign form. In
 * edit mode the database number is disabled.
 */
package kd.epm.epbs.formplugin.bd.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class ModelEditPluginTest extends HostTry {
    @Test
    void newModelNeedsAFreeDatabaseNumberAndItsCreatorAdministersIt() {
        run("user 7", "enter epbs_model status=ADDNEW appId=epbs", "set number M09", "set name 新体系", "set shownumber M01");
        // M01 is already used as a database number, so the save is refused with a tip.
        assertEquals("[epbs_model] tip: 数据库名称“M01”已存在。", run("item toolbarap bar_save"));
        // appnums is stored as a comma-wrapped list.
        run("set shownumber M09", "set appnums ,epbs,");
        assertTrue(run("item toolbarap bar_save").contains("operation save done"));
        DynamicObject model = QueryServiceHelper.queryOne("epbs_model", "id,creator,isconsolidation", new QFilter("number", "=", "M09").toArray());
        assertEquals(7L, model.getLong("creator"));
        assertTrue(model.getBoolean("isconsolidation"));
        // The creator, user 7, gets an administrator row for the new model.
        assertTrue(QueryServiceHelper.exists("epbs_model_admin", new QFilter("model", "=", model.getLong("id")).and("user", "=", 7L).toArray()));
    }

    @Test
    void aNewModelCarriesTheAppItIsCreatedInAndIsListedForAssigningItsAdministrators() {
        run("enter epbs_model status=ADDNEW appId=emr", "set number M09", "set shownumber M09", "set name 新体系", "set appnums ,emr,", "item toolbarap bar_save");
        // srcappnum comes from the appId the form was opened in.
        assertEquals("emr", QueryServiceHelper.queryOne("epbs_model", "srcappnum", new QFilter("number", "=", "M09").toArray()).getString("srcappnum"));
        // The administrator list opened in emr offers the new model.
        assertTrue(run("enter epbs_modeladminlist billFormId=epbs_model appId=emr").contains("number=M09"));
    }

    @Test
    void theCreatorsAdministratorRowIsStoredOnceWhenTheModelIsCreatedAndIsNotDeleted() {
        run("user 7", "enter epbs_model status=ADDNEW appId=emr", "set number M09", "set shownumber M09", "set name 新体系", "set appnums ,emr,", "item toolbarap bar_save");
        long id = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter("number", "=", "M09").toArray()).getLong("id");
        // User 8 edits and saves; the administrator rows must stay as they were.
        run("user 8", "enter epbs_model status=EDIT pkId=" + id + " appId=emr", "set name 改名", "item toolbarap bar_save");
        DynamicObjectCollection admins = QueryServiceHelper.query("epbs_model_admin", "user,type,createtime", new QFilter("model", "=", id).toArray());
        assertEquals(1, admins.size());
        // There is still one row: user 7, type 1, with a create time set.
        assertEquals("7 1 true", admins.get(0).getLong("user") + " " + admins.get(0).getString("type") + " " + (admins.get(0).getDate("createtime") != null));
        // User 7 selects the model, opens the assign form and selects the creator's row.
        run("user 7", "enter epbs_modeladminlist billFormId=epbs_model appId=emr", "select billlistap 0", "item toolbarap distribute", "child select entryentity 0");
        assertEquals("[epbs_modeladmin_assign] tip: 用户是创建人，无法删除。", run("child item advcontoolbarap delentry"));
    }

    @Test
    void editedModelKeepsItsDatabaseNumber() {
        assertTrue(run("enter epbs_model status=EDIT pkId=10 appId=epbs").contains("disable [shownumber]"));
        // The host refuses to set a disabled field.
        assertEquals("[epbs_model] refused: shownumber is disabled", run("set shownumber X"));
    }
}
