/*
 * Opens the test filter-grid panel under the app home with a saved two-row condition, one row on
 * number and one on oldfield.number. It then adds a name row through the grid and reads the
 * plugin's formatted result. The serialized filter in that result is parsed back with QFilter to
 * check the combined condition.
 */
package kd.epm.epbs.formplugin.common.filtergrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.util.EpbsOperationResult;

/** The condition panel: a saved condition comes back without fields that are gone, and goes out as JSON and filter. */
class AbstractFilterGridPanelPluginTest extends HostTry {
    /**
     * The second row names oldfield, which the panel's entity lacks, so it is dropped on open with
     * a tip; the first row keeps an empty value.
     */
    private static final String SAVED = "{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"number\",\"logic\":\"0\",\"value\":[{\"value\":\"\"}]},"
            + "{\"compareType\":\"=\",\"fieldName\":\"oldfield.number\",\"logic\":\"0\",\"value\":[{\"value\":\"x\"}]}]}";

    @Test
    @SuppressWarnings("unchecked")
    void savedConditionComesBackWithoutGoneFieldsAndGoesOutAsJsonAndFilter() {
        String opened = run("open test_filtergridpanel parentFormId=epbs_apphome filtergridValue=" + SAVED);
        // The fields offered are number, name, model.number, model.name and remark, and one saved
        // row is left.
        assertTrue(opened.contains("filter filtergridap on test_filtergridpanel: [number, name, model.number, model.name, remark]")
                && opened.contains("tip: 字段“oldfield”已不存在，请重新配置，否则配置条件无法生效。") && opened.contains("filter filtergridap: 1 rows"), opened);
        run("filter filtergridap name like 集团");
        // The panel has one plugin, and its formatted result holds the condition as JSON under
        // filtergridValue and as a serialized QFilter under filtergridValue2.
        EpbsOperationResult result = ((AbstractFilterGridPanelPlugin) runner.current().plugins().get(0)).getFormatResultData();
        Map<String, Object> data = (Map<String, Object>) result.getData();
        assertTrue(result.isSuccess() && ((String) data.get("filtergridValue")).contains("\"fieldName\":\"name\""));
        // an "=" row without a value asks for an empty field
        assertEquals("(number is null AND (name like 集团))", QFilter.fromSerializedString((String) data.get("filtergridValue2")).toString());
    }
}
