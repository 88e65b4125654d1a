/*
 * Fills the inherited tree with the properties of the parameter's model and dimension, each
 * holding its values. buildTree asks children for "props" to get the property nodes and then for
 * each property's id to get its values, so both levels are present from the start. A search finds
 * nothing and leaves only the root.
 */
package kd.epm.epbs.common.member.f7.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

/**
 * The custom-property tree of a member selector: the dimension's properties, each with its values.
 */
public class PropertyTreeBuilder extends BaseTreeBuilder {
    public PropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /**
     * "props" is not numeric, so children must handle it before any parse.
     */
    @Override
    protected String topParentId() {
        return "props";
    }

    @Override
    protected List<TreeNode> children(String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        // Top level: the properties of this model and dimension, by number, labelled number,
        // space, name.
        if ("props".equals(parentId)) {
            for (DynamicObject p : QueryServiceHelper.query(f7Parameter.getCustomPropertyForm(), "id,number,name",
                    new QFilter("model", "=", f7Parameter.getModelId()).and(new QFilter("dimension", "=", f7Parameter.getDimensionId())).toArray(), "number")) {
                nodes.add(new TreeNode(parentId, p.getString("id"), p.getString("number") + " " + p.getString("name")));
            }
        } else {
            // Any other parentId is a property id and must parse as a long; value nodes get no
            // child list, so they stay leaves.
            for (DynamicObject v : QueryServiceHelper.query(f7Parameter.getCustomPropertyValueForm(), "id,number,name",
                    new QFilter("property", "=", Long.parseLong(parentId)).toArray(), "number")) {
                nodes.add(new TreeNode(parentId, v.getString("id"), v.getString("number") + " " + v.getString("name")));
            }
        }
        return nodes;
    }

    /**
     * With a search text, buildTree therefore shows the root alone.
     */
    @Override
    protected List<DynamicObject> matches() {
        return new ArrayList<>();
    }
}
