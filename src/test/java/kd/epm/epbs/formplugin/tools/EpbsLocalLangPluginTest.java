/*
 * Clicks each button of epbs_locallang after typing a value into its multilingual field and
 * compares the dialog or tips shown. The cases cover a read that fails with ClassCastException, a
 * read that returns the typed text, a locale-to-text JSON map, four reads that yield the same
 * localized text, and the current locale.
 */
package kd.epm.epbs.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class EpbsLocalLangPluginTest extends HostTry {
    @Test
    void buttonsShowHowMultilingualValuesComeBack() {
        run("open epbs_locallang appId=epbs parentFormId=epbs_apphome", "set mulilangtextfield 你好");
        // Reading the field as a plain String fails, and the message carries the exception class.
        assertTrue(run("click buttonap").startsWith("[epbs_locallang] confirm (OKCancel): not support String====> error:java.lang.ClassCastException"));
        assertEquals("[epbs_locallang] confirm (OKCancel): 你好", run("click buttonap1"));
        assertEquals("[epbs_locallang] confirm (OKCancel): buttonap111===>error", run("click buttonap111"));
        assertEquals("[epbs_locallang] confirm (OKCancel): {\"zh_CN\":\"组织\"}", run("click buttonap2"));
        // Four ways of reading one value each give the same text, one tip apiece.
        assertEquals("[epbs_locallang] tip: String====>组织\n[epbs_locallang] tip: getLocaleValue====>组织\n"
                + "[epbs_locallang] tip: DefaultItem====>组织\n[epbs_locallang] tip: Lang====>组织", run("click buttonap3"));
        assertEquals("[epbs_locallang] confirm (OKCancel): zh_CN", run("click buttonap1111"));
        assertEquals("[epbs_locallang] confirm (OKCancel): 组织", run("click buttonap4"));
    }
}
