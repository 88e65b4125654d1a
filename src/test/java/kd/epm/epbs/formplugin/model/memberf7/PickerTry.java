package kd.epm.epbs.formplugin.model.memberf7;

import org.junit.jupiter.api.BeforeEach;

import host.Session;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;

/** The member pickers on model 10 of dimensions.json, with the year dimension 105 (FY2024, FY2025) and period M02 of member-pickers.json. */
abstract class PickerTry extends HostTry {
    @BeforeEach
    void data() {
        run("data dimensions.json", "data member-properties.json", "data member-pickers.json");
    }

    /** The custom parameters that open a picker of members with this JSON. */
    static String member(String json) {
        return "Member_F7_Param_ClassName=" + MemberF7Parameter.class.getName() + " Member_F7_Param=" + json;
    }

    /** The custom parameters that open a picker of periods with this JSON. */
    static String period(String json) {
        return "Member_F7_Param_ClassName=" + PeriodMemberF7Parameter.class.getName() + " Member_F7_Param=" + json;
    }

    /** The newest open page. */
    static FormView newest() {
        return Session.views().get(Session.views().size() - 1);
    }
}
