/*
 * Starts the enum value tree with a single root node labelled with the enum item's number and
 * current-locale name, e.g. "COLOR Colour", using the ids carried by EnumValueF7Context.
 */
package kd.epm.epbs.formplugin.model.enumman;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

public class EnumValueTreeBuilder extends SimpleDynamicTreeBuilder<EnumValueF7Context> {
    public EnumValueTreeBuilder(EnumValueF7Context context) {
        super(context);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(context.getModeId());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(context.getEnumItemId(), modelCache.getMetaDataEntity("epbs_enum_item"), "number,name");
        // The root is keyed "0", the parent id stored for top-level enum values.
        setRoot(new TreeNode("", "0", dynamicObject.getString("number") + " " + dynamicObject.getLocaleString("name").getLocaleValue()));
    }
}
