/*
 * Period member tree F7 that sends search, previous-match and next-match actions to the
 * IMemberTreeSearch versions, which take the form view.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.EventObject;

import kd.bos.form.control.Search;
import kd.epm.epbs.formplugin.model.memberf7.face.IMemberTreeSearch;
import kd.epm.epbs.formplugin.model.memberf7.face.IPeriodSelectedF7Cache;

/**
 * 功能：EPBS维度成员F7,基础资料树界面
 */
public class EpbsPeriodMemberTreeF7 extends EpbsMemberTreeF7 implements IMemberTreeSearch, IPeriodSelectedF7Cache {


    @Override
    protected void searchTree(Search search, String searchText) {
        searchTree(this.getView(), searchText);
    }

    @Override
    protected void click_TreeSearchUp(EventObject evt) {
        click_TreeSearchUp(this.getView());
    }

    @Override
    protected void click_TreeSearchDown(EventObject evt) {
        click_TreeSearchDown(this.getView());
    }

}
