/*
 * Drives the dimension manager epbs_dimension_manager over dimensions.json and
 * dimension-manager.json. The screen has the dimtree on the left, the viewtree of the chosen
 * dimension, and a member grid, treeentryentity, which becomes the paged memberlist for a large
 * view. The page-cache keys dimensionId and viewId carry the current choice from one event to the
 * next. Tests click tree nodes and toolbar items through runner commands, then check the echoed
 * output, the grid ids, the show parameter of the newest view, and the Store rows. Child forms are
 * driven with child commands, and their results reach the manager when close runs.
 */
package kd.epm.epbs.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Session;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;

class DimensionManagerListPluginTest extends HostTry {
    private static final String OPEN = "enter epbs_dimension_manager appId=epbs";

    @BeforeEach
    void data() {
        run("data dimensions.json", "data dimension-manager.json");
    }

    /**
     * The manager's own view as the runner sees it. newest() is instead the last view in the
     * session, usually a form the manager has just opened.
     */
    private FormView page() {
        return runner.current();
    }

    private FormView newest() {
        List<FormView> views = Session.views();
        return views.get(views.size() - 1);
    }

    /**
     * Reads a custom parameter of the most recently opened form.
     */
    private Object param(String key) {
        return newest().getFormShowParameter().getCustomParam(key);
    }

    /**
     * The printed tree text has one node per line, indented by depth, plus a focus line for the
     * focused node.
     */
    private String tree(String key) {
        return page().getControl(key).toString();
    }

    /** The member ids of the grid, in its order. */
    private String grid() {
        // Ids joined by commas in grid order, for example 301,302,304,303. An empty grid gives an
        // empty string.
        return page().getModel().getEntryEntity("treeentryentity").stream().map(r -> String.valueOf(r.getLong("id")))
                .collect(Collectors.joining(","));
    }

    /**
     * Runs the query ordered by id and returns the collection's text, for example [{id=302,
     * enable=true, dseq=2}, ...].
     */
    private String members(String entity, String fields, QFilter filter) {
        return QueryServiceHelper.query(entity, fields, filter.toArray(), "id").toString();
    }

