package kd.epm.epbs.business.model.memberf7;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;

/**
 * Opens the member selectors of a model's dimension with their parameter, carried as JSON with its class
 * name (custom params Member_F7_Param and Member_F7_Param_ClassName).
 */
public class MemberF7Utils {
    /** The member tree selector. */
    public static final String TREE_F7 = "epbs_membertreef7";
    /** The member list selector (a list of the member entity, with the member tree beside it). */
    public static final String LIST_F7 = "epbs_memberlistf7";

    /**
     * Makes the selector a base-data field is about to open the member list selector of the parameter's
     * dimension; the member picked in it is set into the field as the field's own selector would.
     */
    public static void openF7(BeforeF7SelectEvent event, MemberF7Parameter f7Parameter) {
        FormShowParameter showParameter = event.getFormShowParameter();
        showParameter.setFormId(LIST_F7);
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            listShowParameter.setBillFormId(f7Parameter.getEntityNumber());
            listShowParameter.setMultiSelect(f7Parameter.isMultiSelect());
        }
        putParameter(showParameter, f7Parameter);
    }

    /** Opens the member tree selector modally; the choice comes back to the callback. */
    public static void openF7(IFormView view, MemberF7Parameter f7Parameter, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TREE_F7);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        putParameter(showParameter, f7Parameter);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    private static void putParameter(FormShowParameter showParameter, MemberF7Parameter f7Parameter) {
        showParameter.setCustomParam("Member_F7_Param", JSON.toJSONString(f7Parameter));
        showParameter.setCustomParam("Member_F7_Param_ClassName", f7Parameter.getClass().getName());
    }
}
