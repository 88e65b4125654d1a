/*
 * Opens the dimension manager over dimensions.json and member-properties.json, clicks view group
 * 201 in its tree and enters the member list that click leads to. It checks the rows, their
 * property values, the member name, a search, and which shared members are listed.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.epm.epbs.HostTry;

class ViewGpMemberListPluginTest extends HostTry {
    @BeforeEach
    void manager() {
        run("data dimensions.json", "data member-properties.json", "enter epbs_dimension_manager appId=epbs");
    }

    @Test
    void groupListShowsItsMembersWithTheirPropertiesAndSearches() {
        // The click alone reports the list's open as refused; the bare enter that follows is what
        // shows the list.
        assertTrue(run("tree viewtree click 201").contains("open refused"));
        String opened = run("enter");
        assertTrue(opened.contains("list billlistap [number, name, longnumber, level, storagetype, enable]: 4 rows")
                && opened.contains("{id=302, number=E01, name=华东, longnumber=All!E01, level=2, storagetype=1, enable=true} [prop_color: 红] [prop_region: 华东(E01)]"), opened);
        assertEquals("组织维度成员", runner.current().getModel().getValue("membername"));
        String found = run("search searchmember 华");
        // Searching 华 keeps two of the four rows, 302 and 303.
        assertTrue(found.contains(": 2 rows\n  {id=302") && found.contains("{id=303, number=E02"), found);
    }

    @Test
    void sharedMembersShowOnlyWhenTheyShareAnotherGroupsMember() {
        Store.get().insert("epbs_struct_view", Map.of("id", 207, "model", 10, "dimension", 101, "number", "ENT_O", "name", "其他组", "isgroup", true));
        Store.get().insert("epbs_entitymembertree", Map.of("id", 307, "model", 10, "dimension", 101, "number", "X1", "name", "外部", "viewgp", 207,
                "member", 403));
        // Member 305 shares 303, which is already in group 201, while 306 below shares 307 of the
        // other group 207; only 306 adds a row, so the list grows from four rows to five.
        Store.get().insert("epbs_entitymembertree", Map.of("id", 305, "model", 10, "dimension", 101, "number", "E02", "name", "华南共享",
                "viewgp", 201, "reftype", "1", "refmember", 303));
        Store.get().insert("epbs_entitymembertree", Map.of("id", 306, "model", 10, "dimension", 101, "number", "X1", "name", "外部共享",
                "viewgp", 201, "reftype", "1", "refmember", 307));
        run("tree viewtree click 201");
        String opened = run("enter");
        assertTrue(opened.contains(": 5 rows") && opened.contains("{id=306") && !opened.contains("{id=305"), opened);
    }
}
