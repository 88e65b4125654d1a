/*
 * Runs the tree-list currency F7 from a test caller page over model 10's currency members, with
 * three extra members stored before each test. Caller builds the F7 context from filters and a
 * multi-select flag, then opens the F7 under the action id "currency". It shows whatever comes
 * back, so the tests read the picked ids from its message.
 */
package kd.epm.epbs.formplugin.model.currencyf7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

class CurrencyTreeListF7PluginTest extends HostTry {
    /** A page picking currencies of model 10 through the currency F7, leaving out the DC member. */
    public static class Caller extends AbstractBaseFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            addClickListeners("btn_pick", "btn_multi");
        }

        /**
         * One handler serves both buttons: only the key of the clicked control decides between
         * single and multi select.
         */
        @Override
        public void click(EventObject evt) {
            TreeListF7Context ctx = new TreeListF7Context("epbs_currencymembertree", "epbs_currencymembertree");
            // The tree is limited to dimension 104, while the bill filter keeps the member
            // numbered DC out of the list rows.
            ctx.setqFilters(new QFilter("dimension", "=", 104L).toArray());
            ctx.setQBillFilters(new QFilter("number", "!=", "DC"));
            ctx.setQueryAllChilds(true);
            ctx.setMultiSelect("btn_multi".equals(((Control) evt.getSource()).getKey()));
            TreeListSelectedF7Helper.openF7("epbs_currencyf7", ctx, this, "currency");
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            // Shows the action id and return data, such as "currency [331, 336]", which is the
            // text the asserts match.
            getView().showMessage(e.getActionId() + " " + e.getReturnData());
        }
    }

    @BeforeEach
    void data() {
        // FX is a non-leaf node whose only child is EUR, and DC is a leaf that the caller's bill
        // filter must hide.
        run("data dimensions.json");
        Store.get().insert("epbs_currencymembertree", Map.of("id", 335, "model", 10, "dimension", 104, "number", "FX", "name", "外币",
                "longnumber", "FX", "level", 1, "dseq", 3, "isleaf", false));
        Store.get().insert("epbs_currencymembertree", Map.of("id", 336, "model", 10, "dimension", 104, "number", "EUR", "name", "欧元",
                "longnumber", "FX!EUR", "level", 2, "dseq", 1, "isleaf", true, "parent", 335));
        Store.get().insert("epbs_currencymembertree", Map.of("id", 337, "model", 10, "dimension", 104, "number", "DC", "name", "默认币",
                "longnumber", "DC", "level", 1, "dseq", 4, "isleaf", true));
        run("open test_currencyf7caller appId=epbs parentFormId=epbs_apphome");
    }

    @Test
    void onlyLeafCurrenciesBesideTheContextsFilterArePickedAcrossNodes() {
        assertTrue(run("click btn_multi").contains("open refused"));
        String opened = run("enter");
        // FX is a parent and DC is filtered out, so the list holds three rows: CNY, USD and EUR.
        assertTrue(opened.contains("335 外币\n      336 欧元") && opened.endsWith("3 rows\n  {id=331, number=CNY, name=人民币, longnumber=CNY, level=1, storagetype=1, enable=true}\n"
                + "  {id=332, number=USD, name=美元, longnumber=USD, level=1, storagetype=1, enable=true}\n  {id=336, number=EUR, name=欧元, longnumber=FX!EUR, level=2, storagetype=1, enable=true}"), opened);
        // Row 0 of the full list is CNY. After node 335 is clicked the list shows only EUR, so the
        // next row 0 adds 336 while 331 stays on the card.
        run("row billlistap 0", "tree treeviewap click 335");
        assertTrue(run("row billlistap 0").contains("card rightselect: [331=人民币(CNY), 336=欧元(EUR)]"));
        assertEquals("[test_currencyf7caller] message: currency [331, 336]", run("click btnok").split("\n")[2]);
    }
}
