package kd.epm.epbs.business.model.action;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Cuts members of a view: keeps them in the page cache (with the view) until they are pasted under
 * another member.
 */
public class MemberCutAction extends AbstractMemberAction {
    /** Page cache key of the cut members: "viewId:id,id,...". */
    static final String CACHE_KEY = "member_cut";

    public MemberCutAction(IFormView view, long modelId, Long dimensionId, Long viewId, Long[] memberIds) {
        super(view, modelId, dimensionId, viewId, memberIds);
    }

    @Override
    public void doAction() {
        List<MemberBean> members = getMembers(memberIds);
        if (members.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择要剪切的成员。", "MemberCutAction_0", "epm-epbs-business"));
        }
        for (MemberBean member : members) {
            DimMemManagerPermHelper.check(modelId, dimensionId, member.getId());
        }
        view.getPageCache().put(CACHE_KEY, viewId + ":" + members.stream().map(m -> String.valueOf(m.getId())).collect(Collectors.joining(",")));
        view.showSuccessNotification(String.format(ResManager.loadKDString("已剪切%s个成员，请选择目标成员后粘贴。", "MemberCutAction_1",
                "epm-epbs-business"), members.size()));
    }
}