    /** A stored row given as field, value, field, value ... */
    private static Map<String, Object> row(Object... fieldsAndValues) {
        // Reads arguments two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. LinkedHashMap keeps the fields in the order given.
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    /** Starts the manager with these parameters behind its licence check. */
    private String openWith(Map<String, Object> params) {
        // Sets epbs_apphome as the parent and epbs as the app, copies each map entry into a custom
        // parameter, and then runs enter to get past the check. The result is what enter echoes.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epbs_dimension_manager");
        p.setAppId("epbs");
        p.setParentFormId("epbs_apphome");
        params.forEach(p::setCustomParam);
        Session.open(p, true);
        return run("enter");
    }

    /** Gives the view more members than the grid shows (bulk leaves under the member), so it lists them by page. */
    private void manyMembers(long view, long viewGp, long dimension, long parent, String parentLongNumber, int count) {
        // Rows get ids 900001 to 900000+count, numbers B1 to Bcount, level 3 and dseq i, each with
        // its longnumber extending the parent's. With 4997 rows under member 502 of view 232, the
        // view lists 5001 rows.
        for (int i = 1; i <= count; i++) {
            Store.get().insert("epbs_custommembertree", row("id", 900000 + i, "model", 10, "dimension", dimension, "view", view,
                    "viewgp", viewGp, "parent", parent, "number", "B" + i, "name", "B" + i, "longnumber", parentLongNumber + "!B" + i,
                    "level", 3, "dseq", i));
        }
    }

    // open and navigate

    @Test
    void opensOnTheFirstDimensionWithItsViewsAndMemberGrid() {
        String out = run(OPEN);
        assertTrue(tree("dimtree").contains("101 组织(E)\n    102 科目(A)") && tree("dimtree").contains("107 临时组织(T)"), tree("dimtree"));
        assertTrue(out.contains("tree viewtree:\n  root 视图\n    201 组织视图组\n      202 默认视图\n      203 管理视图"), out);
        assertTrue(out.contains("label membername: 组织维度成员"));
        // depth first: each parent before its subtree, siblings by dseq; entity members show their default currency
        assertEquals("301,302,304,303", grid());
        assertEquals("人民币", page().getModel().getEntryEntity("treeentryentity").get(1).getString("defcurrency_tree"));
        // The page cache holds ids as strings. On open it holds the first dimension, 101, and its
        // first view, 202.
        assertEquals("101", page().getPageCache().get("dimensionId"));
        assertEquals("202", page().getPageCache().get("viewId"));
        // a dimension without views (currency) collapses the view panel
        assertTrue(run("tree dimtree click 104").contains("hide splitcontainer_inside left panel"));
    }

    @Test
    void dimensionClickShowsTheColumnsOfItsType() {
        run(OPEN);
        String account = run("tree dimtree click 102");
        // The account dimension shows its data-type and direction columns and hides the currency
        // column.
        assertTrue(account.contains("show [datatype_tree]") && account.contains("show [drcrdirect_tree]") && account.contains("hide [defcurrency_tree]"));
        assertEquals("321,322", grid());
        assertEquals("1", page().getModel().getEntryEntity("treeentryentity").get(1).getString("drcrdirect_tree"));
        String period = run("tree dimtree click 103");
        // The period dimension shows start and end dates and hides btn_addviewgp, and each month
        // row carries its own date range.
        assertTrue(period.contains("show [startdate, enddate]") && period.contains("hide [btn_addviewgp]"), period);
        DynamicObject month = page().getModel().getEntryEntity("treeentryentity").get(1);
        assertEquals("本年 1月 1日 - 本年 1月 31日", month.getString("startdate") + " - " + month.getString("enddate"));
    }

    @Test
    void aDimensionAfterOneWithoutViewsShowsItsFirstView() {
        // After dimension 107, clicking 102 still selects 102's first view, 212, and lists its
        // members.
        run(OPEN, "tree dimtree click 107", "tree dimtree click 102");
        assertEquals("212", page().getPageCache().get("viewId"));
        assertEquals("321,322", grid());
    }

    @Test
    void searchRefreshAndModelChangeRebuildTheTrees() {
        run(OPEN);
        // The search selects the matching dimension 106 and lists its members, and refresh keeps
        // 106 selected.
        run("search searchap 往");
        assertEquals("106", page().getPageCache().get("dimensionId"));
        assertEquals("511,512", grid());
        run("item toolbarap btn_refresh");
        assertEquals("106", page().getPageCache().get("dimensionId"));
        // next and before walk through the matches
        run("search searchap 组织");
        assertEquals("101", page().getPageCache().get("dimensionId"));
        run("click searchnext");
        assertEquals("107", page().getPageCache().get("dimensionId"));
        run("click searchbefore");
        assertEquals("101", page().getPageCache().get("dimensionId"));
        // Changing the model rebuilds the dimension and view trees for model 11 and selects its
        // first dimension, 108.
        String other = run("set model 11");
        assertTrue(other.contains("tree dimtree:\n  0 维度\n    108 项目\n") && other.contains("252 项目视图"), other);
        assertEquals("108", page().getPageCache().get("dimensionId"));
        // the model cannot be cleared
        run("set model null");
        assertEquals(11L, ((DynamicObject) page().getModel().getValue("model")).getLong("id"));
    }

    @Test
    void openedFromABusinessModelOrDomainShowsItsDimensionsOnly() {
        // With jumpType 1 the id is taken as a business model and fills bizmodel; only the linked
        // dimensions appear, btn_deldim is hidden and the model is locked. With jumpType 2 the id
        // is taken as a business domain, which fills and shows businessdomainid.
        String out = openWith(Map.of("bizModelIdOrBusId", 601L, "jumpType", "1"));
        assertTrue(tree("dimtree").contains("101 组织(E)\n    102 科目(A)\n  focus 101"), tree("dimtree"));
        assertEquals(601L, ((DynamicObject) page().getModel().getValue("bizmodel")).getLong("id"));
        assertTrue(out.contains("hide [btn_deldim]") && out.contains("disable [model]") && out.contains("hide [btn_adddim, btn_addviewgp]"), out);
        // Session.reset starts over, so the data is loaded again, now with base.json as well,
        // before the second open.
        Session.reset();
        run("data base.json", "data dimensions.json", "data dimension-manager.json");
        out = openWith(Map.of("bizModelIdOrBusId", 701L, "jumpType", "2"));
        assertTrue(tree("dimtree").contains("0 维度\n    103 期间(P)\n  focus 103"), tree("dimtree"));
        assertEquals(701L, ((DynamicObject) page().getModel().getValue("businessdomainid")).getLong("id"));
        assertTrue(out.contains("show [businessdomainid]"));
    }

    @Test
    void largeViewListsItsMembersByPageAndBySubtree() {
        manyMembers(232L, 231L, 105L, 502L, "C!C1", 4997);
        run(OPEN, "tree dimtree click 105");
        // Member nodes under a view are keyed view@member, for example 232@502, so the same member
        // id can appear under more than one view.
        assertTrue(tree("viewtree").contains("232 产品视图\n        232@501 全部产品\n          232@502 硬件"), tree("viewtree"));
        String list = run("tree viewtree click 232");
        assertTrue(list.contains("show [memberlist]") && list.contains("list memberlist [number, name]: 5001 rows\n  {id=501, number=C, name=全部产品}"));
        // Clicking a member node lists that member and its subtree: 502, 504 and the 4997 bulk
        // leaves make 4999 rows. It also hides the view buttons.
        String subtree = run("tree viewtree click 232@502");
        assertTrue(subtree.contains("hide [btn_addviewgp, btn_addview, btn_editview, btn_delview]"));
        assertTrue(subtree.contains("list memberlist [number, name]: 4999 rows\n  {id=502, number=C1, name=硬件}\n  {id=504, number=C11, name=电脑}"), subtree);
    }

    // dimension add, edit and delete

    @Test
    void dimensionEditSavesAndTheTreeShowsTheNewName() {
        run(OPEN, "click btn_editdim");
        // The edit form opens in EDIT with the dimension's name as its caption.
        BillShowParameter edit = (BillShowParameter) newest().getFormShowParameter();
        assertEquals("组织维度", edit.getCaption());
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        String saved = run("child set name 组织架构", "child item toolbarap bar_save");
        // After the save, the tree shows the new name next to the short number E.
        assertTrue(saved.contains("success: 保存成功。") && tree("dimtree").contains("101 组织架构(E)"), saved);
    }

    @Test
    void dimensionDeleteRemovesAnUnusedOneAndRefusesOneInUse() {
        run(OPEN, "tree dimtree click 107");
        // Deleting 107 asks first. Confirming deletes it and focuses 101.
        assertTrue(run("click btn_deldim").contains("confirm (YesNo): 删除维度“临时组织”时会将该维度下的视图组、视图、成员全部删除，是否继续删除？"));
        assertTrue(run("confirm yes").contains("success: 删除成功。"));
        assertTrue(!tree("dimtree").contains("107") && tree("dimtree").contains("focus 101"), tree("dimtree"));
        run("click btn_deldim");
        String refused = run("confirm yes");
        // Dimension 101 is referenced by views, so its delete is refused with an error and the
        // tree is drawn again.
        assertTrue(refused.contains("error: 删除：数据“101”已被“视图”引用，不能删除。") && refused.contains("tree dimtree:"), refused);
    }

    @Test
    void newDimensionOpensTheWizardAndIsFocusedAfterIt() {
        run(OPEN);
        // the wizard (epbs_dimension_form) is opened modally with the model
        assertTrue(run("click btn_adddim").contains("epbs_dimension_form"));
        // Inserts dimension 109 directly, then calls the manager's closedCallBack with action key
        // btn_adddim and id 109, as the wizard's close does. The tree then shows 109 and focuses
        // it.
        Store.get().insert("epbs_dimension", row("id", 109, "model", 10, "number", "NEW", "name", "新维度", "shortnumber", "N", "dtypeid", 5,
                "type", "2", "dseq", 9));
        Session.plugins(page()).get(0).closedCallBack(new ClosedCallBackEvent(page(), "btn_adddim", 109L));
        assertTrue(tree("dimtree").contains("109 新维度(N)") && tree("dimtree").contains("focus 109"), tree("dimtree"));
    }

    // views and view groups

    @Test
    void viewFormsOpenWithTheDimensionAndTheNewViewIsFocused() {
        // btn_addview opens a modal ADDNEW form carrying the model, the dimension, its type value
        // Entity, and the selected view group 201 as parent.
        run(OPEN, "click btn_addview");
        FormShowParameter add = newest().getFormShowParameter();
        assertEquals(ShowType.Modal, add.getOpenStyle().getShowType());
        assertEquals(OperationStatus.ADDNEW, add.getStatus());
        assertEquals(List.of(10L, 101L, "Entity", 201L), List.of(add.getCustomParam("model"), add.getCustomParam("dimension"),
                add.getCustomParam("dimTypeValue"), add.getCustomParam("parent")));
        run("child set model 10", "child set dimension 101", "child set parent 201", "child set number ENT_B", "child set name 预算视图",
                "child item toolbarap bar_save", "close");
        // The saved view is looked up by number to learn its new id.
        long id = QueryServiceHelper.queryOne("epbs_struct_view", "id", new QFilter("number", "=", "ENT_B").toArray()).getLong("id");
        assertTrue(tree("viewtree").contains(id + " 预算视图") && tree("viewtree").contains("focus " + id), tree("viewtree"));
        run("click btn_addviewgp");
        // btn_addviewgp opens a form with isGroup set.
        assertEquals(true, param("isGroup"));
        assertEquals("维度视图组", newest().getFormShowParameter().getCaption());
        run("close", "tree viewtree click 203", "click btn_editview");
        // btn_editview opens the selected view 203 by its pk.
        assertEquals(203L, ((BillShowParameter) newest().getFormShowParameter()).getPkId());
        run("child set name 管理口径", "child item toolbarap bar_save", "close");
        assertTrue(tree("viewtree").contains("203 管理口径"));
    }

    @Test
    void viewDeleteRemovesAnEmptyViewAndRefusesOneWithMembers() {
        run(OPEN, "tree viewtree click 203");
        // The empty view 203 is deleted after the confirm and the focus moves to 202. View 202 is
        // then refused because members reference it, and a view group gets its own confirm text.
        assertTrue(run("click btn_delview").contains("confirm (YesNo): 删除该视图的同时会删除其包含的所有视图成员，是否继续删除？"));
        assertTrue(run("confirm yes").contains("success: 删除成功。"));
        assertTrue(!tree("viewtree").contains("203") && tree("viewtree").contains("focus 202"));
        run("click btn_delview");
        assertTrue(run("confirm yes").contains("error: 删除：数据“202”已被“组织成员”引用，不能删除。"));
        run("tree viewtree click 201");
        assertTrue(run("click btn_delview").contains("confirm (YesNo): 确认要删除“组织视图组”视图组吗？"));
    }

    @Test
    void viewsAreRefusedUnderManagerControlAndTheSecondViewOfAnInternalCompanyGroup() {
        run(OPEN, "tree dimtree click 106");
        // In dimension 106, a view group that already holds a view refuses a second one with a
        // tip.
        assertTrue(run("click btn_addview").contains("tip: 往来主体维度一个视图组下只能创建一个视图。"));
        // As user 2 the grid is empty, and adding or deleting a view gives a tip instead of
        // opening or confirming anything.
        run("user 2", OPEN + " model=10");
        assertEquals("", grid());
        assertTrue(run("click btn_addview").contains("tip: 维度设置了管理权，该操作需要管理员才能操作。"));
        assertTrue(run("click btn_delview").contains("tip: 维度设置了管理权，该操作需要管理员才能操作。"));
    }

    // member add and edit

    @Test
    void memberAddOpensTheMemberFormUnderTheOneSelectedParent() {
        run(OPEN);
        // member_add needs exactly one selected row: none, or rows 1 and 3, each give a tip.
        assertTrue(run("item toolbarap member_add").contains("tip: 请选择一个成员。"));
        assertTrue(run("select treeentryentity 1,3", "item toolbarap member_add").contains("tip: 只能选择一个成员。"));
        String out = run("select treeentryentity 1", "item toolbarap member_add");
        assertTrue(out.contains("[epbs_entitymembertree] opened epbs_entitymembertree as MainNewTabPage"), out);
        FormShowParameter add = newest().getFormShowParameter();
        assertEquals(OperationStatus.ADDNEW, add.getStatus());
        // The member form receives model 10, dimension 101, view 202, parent 302, and
        // jumpTypeIsBusinessDomain false.
        assertEquals(List.of(10L, 101L, 202L, 302L, false), List.of(add.getCustomParam("modelId"), add.getCustomParam("dimensionId"),
                add.getCustomParam("viewId"), add.getCustomParam("parent"), add.getCustomParam("jumpTypeIsBusinessDomain")));
        // the new member saved by the form shows when it closes
        Store.get().insert("epbs_entitymembertree", row("id", 305, "model", 10, "dimension", 101, "view", 202, "viewgp", 201,
                "parent", 302, "number", "E0102", "name", "杭州", "longnumber", "All!E01!E0102", "level", 3, "dseq", 2));
        run("close");
        // Closing reloads the grid, which places 305 under 302 after 304 by dseq.
        assertEquals("301,302,304,305,303", grid());
    }

    @Test
    void internalCompanyMemberMirroringAnEntityTakesNoChildren() {
        run(OPEN, "tree dimtree click 106");
        // In dimension 106, row 1 takes no children. Row 0 opens epbs_membertree instead of the
        // entity member form.
        assertTrue(run("select treeentryentity 1", "item toolbarap member_add").contains("tip: 当前成员不可新增下级。"));
        assertTrue(run("select treeentryentity 0", "item toolbarap member_add").contains("opened epbs_membertree"));
    }

    @Test
    void memberLinkOpensTheMemberForEdit() {
        run(OPEN);
        // Clicking the number link opens member 302 in EDIT in a new tab page.
        assertTrue(run("link treeentryentity number_tree 1").contains("[epbs_entitymembertree] opened epbs_entitymembertree as MainNewTabPage"));
        assertEquals(302L, ((BillShowParameter) newest().getFormShowParameter()).getPkId());
        assertEquals(OperationStatus.EDIT, newest().getFormShowParameter().getStatus());
    }

    // member delete

    @Test
    void memberDeleteTakesTheSubtreeAndListsTheRefusedOnTheResultPage() {
        // member-actions.json adds dimension 50 with members 70 to 74.
        run("data member-actions.json", OPEN, "tree dimtree click 50");
        assertEquals("70,71,72,73,74", grid());
        // Rows 3 and 4 are members 73 and 74. After the confirm, 73 is deleted and 74 is refused.
        // The modal result page lists P2 and receives memberIds [74], and 74 stays in the grid.
        assertTrue(run("select treeentryentity 3,4", "item toolbarap member_del").contains("confirm (YesNo): 选中2条数据，确认删除选中成员及其所有下级成员吗？"));
        String out = run("confirm yes");
        assertTrue(out.contains("[epbs_memberdeleteopresult] opened epbs_memberdeleteopresult as Modal"), out);
        assertEquals("删除成功1个成员，1个成员不能删除。", ((kd.bos.form.control.Label) newest().getControl("summary")).getText());
        assertEquals("P2", newest().getModel().getEntryEntity("entryentity").get(0).getString("number"));
        assertEquals(List.of(74L), param("memberIds"));
        assertEquals("70,71,72,74", grid());
    }

    // enable, disable, move up and down

    @Test
    void membersAreDisabledEnabledAndMovedAmongTheirSiblings() {
        // Row 1 is member 302. Disabling it sets enable_tree to false, and moving it up is refused
        // because it is already first.
        run(OPEN, "select treeentryentity 1");
        assertTrue(run("item toolbarap member_disable").contains("success: 禁用成功"));
        assertEquals(false, page().getModel().getEntryEntity("treeentryentity").get(1).getBoolean("enable_tree"));
        assertTrue(run("item toolbarap member_move_up").contains("error: 上移：“E01”已在最前，不能上移。"));
        // Moving down swaps dseq with 303, so the grid reads 301,303,302,304 and row 2 is 302
        // again when it is enabled.
        run("item toolbarap member_move_down");
        assertEquals("301,303,302,304", grid());
        run("select treeentryentity 2", "item toolbarap member_enable");
        assertEquals("[{id=302, enable=true, dseq=2}, {id=303, enable=true, dseq=1}]",
                members("epbs_entitymembertree", "id,enable,dseq", new QFilter("parent", "=", 301L)));
    }

    // cut and paste

    @Test
    void cutMembersOfOneParentArePastedUnderAnother() {
        run(OPEN);
        // Rows 1 and 2 (302 and its child 304) lie on different levels, so the cut is refused.
        assertTrue(run("select treeentryentity 1,2", "item toolbarap member_cut").contains("tip: 不允许跨层级操作。"));
        assertTrue(run("select treeentryentity 2", "item toolbarap member_cut").contains("success: 已剪切1个成员"));
        // Pasting 304 under row 3, member 303, changes its parent and rewrites its longnumber
        // under E02.
        run("select treeentryentity 3", "item toolbarap member_paste");
        assertEquals("[{id=304, parent=303, longnumber=All!E02!E0101}]",
                members("epbs_entitymembertree", "id,parent,longnumber", new QFilter("id", "=", 304L)));
        assertEquals("301,302,303,304", grid());
    }

    @Test
    void memberSavedThroughTheMemberFormTakesItsTreeFieldsAndPastedMembers() {
        // Saves E0201 under 303 through the member form, then opens the manager. Cutting row 2
        // (E0101) and pasting it under row 4 (E0201) moves E0101 down to level 4. The paste keeps
        // E0101 a leaf and makes E0201 a parent.
        run("open test_entitymemberform parentFormId=epbs_dimension_manager status=ADDNEW modelId=10L viewId=202L parent=303L",
                "set number E0201", "set name 广州", "item toolbarap bar_save", OPEN);
        run("select treeentryentity 2", "item toolbarap member_cut", "select treeentryentity 4", "item toolbarap member_paste");
        assertEquals("[{number=E02, longnumber=All!E02, level=2, isleaf=false}, {number=E0101, longnumber=All!E02!E0201!E0101, level=4, isleaf=true}, "
                        + "{number=E0201, longnumber=All!E02!E0201, level=3, isleaf=false}]",
                members("epbs_entitymembertree", "number,longnumber,level,isleaf", new QFilter("id", ">=", 303L)));
    }

    @Test
    void pagedListRefusesACutAcrossLevels() {
        // The bulk leaves make view 232 use the paged memberlist.
        manyMembers(232L, 231L, 105L, 502L, "C!C1", 4997);
        run(OPEN, "tree dimtree click 105", "tree viewtree click 232");
        // list order level, dseq: C, C1, C2, C11, ...
        assertTrue(run("select memberlist 0,1", "item toolbarap member_cut").contains("tip: 不允许跨层级操作。"));
        // Rows 1 and 2 (C1 and C2) share a level, so both are cut.
        assertTrue(run("select memberlist 1,2", "item toolbarap member_cut").contains("success: 已剪切2个成员"));
    }

    // the base-data import, share and internal association forms

    @Test
    void importShareAndAssociationFormsOpenOnTheView() {
        run(OPEN);
        // The import form opens on view 202, with its group 201 as parent.
        run("item toolbarap btn_memberimport");
        assertEquals(List.of("epbs_member_import", 202L, 201L), List.of(newest().getFormShowParameter().getFormId(),
                param("viewId"), param("parent")));
        // the share screen's form comes with that screen
        assertTrue(run("close", "item toolbarap member_share").contains("epbs_member_sharev2"));
        // member_ic opens the association selector with model 10 and view 202.
        run("item toolbarap member_ic");
        assertEquals(List.of("epbs_member_ic_select", 10L, 202L), List.of(newest().getFormShowParameter().getFormId(),
                param("modelId"), param("viewId")));
        // the association shows only what failed
        OperationResult result = new OperationResult();
        result.getSuccessPkIds().add(302L);
        result.getValidateResult().addError("成员“E02”已关联。");
        // Returns the result as the association form would. When the form closes, the manager
        // shows only the validation error and empties the success ids of that same result object.
        newest().returnDataToParent(result);
        assertTrue(run("close").contains("error: 业务提示：成员“E02”已关联。"));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void memberImportFromBaseDataIsOfferedOnlyForOwnMembersOfSomeTypes() {
        String entity = run(OPEN);
        // Import is shown for the entity dimension and hidden for period 103.
        assertTrue(entity.contains("show [btn_memberimport]"));
        assertTrue(run("tree dimtree click 103").contains("hide [btn_memberimport]"));
        Store.get().insert("epbs_basedataobject", Map.of("id", 95, "number", "BD", "name", "产品资料"));
        Store.get().insert("epbs_dimension", row("id", 105, "model", 10, "number", "CUS", "name", "产品", "shortnumber", "U", "dtypeid", 5,
                "type", "1", "dseq", 5, "basedataid", 95));
        // A dimension linked to base data 95 hides import and disables cut, paste, share and add.
        String linked = run("tree dimtree click 105");
        assertTrue(linked.contains("disable [member_cut, member_paste, member_share, member_add]") && linked.contains("hide [btn_memberimport]"));
    }

    // member log, storage and base-data updates, property list

    @Test
    void memberLogOpensOnTheModelAndDimension() {
        run(OPEN, "tree dimtree click 102");
        assertTrue(run("item toolbarap member_log").contains("open refused"));
        // The log form is refused behind the check, and the refused parameter carries the model
        // and dimension ids.
        FormShowParameter log = Session.lastRefused();
        assertEquals(List.of(10L, 102L), List.of(log.getCustomParam("KEY_MODEL_ID"), log.getCustomParam("dimensionId")));
        // The page id ends with the form id and dimension 102.
        assertEquals("page1epbs_member_log102", log.getPageId());
    }

    @Test
    void storageUpdateMakesAParentOfOnlyComputedMembersComputedAndLogsIt() {
        // Adds member 504 under 502 with storagetype 2. The update then makes 502 storagetype 2
        // because all its children are, leaves the others at 1, and writes an operation log entry.
        Store.get().insert("epbs_custommembertree", row("id", 504, "model", 10, "dimension", 105, "view", 232, "viewgp", 231, "parent", 502,
                "number", "C11", "name", "电脑", "longnumber", "C!C1!C11", "level", 3, "dseq", 1, "storagetype", "2"));
        run(OPEN, "tree dimtree click 105");
        assertTrue(run("item toolbarap update_storage").contains("success: 更新成功。"));
        assertEquals("[{id=501, storagetype=1}, {id=502, storagetype=2}, {id=503, storagetype=1}, {id=504, storagetype=2}]",
                members("epbs_custommembertree", "id,storagetype", new QFilter("view", "=", 232L)));
        assertEquals("更新存储类型", QueryServiceHelper.queryOne("bos_log_operation", "opname", null).getString("opname"));
    }

    @Test
    void baseDataUpdateAfterTheConfirmRenamesMembersFromTheirBaseData() {
        run("data member-actions.json", OPEN, "tree dimtree click 50");
        // An OKCancel confirm comes first, and cancel does nothing.
        assertTrue(run("item toolbarap member_ref_bdupdate").contains("confirm (OKCancel): 将同步更新引入基础资料的同编码的维度成员名称，请确定。"));
        assertTrue(run("confirm cancel").isEmpty());
        // After OK, member names are updated from base data of the same number, row 2 gets its new
        // name, and the operation is logged.
        String out = run("item toolbarap member_ref_bdupdate", "confirm ok");
        assertTrue(out.contains("success: 更新成功。"), out);
        assertEquals("笔记本", page().getModel().getEntryEntity("treeentryentity").get(2).getString("name_tree"));
        assertEquals("基础资料更新", QueryServiceHelper.queryOne("bos_log_operation", "opname", null).getString("opname"));
    }

    @Test
    void propertyListOpensForTheDimension() {
        run(OPEN);
        // the property list checks the licence: it is started behind the check
        assertTrue(run("item toolbarap propertydefined").contains("[epbs_propertydefined] open refused"));
        assertTrue(run("enter").contains("[epbs_propertydefined] opened list bos_list as MainNewTabPage"));
        FormShowParameter list = newest().getFormShowParameter();
        assertEquals("组织维度自定义属性列表", list.getCaption());
        // The list receives the model, dimension and view, but no jumpType.
        assertEquals(List.of(10L, 101L, 202L), List.of(list.getCustomParam("model"), list.getCustomParam("dimension"), list.getCustomParam("viewId")));
        assertNull(list.getCustomParam("jumpType"));
        run(OPEN);
        // The period dimension hides the property buttons.
        assertTrue(run("tree dimtree click 103").contains("hide [propertydefined, commomprop, privateprop]"));
    }
}
