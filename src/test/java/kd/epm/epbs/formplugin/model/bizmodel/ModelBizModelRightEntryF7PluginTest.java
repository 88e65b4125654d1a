/*
 * Tests the business-model selector, opened by the Caller test page. Caller builds the show
 * parameter from its own "param" text and opens epbs_bizmodelf7 modally with a close callback.
 * pick opens the caller and clicks its button; "child" commands then act on the selector's tree,
 * grid and selection card. On OK the selector returns each pick with its parent chain: model, then
 * domain, then system model.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.HostTry;

/**
 * The business-model selector (left tree and right rows) on models 10 and 11 of business-models.json, opened by a caller.
 */
class ModelBizModelRightEntryF7PluginTest extends HostTry {
    /** Opens the selector, as callers do, with the parameter (its JSON text is the caller's "param") as a JSON object. */
    public static class Caller extends AbstractFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            // Registers the button so that click is called for it.
            addClickListeners("btn_pick");
        }

        @Override
        public void click(EventObject evt) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("epbs_bizmodelf7");
            p.getOpenStyle().setShowType(ShowType.Modal);
            // The caller's "param" text is parsed with fastjson, so the selector receives a JSON
            // object rather than a string.
            p.setCustomParam("f7Parameter", JSON.parseObject((String) getView().getFormShowParameter().getCustomParam("param")));
            // The "bizmodel_select" callback returns the selector's result to this caller page
            // when it closes.
            p.setCloseCallBack(new CloseCallBack(this, "bizmodel_select"));
            getView().showForm(p);
        }
    }

    @BeforeEach
    void data() {
        run("data dimensions.json", "data business-models.json");
    }

    private String pick(String param) {
        // The parameter text is appended as-is, so it must contain no spaces, which would split
        // the command.
        return run("open test_bizmodelf7caller appId=epbs parentFormId=epbs_apphome param=" + param, "click btn_pick");
    }

    @Test
    void theModelsPickedComeBackWithTheirDomainAndModel() {
        // selectedIds 903 preselects the union model, so the card starts with it.
        String opened = pick("{\"multiSelect\":true,\"selectedIds\":[903]}");
        assertTrue(opened.contains("\n    10 集团体系\n      801 默认业务模型\n        901 管理多维模型") && opened.contains("951 预算模型"), opened);
        assertTrue(opened.contains("grid entryentity: 4 rows") && opened.contains("card rightselect: [903=合并组合模型]"), opened);
        // Clicking domain 801 and selecting rows 0 and 2 adds BM1 after the preselected 903.
        assertTrue(run("child tree treeviewap click 801", "child select entryentity 0,2").contains("card rightselect: [903=合并组合模型, 901=管理多维模型]"));
        String back = run("child click btnok");
        // BM1 comes back with domain 801 as parent, and the domain with model 10 (dataType "1") as
        // its parent.
        assertTrue(back.contains("\"entryId\":\"epbs_bizmodel\",\"modelId\":10,\"name\":\"管理多维模型\",\"number\":\"BM1\",\"parent\":{\"dataId\":801")
                && back.contains("\"entryId\":\"epbs_businessdomain\",\"modelId\":10,\"name\":\"默认业务模型\",\"number\":\"Default_Business_Domain\","
                + "\"parent\":{\"dataId\":10,\"dataType\":\"1\",\"domainId\":0,\"entryId\":\"epbs_model\""), back);
    }

    @Test
    void modelsAndDomainsArePickedWhenAllowedAndFiltersNarrowTheLevels() {
        // A serialized QFilter on number M01 keeps only model 10 in the tree, so model 11 is
        // absent.
        String model = new QFilter("number", "=", "M01").toSerializedString();
        String opened = pick("{\"canSelectModel\":true,\"canSelectDomain\":true,\"modelQFilter\":\"" + model + "\"}");
        assertTrue(opened.contains("hide [rightselectap]") && !opened.contains("11 预算体系"), opened);
        String rows = run("child tree treeviewap click 10");
        // With models and domains selectable, clicking model 10 lists seven rows: the model itself
        // first, then domains and models down to 803.
        assertTrue(rows.contains("grid entryentity: 7 rows\n  {id=10, seq=1, number=M01") && rows.contains("{id=803, seq=7"), rows);
        // Each select here shows only the row just picked, first domain 802 and then model 10.
        assertEquals("[epbs_bizmodelf7] card rightselect: [802=经营分析]", run("child select entryentity 5"));
        assertEquals("[epbs_bizmodelf7] card rightselect: [10=集团体系]", run("child select entryentity 0"));
    }
}
