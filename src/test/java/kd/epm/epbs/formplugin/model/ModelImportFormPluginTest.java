/*
 * Checks the import progress bar against the form's total and sync fields: each poll sends the
 * browser the whole-number percent of sync over total, and once sync reaches total the bar stops.
 * poll makes the bar poll and drains what the client got.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Client;
import kd.bos.form.control.ProgressBar;
import kd.epm.epbs.HostTry;

class ModelImportFormPluginTest extends HostTry {
    /** What the browser polled from the bar. */
    private static String poll(ProgressBar bar) {
        bar.poll();
        return String.join("\n", Client.drain());
    }

    @Test
    void theBarShowsTheSyncedShareRoundedDownAndStopsAtTheEnd() {
        // 37 of 120 is 30.8 percent, which is cut down to 30%.
        run("open epbs_modelimport appId=epbs parentFormId=epbs_model", "enter", "set total 120", "set sync 37");
        ProgressBar bar = runner.current().getControl("progressbarap");
        bar.start();
        assertEquals("[epbs_modelimport] progress progressbarap: 30% 30%", poll(bar));
        run("set sync 120");
        // At 120 of 120 the bar shows 100% with its completion text and stops, so a later poll
        // sends nothing.
        assertEquals("[epbs_modelimport] progress progressbarap: 100% 同步完成\n[epbs_modelimport] progress progressbarap stopped", poll(bar));
        assertEquals("", poll(bar));
    }
}
