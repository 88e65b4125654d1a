package kd.epm.epbs.business.model.memberf7;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;

/**
 * Opens the member selectors of a model's dimension with their parameter, carried as JSON with its class
 * name (custom params Member_F7_Param and Member_F7_Param_ClassName). A period parameter opens the period
 * variant of a selector (epbs_periodmember...), where the periods are picked in a year.
 */
public class MemberF7Utils {
    /** The member range selector: the member tree, the picked members with their scope, OK returns them. */
    public static final String RANGE_F7 = "epbs_membertreerangef7";
    /** The member list selector (a list of the member entity, with the member tree beside it). */
    public static final String LIST_F7 = "epbs_memberlistf7";

    /**
     * Makes the selector a base-data field is about to open the member list selector of the parameter's
     * dimension; the member picked in it is set into the field as the field's own selector would.
     */
    public static void openF7(BeforeF7SelectEvent event, MemberF7Parameter f7Parameter) {
        FormShowParameter showParameter = event.getFormShowParameter();
        showParameter.setFormId(formId(LIST_F7, f7Parameter));
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            listShowParameter.setBillFormId(f7Parameter.getEntityNumber());
            listShowParameter.setMultiSelect(f7Parameter.isMultiSelect());
        }
        putParameter(showParameter, f7Parameter);
    }

    /** Opens the member range selector modally; the choice comes back to the callback. */
    public static void openF7(IFormView view, MemberF7Parameter f7Parameter, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId(RANGE_F7, f7Parameter));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        putParameter(showParameter, f7Parameter);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /** The selector form for the parameter: its period variant for a period parameter. */
    public static String formId(String formId, MemberF7Parameter f7Parameter) {
        return f7Parameter instanceof PeriodMemberF7Parameter ? formId.replace("epbs_member", "epbs_periodmember") : formId;
    }

    private static void putParameter(FormShowParameter showParameter, MemberF7Parameter f7Parameter) {
        showParameter.setCustomParam("Member_F7_Param", JSON.toJSONString(f7Parameter));
        showParameter.setCustomParam("Member_F7_Param_ClassName", f7Parameter.getClass().getName());
    }
}
