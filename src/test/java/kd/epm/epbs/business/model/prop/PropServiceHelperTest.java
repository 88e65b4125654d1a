/*
 * Checks which property ids getPropsIdList gives for a view or a view group, and that
 * filterPropBeans keeps only the number-type properties visible to group 600.
 */
package kd.epm.epbs.business.model.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.bean.PropBean;

/** Common property C, private S of group 600 and private W of group 601 (model-structure.json). */
class PropServiceHelperTest extends HostTry {
    @Test
    void aViewShowsTheCommonPropertiesAndThePrivateOnesOfItsGroup() {
        run("data model-structure.json");
        // View 60 sees common 80 plus 81, the private property of its group. View 61 and group 601
        // both give 80 and 82, so a view id and its group id give the same list.
        assertEquals("[80, 81]", PropServiceHelper.getPropsIdList(10L, 60L).toString());
        assertEquals("[80, 82]", PropServiceHelper.getPropsIdList(10L, 61L).toString());
        assertEquals("[80, 82]", PropServiceHelper.getPropsIdList(10L, 601L).toString());
        // Only S is both number-typed and visible in group 600.
        assertEquals("S", PropServiceHelper.filterPropBeans(10L, 50L, PropTypeEnum.NUMBER, 600L).stream()
                .map(PropBean::getNumber).collect(Collectors.joining(",")));
    }
}
