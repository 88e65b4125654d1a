/*
 * Sets up and opens a tree-list F7 picker over the enum values of one enum item in a model.
 * getTreeListF7Context builds the query settings, and openF7 shows the model's F7 list form with
 * them, attaching the caller's close callback.
 */
package kd.epm.epbs.formplugin.model.enumman;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

public class EnumValueF7Util implements IMetaDataEntity {

    public static EnumValueF7Context getTreeListF7Context(long modelId, long enumItemId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

        // The model-specific entity name serves as both the base entity and the bill form.
        String metaDataEntity = modelCache.getMetaDataEntity("epbs_enum_val");
        EnumValueF7Context enumValueF7Context = new EnumValueF7Context(metaDataEntity, metaDataEntity, modelId, enumItemId);
        enumValueF7Context.addFilter(new QFilter("enumitemid", "=", enumItemId));
        // Only values marked non-leaf are listed, ordered by level and then by sibling sequence.
        enumValueF7Context.addFilter(new QFilter("isleaf", "=", false));
        enumValueF7Context.setSelectFields("id,number,name,parent");
        enumValueF7Context.setOrderby("level,dseq");
        enumValueF7Context.setQueryByLongNumber(true);
        enumValueF7Context.setShowTypeEnum(ShowTypeEnum.NUMNAME);
        // The tree is built by EnumValueTreeBuilder, referred to by class name, whose constructor
        // takes this context type.
        enumValueF7Context.setTreeBuilderClazz(EnumValueTreeBuilder.class.getName());
        EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(modelId, enumItemId);
        // The enum's getAllowDetail setting decides whether only leaf nodes can be picked.
        enumValueF7Context.setOnlyLeaf(epbsEnumCache.getEnum().getAllowDetail());
        return enumValueF7Context;
    }

    public static void openF7(IFormView view, long modelId, TreeListF7Context context, CloseCallBack closeCallBack) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The form is shown from inside the parameter callback, after the close callback is
        // attached.
        TreeListSelectedF7Helper.createListShowParameter(
                modelCache.getMetaDataEntity("epbs_enum_f7"), context, param -> {
                    ListShowParameter listShowParameter = (ListShowParameter) param;
                    listShowParameter.setCloseCallBack(closeCallBack);
                    view.showForm(listShowParameter);
                });
    }
}
