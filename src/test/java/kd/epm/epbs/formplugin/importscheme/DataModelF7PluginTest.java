/*
 * Opens the data-model F7 with a JSON parameter naming the domain and any preselected ids. Domain
 * 5 lists the tables of its cubes with 201 already picked; a search narrows the list, clicking a
 * row replaces the pick, and confirming returns the picks keyed by id before closing. Domain 0
 * lists nothing, and confirming with no pick is refused.
 */
package kd.epm.epbs.formplugin.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class DataModelF7PluginTest extends HostTry {
    /**
     * Each test appends its parameter JSON after Datamodel_F7_Param=.
     */
    private static final String ENTER = "enter epbs_datamodelf7 billFormId=epdm_dm appId=epbs "
            + "Datamodel_F7_Param_ClassName=kd.epm.epbs.business.importscheme.f7.DataModelF7Parameter Datamodel_F7_Param=";

    @BeforeEach
    void data() {
        run("data group-trees.json");
    }

    @Test
    void listsTheTablesOfTheDomainsCubesSearchesAndReturnsThePicks() {
        String list = run(ENTER + "{\"datamodelId\":5,\"selectIds\":[201]}");
        assertTrue(list.contains("2 rows") && list.contains("CUBE1_SALES") && list.contains("CUBE1_COST"), list);
        assertTrue(list.contains("card rightselect: [201=成本表(CUBE1_COST)]"), list);
        assertTrue(run("search searchlist SALES").contains("1 rows"));
        assertTrue(run("row billlistap 0").contains("card rightselect: [200=销售表(CUBE1_SALES)]"));
        String back = run("click btn_sure");
        assertTrue(back.contains("return data: {200={\"id\":200,\"name\":\"销售表\",\"number\":\"CUBE1_SALES\"}}") && back.contains("closed"), back);
    }

    @Test
    void domainWithoutCubesListsNothingAndAPickIsRequired() {
        assertTrue(run(ENTER + "{\"datamodelId\":0}").contains("0 rows"));
        assertEquals("[epbs_datamodelf7] tip: 请选择数据。", run("click btn_sure"));
    }
}
