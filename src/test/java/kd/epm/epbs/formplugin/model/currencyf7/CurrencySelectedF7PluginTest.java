/*
 * Drives the multi-select currency F7 from its calling page, picks the first two rows, removes 331
 * from the right-hand card and checks that only 332 reaches the caller's closed callback.
 */
package kd.epm.epbs.formplugin.model.currencyf7;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class CurrencySelectedF7PluginTest extends HostTry {
    @Test
    void removedPickIsNotReturned() {
        run("data dimensions.json", "open test_currencyf7caller appId=epbs parentFormId=epbs_apphome", "click btn_multi", "enter",
                "row billlistap 0", "row billlistap 1");
        assertTrue(run("remove rightselect 331").contains("card rightselect: [332=美元(USD)]"));
        assertTrue(run("click btnok").contains("[test_currencyf7caller] message: currency [332]"));
    }
}
