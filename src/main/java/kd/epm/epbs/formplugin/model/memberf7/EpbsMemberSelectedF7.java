/*
 * Panel of already-selected members for model dimensions. Its only change to the inherited
 * behaviour is in returnData, which copies the chosen view's number onto the F7 parameter, when a
 * view is picked, before building the selection and returning it to the parent form.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.MemberSelectedF7;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * description: 已选维度成员控件
 */
public class EpbsMemberSelectedF7 extends MemberSelectedF7 implements IEpbsSelectedF7Cache {


    /**
     * return data.
     */
    @Override
    public void returnData(@NotNull IFormView view, Map<String, SelectedMember> selectData, @NotNull AbstractMemberF7Parameter f7Param, Map<String, Object> dataParams) {
        DynamicObject viewObj = (DynamicObject) (this.getView()).getModel().getValue("view");
        if (viewObj != null) {
            f7Param.setViewNumber(viewObj.getString("number"));
        }
        this.getView().returnDataToParent(getReturnData(f7Param, selectData, dataParams));
    }
}
