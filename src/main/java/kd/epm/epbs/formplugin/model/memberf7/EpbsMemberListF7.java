/*
 * Customises the list-style member picker for model dimensions. It relabels the caption when
 * dimensions are enabled, adds extra columns that depend on the dimension type, and hides the
 * show-number field. beforeCreateListColumns adds start and end date columns for a period
 * dimension, or a debit/credit column after the storage type for an account dimension. packageData
 * then fills the two date columns row by row from a member cache that getMemberCache loads once
 * from the F7 parameter's model and dimension ids. returnData puts the chosen view's number on the
 * parameter before the selection goes back to the parent.
 */
package kd.epm.epbs.formplugin.model.memberf7;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PeriodBaseMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.formplugin.member.f7.MemberListF7;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.face.IEpbsSelectedF7Cache;

import org.jetbrains.annotations.NotNull;

/**
 * description: 维度成员列表选择控件
 * <p>
 * 期间维度增加 startdate 和 enddate 列显示开始、结束日期
 * 科目维度增加 drcrdirect 借贷算法列
 */
public class EpbsMemberListF7 extends MemberListF7 implements IEpbsSelectedF7Cache {


    /**
     * Cache for the parameter's model and dimension. It is loaded on first use and then reused for
     * every row packageData fills, so the parameter must already be available when the first date
     * cell is packaged.
     */
    private EpbsMemberCache memberCache;

    @Override
    public void initialize() {
        super.initialize();
        // 动态修改控件的显示文案
        MemberF7Parameter parameter = (MemberF7Parameter) loadF7Parameter(this.getView(), this.getPageCache());
        Label caption = this.getControl("caption");
        // The caption is replaced only when the control exists, the parameter loaded, and the
        // parameter has dimensions enabled; otherwise the inherited caption stays.
        if (caption != null && parameter != null && parameter.isEnableDimension()) {
            caption.setText(ResManager.loadKDString("维度成员", "EpbsMemberListF7_4", "epm-epbs-formplugin", new Object[]{}));
        }
    }


    /**
     * return data.
     */
    @Override
    public void returnData(@NotNull IFormView view, Map<String, SelectedMember> selectData, @NotNull AbstractMemberF7Parameter f7Param, Map<String, Object> dataParams) {
        // The view field is optional. When a view is chosen, its number goes onto the parameter
        // before getReturnData builds the result, so the parent receives it with the selection.
        DynamicObject viewObj = (DynamicObject) (this.getView()).getModel().getValue("view");
        if (viewObj != null) {
            f7Param.setViewNumber(viewObj.getString("number"));
        }
        this.getView().returnDataToParent(getReturnData(f7Param, selectData, dataParams));
    }


    public EpbsMemberCache getMemberCache() {
        // Built lazily from the model id and dimension id, then kept for the life of this plugin
        // instance.
        if (memberCache == null) {
            AbstractMemberF7Parameter memberF7Parameter = getF7Parameter();
            memberCache = EpbsMemberCacheHelper.get(memberF7Parameter.getModelId(), memberF7Parameter.getDimensionId());
        }
        return memberCache;
    }


    /**
     * 增加列
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        AbstractMemberF7Parameter f7Parameter = getF7Parameter();
        Long modelId = f7Parameter.getModelId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The dimension type decides both the data-type column's visibility and which extra
        // columns are added below.
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(f7Parameter.getDimensionId());
        List<IListColumn> listColumns = args.getListColumns();
        // Both indexes start at 0, so if no isleaf or storagetype column is found, the new columns
        // are inserted from position 1.
        int isleafIndex = 0, storageTypeIndex = 0;
        for (int i = 0; i < listColumns.size(); i++) {
            IListColumn listColumn = listColumns.get(i);
            String fieldName = listColumn.getListFieldKey();
            if ("isleaf".equals(fieldName)) {
                isleafIndex = i;
            } else if ("storagetype".equals(fieldName)) {
                storageTypeIndex = i;
            }
            if ("member.datatype".equals(fieldName)) {
                // The data-type column gets visibility value 63 when the dimension type has a data
                // type and 0 otherwise.
                listColumn.setVisible(dimTypeBean.getDimTypeEnum().hasDataType() ? 63 : 0);
            }
        }

        // Insertion happens after the scan so the indexes found stay valid. Example: isleaf at
        // index 4 puts startdate at 5 and enddate at 6, keeping start before end.
        if (DimTypeEnum.Period == dimTypeBean.getDimTypeEnum()) {
            listColumns.add(isleafIndex + 1, BillListUtil.createDynamicTextListColumn("startdate", ResManager.loadKDString("开始日期", "EpbsMemberListF7_1", "epm-epbs-formplugin", new Object[]{})));
            listColumns.add(isleafIndex + 2, BillListUtil.createDynamicTextListColumn("enddate", ResManager.loadKDString("结束日期", "EpbsMemberListF7_2", "epm-epbs-formplugin", new Object[]{})));
        } else if (DimTypeEnum.Account == dimTypeBean.getDimTypeEnum()) {
            // 增加字段：借贷计算
            listColumns.add(storageTypeIndex + 1, BillListUtil.createComboListColumn("drcrdirect", "member.drcrdirect", ResManager.loadKDString("借贷算法", "EpbsMemberListF7_3", "epm-epbs-formplugin", new Object[]{})));
        }
    }


    /**
     * 填充期间成员的开始、结束日期列
     *
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject dyObject = (DynamicObject) e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String fieldKey = column.getFieldKey();
        try {
            // 补充赋值，期间维度取成员的开始和结束日期
            if (fieldKey.equals("startdate") || fieldKey.equals("enddate")) {
                EpbsMemberCache memberCache = getMemberCache();
                // The row's id is looked up in the member cache; a row whose member is not cached
                // keeps an empty date cell.
                MemberBean member = memberCache.getMember(dyObject.getLong("id"));
                if (member != null) {
                    BaseMemberBean baseMemberBean = member.getBaseMemberBean();
                    // Only members whose base bean is a period bean carry dates, so other members
                    // leave the cell untouched.
                    if (baseMemberBean instanceof PeriodBaseMemberBean) {
                        if (fieldKey.equals("startdate")) {
                            e.setFormatValue(((PeriodBaseMemberBean) baseMemberBean).getStartDate());
                        } else {
                            e.setFormatValue(((PeriodBaseMemberBean) baseMemberBean).getEndDate());
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
    }

    @Override
    protected void showUI() {
        super.showUI();
        // Hidden after the parent has built the UI, so the parent's own visibility setting for
        // shownumber is overridden.
        this.getView().setVisible(false, "shownumber");
    }

}
