/*
 * Tests the dynamic base-data F7 opened with a DATABASE-type parameter. For a database object it
 * lists the values that the object's rule allows and supports search. For a custom field it lists
 * that field's stored values. btn_sure returns the chosen row keyed by its id.
 */
package kd.epm.epbs.formplugin.bd.manage.f7dy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class BaseDataF7DyPluginTest extends HostTry {
    /**
     * param must start with a comma, since it is appended after the type member.
     */
    private static String open(String param) {
        return "enter epbs_basedataf7dy billFormId=epbs_basedatacatalog appId=epbs Basedata_F7_Param={\"type\":\"DATABASE\"" + param
                + "} Basedata_F7_Param_ClassName=kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter";
    }

    @BeforeEach
    void data() {
        run("data base-data.json");
    }

    @Test
    void valuesOfADatabaseObjectFollowItsRuleAndSearch() {
        String opened = run(open(",\"objectId\":500,\"multiSelect\":false"));
        // Object 500's rule keeps the row numbered Old out of the list.
        assertTrue(opened.contains("list billlistap [number, name]: 2 rows\n  {id=20, number=Entity") && !opened.contains("Old"), opened);
        // Searching for name text narrows the list to Account.
        assertTrue(run("search searchlist 科").contains("1 rows\n  {id=21, number=Account"));
        run("row billlistap 0");
        assertEquals("[epbs_basedataf7dy] return data: {21={\"id\":21,\"number\":\"Account\"}}\n[epbs_basedataf7dy] closed", run("click btn_sure"));
    }

    @Test
    void customFieldOffersTheObjectsOwnValues() {
        // The custom field title lists column field2 of object 510's stored values.
        assertTrue(run(open(",\"objectId\":510,\"fieldF7DyInfo\":{\"fieldNumber\":\"title\",\"isCustom\":true}"))
                .contains("list billlistap [field2]: 2 rows"));
        // The chosen value is returned under the number key.
        assertTrue(run("row billlistap 1", "click btn_sure").contains("\"number\":\"第二\""));
    }
}
