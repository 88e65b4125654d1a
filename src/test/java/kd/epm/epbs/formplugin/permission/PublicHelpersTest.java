/*
 * Tests the static helpers the permission pages offer other apps, with roles-and-admins.json
 * loaded: the page-name and new-budget checks of NewEbAppUtil, the administrator pre-open check,
 * the app numbers collected per authorization type, and opening the data-role selector. Switching
 * users with "user N" changes the outcome of the administrator check.
 */
package kd.epm.epbs.formplugin.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.formplugin.permission.admin.ModelAdminAssignHelper;
import kd.epm.epbs.formplugin.permission.data.authset.AuthSetF7Helper;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;
import kd.epm.epbs.formplugin.permission.fun.util.NewEbAppUtil;

/** The helpers the permission pages offer other apps. */
class PublicHelpersTest extends HostTry {
    @Test
    void helpersOfferedToOtherApps() {
        run("data roles-and-admins.json");
        // eb_plan is not counted as a new-eb page, while bgm_plan_nbg and eb_approvebill are.
        assertTrue(NewEbAppUtil.isNewEbPage("bgm_plan_nbg") && NewEbAppUtil.isNewEbPage("eb_approvebill") && !NewEbAppUtil.isNewEbPage("eb_plan"));
        // a model of the budget control app (bg) besides those of eb: the new budget
        assertTrue(NewEbAppUtil.isNewEb());

        ListShowParameter roles = new ListShowParameter();
        roles.setBillFormId("epbs_dataperm_role");
        // The default user passes the check and user 4 fails it; user 4 is the same user the model
        // administrator list refuses as administering nothing.
        assertTrue(ModelAdminAssignHelper.validateEpdmAdmin(new PreOpenFormEventArgs(roles)));
        run("user 4");
        assertFalse(ModelAdminAssignHelper.validateEpdmAdmin(new PreOpenFormEventArgs(roles)));

        // ADMIN yields only emr, while passing BIZ and REF_MODEL together yields eb and epdm.
        assertEquals(Set.of("emr"), AuthSetF7Helper.getAppNumsFromAuthSet(AuthTypeEnum.ADMIN));
        assertEquals(Set.of("eb", "epdm"), AuthSetF7Helper.getAppNumsFromAuthSet(AuthTypeEnum.BIZ, AuthTypeEnum.REF_MODEL));

        run("user 1", "enter epbs_modeladminlist billFormId=epbs_model appId=epbs");
        // The current list's first plug-in opens the selector for id 101. The true flag leads to
        // the multi-select asserted below.
        DataRoleF7Helper.openSelectDataRoleF7Page((AbstractFormPlugin) runner.current().plugins().get(0), new Object[]{101L}, true);
        // the selector's own plug-ins run the licence check: it is asked for, and refused
        ListShowParameter f7 = (ListShowParameter) Session.lastRefused();
        assertEquals("epbs_dataperm_rolef7", f7.getFormId());
        // The selector's first list filter refers to the type field.
        assertTrue(f7.isMultiSelect() && f7.getListFilterParameter().getQFilters().get(0).toString().contains("type"));
    }
}
