/*
 * Drives the model report form through the command runner inherited from HostTry and checks the
 * transcript each run returns, together with values in the current view's model. Every test first
 * loads the dimension and OLAP log data in data(), then opens the report with OPEN, which embeds
 * the dimension panel as a child form. Later commands then act on that report and its panel, and
 * panel() finds the panel's view.
 */
package kd.epm.epbs.formplugin.common.reportform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.HostTry;

/**
 * The model report (a report of the InhModel plug-in on a test form) with its dimension panel (the smallest
 * panel, on the EMR app's panel form): the default filter scheme, the business model, members picked in the
 * panel reaching the query.
 */
class ModelReportFormPluginTest extends HostTry {
    /**
     * Opens the report under the app home with appId epbs, so every test starts from the same
     * parent and app.
     */
    private static final String OPEN = "open test_inhmodelreport parentFormId=epbs_apphome appId=epbs";

    /** The open dimension panel. */
    static FormView panel() {
        // Takes the first panel view that is not closed, because a model change closes the old
        // panel and opens a new one. get() throws when no panel is open.
        return Session.views().stream().filter(v -> "emr_dimcontrol_form".equals(v.getEntityId()) && !v.isClosed()).findFirst().get();
    }

    @BeforeEach
    void data() {
        run("data dimensions.json", "data olap-logs.json");
    }

    @Test
    void defaultSchemeSetsItsModelOnlyWhenTheUserMayUseIt() {
        String opened = run(OPEN);
        assertTrue(opened.contains("filter scheme 集团 set the filter") && opened.contains("opened emr_dimcontrol_form as InContainer")
                && opened.contains("control flexpanelap: [{key=dim_ent, name=组织}, {key=dim_acc, name=科目}, {key=dim_per, name=期间}, {key=dim_cur, name=币种}]"), opened);
        // As user 2, opening again shows the no-permission tip for the default scheme's model, and
        // the model field stays null.
        run("user 2");
        assertTrue(run(OPEN).contains("tip: 无体系“无权体系”的权限。"));
        assertNull(runner.current().getModel().getValue("model"));
    }

    @Test
    void businessModelsOfTheModelAreOfferedAndAModelChangeClearsThePickAndTheMembers() {
        run(OPEN);
        String list = run("f7 bizmodel");
        assertTrue(list.contains("list billlistap [number, name, type, enable]: 1 rows\n  {id=501, number=BM01, name=经营模型, type=1, enable=1}"), list);
        // Closing the picker and then setting a business model and a member pick gives the model
        // change below something to clear.
        run("close", "set bizmodel 501", "set dimsvalue {\"ENT\":[\"E02\"]}");
        String changed = run("set model 13");
        assertTrue(changed.contains("[emr_dimcontrol_form] closed") && changed.contains("opened emr_dimcontrol_form"), changed);
        assertNull(runner.current().getModel().getValue("bizmodel"));
        assertEquals("", runner.current().getModel().getValue("dimsvalue"));
    }

    @Test
    void membersPickedInThePanelReachTheQuery() {
        run(OPEN);
        assertTrue(run("child click dim_ent").contains("opened list epbs_memberlistf7 as Modal"));
        // Rows 1 and 3 of the member list are picked. The panel shows them comma-joined through
        // formatControlValue, while the query gets full member objects with number, viewid and id.
        run("child row billlistap 1", "child row billlistap 3", "child click btnok");
        assertEquals("华东,华南", panel().getModel().getValue("dim_ent"));
        assertTrue(run("query").contains("model=M01, dimsvalue={\"ENT\":[{\"number\":\"E01\",\"viewid\":202,\"id\":302},{\"number\":\"E02\",\"viewid\":202,\"id\":303}]}"));
    }
}
