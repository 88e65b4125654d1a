package kd.epm.epbs.formplugin.permission.fun;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * What the suite's pages over the platform's function-permission roles share: the names of the two ways of
 * assigning (by role, then users; by user, then roles) that the role pages show on their items.
 */
public interface CommonPermService {
    String ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    String ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";

    /** Gives the page being opened the names of the ways of assigning. */
    default void initFormShowParameter(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        parameter.setCustomParam(ITEMNAME_DIM2USER, ResManager.loadKDString("按角色分配", "CommonPermService_0", "epm-epbs-formplugin"));
        parameter.setCustomParam(ITEMNAME_USER2DIM, ResManager.loadKDString("按用户分配", "CommonPermService_1", "epm-epbs-formplugin"));
    }
}
