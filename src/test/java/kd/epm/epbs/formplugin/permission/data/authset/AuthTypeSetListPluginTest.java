/*
 * Tests the business-set list of epbs_auth_bizset opened with dimensions and auth sets loaded.
 * Opening the admin set for a picked row passes authtype, fromSource and the row's app to
 * epbs_authset. Closing that page with a success result shows a saved tip and reloads the list.
 * Export writes SQL files offered as downloads: Yes exports the row app's default sets with their
 * entries plus its business sets, and No exports only the ticked record.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.form.FormShowParameter;
import kd.epm.epbs.HostTry;

class AuthTypeSetListPluginTest extends HostTry {
    private String list;

    @BeforeEach
    void openList() {
        list = run("data dimensions.json", "data auth-sets.json", "open bos_list billFormId=epbs_auth_bizset appId=epbs parentFormId=epbs_home");
    }

    private static List<String> downloaded(String out) throws IOException {
        List<String> files = new java.util.ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.contains("download: ")) {
                // Reads each file whose URI follows the download marker, in output order; the
                // offset 10 is the length of "download: " including its space.
                files.add(Files.readString(Path.of(URI.create(line.substring(line.indexOf("download: ") + 10)))));
            }
        }
        return files;
    }

    @Test
    void theDefaultSetsOfTheRowsAppOpenAndTheirSaveIsTold() {
        assertTrue(list.contains("{id=31, number=Plan, name=计划方案, appnum=epml, biztype=1, type=,2,} [appnum: 指标库]"), list);
        // Without a selected row, the bizset button only shows a tip.
        assertEquals("[epbs_auth_bizset] tip: 请选择记录。", run("item toolbarap btn_bizset"));
        run("select billlistap 6", "item toolbarap btn_adminset");
        // Finds the opened epbs_authset view among the session's views to read the parameters it
        // was shown with.
        FormShowParameter p = Session.views().stream().filter(v -> "epbs_authset".equals(v.getFormShowParameter().getFormId()))
                .findFirst().get().getFormShowParameter();
        // Row 6 belongs to app emr, which arrives as the appnum custom parameter along with
        // authtype 3 and fromSource 1.
        assertEquals("3 1 emr 管理权设置", p.getCustomParam("authtype") + " " + p.getCustomParam("fromSource") + " "
                + p.getCustomParam("appnum") + " " + p.getCaption());
        String closed = run("close", "close {\"success\":true}");
        // Closing with the success JSON makes the list show the saved tip and reload.
        assertTrue(closed.contains("[epbs_auth_bizset] success: 保存成功。\n[epbs_auth_bizset] list billlistap"), closed);
    }

    @Test
    void exportWritesTheAppsDefaultSetsWithTheirRowsAndItsBusinessSetsOrTheTickedRecordOnly() throws IOException {
        run("select billlistap 6", "item toolbarap btn_exportksql");
        // Yes writes two files: the default sets first, then the business sets.
        String out = run("confirm yes");
        List<String> files = downloaded(out);
        assertEquals(2, files.size(), out);
        // The first file deletes and rewrites set 501 and leaves 511 out.
        assertTrue(files.get(0).contains("DELETE FROM t_epbs_auth_set WHERE fid = 501;") && !files.get(0).contains("511"), files.get(0));
        // The second file holds business sets 11 and 13 but not 21.
        assertTrue(files.get(1).contains("fid = 11;") && files.get(1).contains("fid = 13;") && !files.get(1).contains("fid = 21;"), files.get(1));
        run("item toolbarap btn_exportksql");
        // No exports only the ticked record, 12, as a single DELETE line.
        files = downloaded(run("confirm no"));
        assertEquals(1, files.size());
        assertEquals(List.of("DELETE FROM t_epbs_auth_bizset WHERE fid = 12;"), Arrays.stream(files.get(0).split("\n"))
                .filter(l -> l.startsWith("DELETE")).collect(Collectors.toList()));
    }
}
