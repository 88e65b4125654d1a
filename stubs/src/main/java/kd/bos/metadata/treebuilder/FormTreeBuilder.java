/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    /**
     * The fields of an entity as a tree under a root (id: the entity number). A field is a leaf (id: its
     * key); a base-data field holds the fields of the record it refers to ("org.number", and "org.id" when
     * the key is included); an entry, when included, holds its fields ("entry.field" with the prefix).
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        addFields(root, type, "", option);
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            String id = prefix + p.getName();
            if (p instanceof EntryProp && option.isIncludeChildEntity()) {
                TreeNode entry = new TreeNode(parent.getId(), p.getName(), p.getName());
                addFields(entry, ((EntryProp) p).getDynamicCollectionItemPropertyType(),
                        option.isIncludeEntryEntityAsKeyPrefix() ? p.getName() + "." : "", option);
                parent.addChild(entry);
            } else if (p instanceof BasedataProp && prefix.indexOf('.') < 0) {
                TreeNode bd = new TreeNode(parent.getId(), id, ((FieldProp) p).getDisplayName().getLocaleValue());
                DynamicObjectType ref = ((BasedataProp) p).getComplexType();
                for (IDataEntityProperty sub : ref == null ? new java.util.ArrayList<IDataEntityProperty>() : ref.getProperties()) {
                    if (sub instanceof FieldProp && !(sub instanceof BasedataProp) && (!"id".equals(sub.getName()) || option.isIncludeBDPropPK())) {
                        bd.addChild(new TreeNode(id, id + "." + sub.getName(), ((FieldProp) sub).getDisplayName().getLocaleValue()));
                    }
                }
                parent.addChild(bd);
            } else if (p instanceof FieldProp && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                parent.addChild(new TreeNode(parent.getId(), id, ((FieldProp) p).getDisplayName().getLocaleValue()));
            }
        }
    }
}
