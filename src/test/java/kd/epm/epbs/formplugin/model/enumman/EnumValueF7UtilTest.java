/*
 * Opens a member form in edit mode with dimension and enum data loaded. It then picks a colour
 * through the enum-value tree F7 and checks that the chosen value lands in the form's enum
 * property and that the F7 closes.
 */
package kd.epm.epbs.formplugin.model.enumman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.HostTry;

/** The enum-value tree F7 of an enum property (colour: enum COLOR, enums.json) on a member form (dimensions.json). */
class EnumValueF7UtilTest extends HostTry {
    @Test
    void enumPropertyOfAMemberIsPickedInTheTreeOfItsValues() {
        run("data dimensions.json", "data enums.json",
                "open test_entitymemberform parentFormId=epbs_dimension_manager status=EDIT pkId=302 modelId=10L viewId=202L");
        FormView member = runner.current();
        assertTrue(run("f7 prop_enum_colour").contains("[epbs_enum_f7] open refused"));
        String opened = run("enter");
        assertTrue(opened.contains("tree treeviewap:\n  0 COLOR 颜色\n    711 RED 红\n") && opened.contains("4 rows"), opened);
        // Clicking RED narrows the list from 4 rows to 3.
        assertTrue(run("tree treeviewap click 711").contains("3 rows"));
        assertTrue(run("row billlistap 1", "click btnok").contains("[epbs_enum_f7] return data: [713]"));
        assertEquals(713L, ((DynamicObject) member.getModel().getValue("prop_enum_colour")).getPkValue());
        // Only the member form is left open once the F7 returns.
        assertEquals(List.of(member), Session.views());
    }
}
