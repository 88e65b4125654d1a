/*
 * Gives the inherited filter plugin a fixed list of eight column ids.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.Arrays;
import java.util.List;

public class EpbsTextFilterFormPlugin extends EpbsFilterFormPlugin {
    @Override
    List<String> getFilterColumnIdList() {
        return Arrays.asList("67", "83", "37", "9", "59", "58", "60", "211");
    }
}
