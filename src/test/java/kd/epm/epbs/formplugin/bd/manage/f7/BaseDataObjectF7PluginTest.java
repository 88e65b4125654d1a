/*
 * Tests the base-data object F7 opened with a CATALOG-type parameter object whose class is named
 * in a second parameter. A catalog tree on the left filters the object list, preselected ids show
 * in the rightselect card, and btn_sure returns the chosen rows. The second test covers the
 * required choice and moving through tree search results.
 */
package kd.epm.epbs.formplugin.bd.manage.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class BaseDataObjectF7PluginTest extends HostTry {
    /**
     * param must start with a comma, since it is spliced into the JSON after the type member.
     */
    private static String open(String param) {
        return "enter epbs_basedataobjectf7 billFormId=epbs_basedataobject appId=epbs Basedata_F7_Param={\"type\":\"CATALOG\"" + param
                + "} Basedata_F7_Param_ClassName=kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter";
    }

    @BeforeEach
    void data() {
        run("data base-data.json");
    }

    @Test
    void catalogTreeFiltersObjectsAndTheChoiceIsReturned() {
        String opened = run(open(",\"selectIds\":[500]"));
        // Catalog 3 sits under catalog 2, which sits under 1.
        assertTrue(opened.contains("1 全部\n    2 目录一\n      3 目录二") && opened.contains("card rightselect: [500=维度类型资料(BDA)]"), opened);
        assertTrue(run("tree lefttree click 3").contains("1 rows\n  {id=510, number=BDC"));
        assertTrue(run("tree lefttree click 2").contains("list billlistap [number, name, type]: 2 rows"));
        // Showing disabled objects raises catalog 2 from 2 rows to 3.
        assertTrue(run("set cbshowdisable true").contains("3 rows"));
        run("row billlistap 1");
        // The returned map is keyed by id, with id, name and number as JSON.
        assertEquals("[epbs_basedataobjectf7] return data: {510={\"id\":510,\"name\":\"自定义资料\",\"number\":\"BDC\"}}\n"
                + "[epbs_basedataobjectf7] closed", run("click btn_sure"));
    }

    @Test
    void requiredChoiceIsAskedForAndTreeSearchMovesForward() {
        // A search that matches nothing leaves no selection, so btn_sure with mustSelected gives a
        // tip.
        run(open(",\"mustSelected\":true"), "search searchlist BDX");
        assertEquals("[epbs_basedataobjectf7] tip: 请选择数据。", run("click btn_sure"));
        run("search searchlist", "search treesearch 目录");
        // searchnext moves past the first 目录 match to catalog 3, whose list shows BDC.
        assertTrue(run("click searchnext").contains("{id=510, number=BDC"));
    }
}
