package kd.epm.epbs.formplugin.erp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Notice 871 from the group (tenant T00), which stored neither its model's nor its business model's name.
 */
class ErpMcNoticeFormPluginTest extends ErpTry {
    @Test
    void theSendersNamesComeFromTheSenderAndTheTargetsFromHere() {
        run("open epbs_mc_scheme_notice pkId=871 parentFormId=epbs_apphome appId=epbs");
        IDataModel m = runner.current().getModel();
        assertEquals("T00 集团体系 年度分发 经营域 子公司经营域", m.getValue("tenantcode") + " " + m.getValue("srcmodelname") + " " + m.getValue("schemename")
                + " " + m.getValue("srcbizmodelname") + " " + m.getValue("tarbizmodelname"));
    }
}
