/*
 * Edits distribution schemes through ErpTry commands, opening scheme 901 as if from the scheme
 * list. Because of that, a save opens the configuration page in the same page group. The tests
 * check the picker lists and the values pickers write into header and entry rows. They also check
 * the rules for adding and deleting target rows, and retry and cancel on targets after an
 * execution. Stored state is read back with rows(), and change() edits a tenant's address so that
 * a call fails or succeeds.
 */
package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Scheme 901 edited from the scheme list: its targets at T01 (model 14) and T02 (model 15).
 */
class EpbsMcDisSchemeFormPluginTest extends ErpTry {
    /**
     * parentPageId page1 is why the configuration page opened on save is named
     * page1_emr_disscheme_info_edit901.
     */
    private static final String EDIT = "open epbs_mc_disscheme pkId=901 status=EDIT parentFormId=epbs_mc_disscheme parentPageId=page1 appId=epbs";

    @Test
    void targetsArePickedAtTheirTenantAndSavingOpensTheConfiguration() {
        run(SCHEMES, "enter", EDIT, "enter", "click bizmodeltext");
        // Picking row 0 of the business model list writes both the id and the display text.
        run("child select billlistap 0", "close");
        assertEquals("701 经营域", getValue("bizmodel") + " " + getValue("bizmodeltext"));
        // a target model is one neither the source nor a target of a scheme of the app
        run("select entryentity 0");
        assertTrue(run("click tarmodelnum").contains("[epbs_erp_list] grid entryentity: 1 rows\n  {id=11, seq=1, number=M02, name=预算体系}"));
        // Confirming with no row selected gives the one-row tip and keeps the picker open.
        assertEquals("[epbs_erp_list] tip: 请选择一条数据", run("child click btnok"));
        run("child select entryentity 0", "child click btnok");
        // The picked target fills the row's id, number and name, and leaves the target business
        // model at 0.
        assertEquals("11 M02 预算体系 0", getValue("tarmodel", 0) + " " + getValue("tarmodelnum", 0) + " " + getValue("tarmodelname", 0) + " "
                + getValue("tarbizmodel", 0));
        // another tenant clears that row's target
        run("set tenant#1 801");
        // Row 1's target becomes 0, while row 0 keeps model 11.
        assertEquals("11 0", getValue("tarmodel", 0) + " " + getValue("tarmodel", 1));
        // The save opens the configuration page as a new main tab and then closes the scheme form.
        String saved = run("item toolbarap bar_save");
        assertTrue(saved.contains("[emr_disscheme_info_edit] opened emr_disscheme_info_edit as MainNewTabPage (page1_emr_disscheme_info_edit901)")
                && saved.endsWith("[epbs_mc_disscheme] closed"), saved);
        DynamicObject stored = rows("epbs_mc_disscheme", "bizmodel,entryentity.tarmodel as tarmodel", new QFilter("id", "=", 901L)).get(0);
        // The stored business model and row 0's target show that both picks were saved.
        assertEquals("701 11", stored.getLong("bizmodel") + " " + stored.getLong("tarmodel"));
    }

    @Test
    void modelPickerOffersOnlyAdministeredModelsOfItsApps() {
        run(EDIT, "enter", "f7 model");
        // Only models 10 and 14 are offered, each tagged with its permission control.
        assertTrue(run("enter").contains("[epbs_model] list billlistap [number, name, appnums]: 2 rows\n  {id=10, number=M01, name=集团体系, appnums=} [permcontrol: 1]\n  {id=14,"));
    }

    @Test
    void aBudgetSchemeHasOneTargetAndDistributedTargetsStay() {
        // Scheme 902 accepts one new entry row, and a second new row is refused with the
        // one-target tip.
        run("open epbs_mc_disscheme pkId=902 status=EDIT parentFormId=epbs_apphome appId=epbs", "enter", "op newentry");
        assertEquals("[epbs_mc_disscheme] tip: 预算体系只能设置一个接收目标。", run("op newentry"));
        run(EDIT, "enter", "select entryentity 0,1");
        // Deleting rows 0 and 1 together is refused, because a selected row already has
        // distribution records.
        assertEquals("[epbs_mc_disscheme] tip: 第1行存在分发记录，不允许删除。", run("op deleteentry"));
        // a new source model takes the targets with it
        run("set model 11");
        // With model 11 as source, the app type becomes eb and the entry has no rows.
        assertEquals("eb 0", getValue("apptype") + " " + runner.current().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aFailedTargetIsRetriedAloneAndAWaitingOneCancelled() {
        // Executing scheme 901 from the list first leaves row 0 at process 2 and row 1 at process
        // 3.
        run(SCHEMES, "enter", "select billlistap 0", "item toolbarap bar_execute");
        String opened = run(EDIT, "enter");
        // Row 0 hides the retry item while row 1 shows it, so only the failed target can be
        // retried.
        assertTrue(opened.contains("row 0 of entryentity hides operation items [retrynotice]\n"
                + "[epbs_mc_disscheme] row 1 of entryentity hides operation items []"), opened);
        assertEquals("2 3", getValue("process", 0) + " " + getValue("process", 1));
        // Retrying row 1 fails again while tenant 802 still has no address.
        assertEquals("[epbs_mc_disscheme] tip: 执行分发完成：成功0个目标，失败1个目标。", run("select entryentity 1", "op retrynotice")
                .replace("[epbs_mc_disscheme] operation retrynotice done\n", ""));
        change("UPDATE t_epbs_ctsy_tenant SET furl = 'http://t02' WHERE fid = 802");
        // With an address set for tenant 802, the retry succeeds, and row 1 then hides its retry
        // item too.
        String retried = run("op retrynotice");
        assertTrue(retried.contains("success: 执行分发成功，共1个目标。") && retried.contains("row 1 of entryentity hides operation items [retrynotice]"), retried);
        // Cancelling row 0 moves its process to 5 and sets the new batch's notice for model 14 to
        // status 3.
        assertTrue(run("select entryentity 0", "op canceldistribute").endsWith("success: 取消分发成功"));
        assertEquals("5", getValue("process", 0));
        DynamicObject notice = rows("epbs_mc_scheme_notice", "status", new QFilter("scheme", "=", 901L).and("tarmodel", "=", 14L).and("batchid", ">", 5001L)).get(0);
        assertEquals("3", notice.getString("status"));
        // the to-do of the cancelled target goes, that of the other target stays
        assertEquals(1, rows("epbs_mc_todo", "tarmodel", new QFilter("scheme", "=", 901L)).size());
        // A second cancel on the same row is refused by the status check.
        assertEquals("[epbs_mc_disscheme] tip: 当前状态不允许取消分发。", run("op canceldistribute"));
    }

    /**
     * Reads a header field of the current view, and the overload below reads a field of one entry
     * row.
     */
    private Object getValue(String field) {
        return runner.current().getModel().getValue(field);
    }

    private Object getValue(String field, int row) {
        return runner.current().getModel().getValue(field, row);
    }
}
