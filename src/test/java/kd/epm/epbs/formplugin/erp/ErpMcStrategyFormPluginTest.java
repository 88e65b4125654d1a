/*
 * Opens the strategy definition form, picks model 10 and checks its grid. It then flips one
 * strategy's modify flag and reads the stored row, showing that the change is saved at once with
 * the current user as modifier. Choosing model 11 reloads the grid with that model's single
 * strategy.
 */
package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The strategies of model 10 (dim: adding locked) and of model 11.
 */
class ErpMcStrategyFormPluginTest extends ErpTry {
    @Test
    void aModelsStrategiesAreShownAndEachChoiceSavedAtOnce() {
        run("open epbs_mc_strategydef parentFormId=epbs_apphome appId=epbs", "enter");
        String shown = run("set model 10");
        assertTrue(shown.contains("disable [isaddsub#0]") && shown.contains("grid entryentity: 2 rows\n"
                + "  {id=0, seq=1, number=dim, name=维度, ismodify=true, isaddsub=false, modifier=null, modifytime=null}"), shown);
        assertTrue(run("set ismodify#0 false").contains("number=dim, name=维度, ismodify=false, isaddsub=false, modifier=1/admin"));
        // Stored strategy 851 is the row behind grid row 0, the dim strategy.
        DynamicObject saved = rows("epbs_mc_strategy", "ismodify,modifier", new QFilter("id", "=", 851L)).get(0);
        assertEquals("false 1", saved.getBoolean("ismodify") + " " + saved.getLong("modifier"));
        assertTrue(run("set model 11").contains("grid entryentity: 1 rows"));
    }
}
