/*
 * Checks the hyperlink rule for opening pages: a form or list opened without a parent form is
 * refused, unless the model-0 parameter isCanAccessByHyperlink is "true".
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.epm.epbs.HostTry;

class CheckAccessTest extends HostTry {
    @Test
    void pageWithoutParentIsRefusedUnlessHyperlinkAccessIsSet() {
        assertEquals("[epbs_locallang] open refused: 不允许通过超链接直接打开页面。", run("open epbs_locallang appId=epbs"));
        // Giving the app home as parent is enough to open the same form.
        assertTrue(run("open epbs_locallang appId=epbs parentFormId=epbs_apphome").contains("opened epbs_locallang"));
        assertEquals("[epbs_datasource] open refused: 不允许通过超链接直接打开页面。", run("open bos_list billFormId=epbs_datasource appId=epbs"));

        // Writing the parameter straight into the store, with model 0, turns the rule off for both
        // the form and the list.
        Store.get().insert("epbs_paramsetting", Map.of("model", 0, "number", "isCanAccessByHyperlink", "value", "true"));
        assertTrue(run("open epbs_locallang appId=epbs").contains("opened epbs_locallang"));
        assertTrue(run("open bos_list billFormId=epbs_datasource appId=epbs").contains("opened list"));
    }
}
