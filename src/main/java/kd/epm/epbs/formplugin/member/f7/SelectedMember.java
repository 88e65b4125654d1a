/*
 * Holds one chosen row of the picker, either a dimension member (type "1") or a custom property
 * value (type "2"), with its id, name, number, long number, scope, level, exclude flag and grid
 * row index. Its fields are filled from a loaded DynamicObject through of, either one id at a time
 * through loadMember(Long, …) or in bulk from SelectedData through the collection overload.
 * MemberTreeRangeF7Base then sets the scope and row index before it caches the instance.
 */
package kd.epm.epbs.formplugin.member.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;

import org.jetbrains.annotations.NotNull;

/**
 * 已选取的维度成员
 *
 */
public class SelectedMember implements Serializable {
    private static final Log LOG = LogFactory.getLog(SelectedMember.class);

    /**
     * id
     */
    private Long id = null;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * name
     */
    private String name = null;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 编码
     */
    private String number = null;

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 是否是叶子节点
     */
    private boolean isLeaf = true;

    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    /**
     * 范围
     */
    private int scope = 10;

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getScope() {
        return scope;
    }

    /**
     * 对于属性树（设置后，不能显示父级的关联关系范围，以属性树的为准）取scope值时： 如果不是本期的范围值，则舍去。
     *
     * @return
     */
    public String scope() {
        // The default scope 10 is reported as null so callers can drop it; for example, scope 170
        // gives "170" and scope 10 gives null.
        if (getScope() != 10) {
            return String.valueOf(getScope());
        }
        return null;
    }

    /**
     * 长编码
     */
    private String longNumber = null;

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return this.longNumber;
    }

    /**
     * 类型 1成员；2自定义属性值
     */
    private String type = "1";

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * 层级
     */
    private int level = 0;

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * 排除
     */
    private boolean exclude = false;
    /**
     * The grid row index is set by fillBillList when the row is created; it stays 0 until then.
     */
    private int rowIndex;

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    /**
     * 是否排除
     *
     * @return
     */
    public boolean isExclude() {
        return this.exclude;
    }

    /**
     * 根据查询的数据填充
     *
     * @param object 查询的元素
     * @param type   1成员；2自定义值字段
     */
    public SelectedMember of(@NotNull DynamicObject object, @NotNull String type) {
        setId(object.getLong("id"));
        setName(object.getString("name"));
        setNumber(object.getString("number"));
        // For a property value, the long number is the property number, "!" and the value number,
        // so property P01 with value V02 gives "P01!V02". It is set only when property.number was
        // loaded.
        if ("2".equals(type)) {
            if(object.getDynamicObjectType().getProperty("property.number") != null) {
                setLongNumber(object.getString("property.number") + "!" + getNumber());
            }
        } else if ("1".equals(type)) {
            // For a member, longnumber is copied only when the loaded object has that property;
            // otherwise the long number keeps its earlier value.
            if(object.getDynamicObjectType().getProperty("longnumber") != null) {
                setLongNumber(object.getString("longnumber"));
            }
        }
        // The type is stored as given; a type other than "1" or "2" leaves the long number
        // untouched.
        setType(type);
        return this;
    }

    /**
     * 根据主键生成成员
     *
     * @param id
     * @param type
     * @param f7Parameter
     * @return
     */
    public SelectedMember loadMember(Long id, String type, AbstractMemberF7Parameter f7Parameter) {
        DynamicObject member = null;
        // Members are loaded from the parameter's entity and property values from its value form,
        // each by a single id and with only the fields that of reads.
        if ("1".equals(type)) {
            member = BusinessDataServiceHelper.loadSingleFromCache(id, f7Parameter.getEntityNumber(),
                    "id,name,number,longnumber");
        } else if ("2".equals(type)) {
            member = BusinessDataServiceHelper.loadSingleFromCache(id,
                    f7Parameter.getCustomPropertyValueForm(), "id,name,number, property.number");
        }
        if (member == null) {
            LOG.error(String.format("%s中【id=%s】的成员未找到",
                    f7Parameter.getEntityNumber(), id));
            // Returns null when the id is not found or the type is neither "1" nor "2";
            // selectedNode checks for this before using the result.
            return null;
        }
        return of(member, type);
    }

    /**
     * 批量获取成员
     * @param selectedMembers
     * @param f7Parameter
     * @return
     */
    public List<? extends SelectedMember> loadMember(Collection<? extends SelectedData> selectedMembers,
                                                     AbstractMemberF7Parameter f7Parameter) {
        // LinkedHashSet keeps the input order and drops duplicate ids.
        Set<Long> memberIds = new LinkedHashSet<>(16);
        Set<Long> propValueIds = new LinkedHashSet<>(16);
        for(SelectedData selectedData : selectedMembers) {
            // A zero property id marks a member; any other id is a property value.
            if(selectedData.getPropId() == 0L) {
                // 成员
                memberIds.add(selectedData.getId());
            } else {
                // 属性值
                propValueIds.add(selectedData.getId());
            }
        }

        // Each kind is fetched with a single id-in query, and the results are keyed by id for the
        // lookups below.
        Map<Object, DynamicObject> memberMap = BusinessDataServiceHelper.loadFromCache(
                f7Parameter.getEntityNumber(), "id,name,number,longnumber",
                new QFilter("id", "in", memberIds).toArray());
        Map<Object, DynamicObject> propValueMap = BusinessDataServiceHelper.loadFromCache(
                f7Parameter.getCustomPropertyValueForm(), "id,name,number, property.number",
                new QFilter("id", "in", propValueIds).toArray());

        List<SelectedMember> list = new ArrayList<>(10);
        // The result lists all members first and then all property values, each in input order;
        // ids with no loaded record are skipped.
        for(Long id : memberIds) {
            DynamicObject dynamicObject = memberMap.get(id);
            if(dynamicObject != null) {
                // Each row is a new instance, so the instance this method is called on is left
                // unchanged.
                list.add(new SelectedMember().of(dynamicObject, "1"));
            }
        }
        for(Long id : propValueIds) {
            DynamicObject dynamicObject = propValueMap.get(id);
            if(dynamicObject != null) {
                list.add(new SelectedMember().of(dynamicObject, "2"));
            }
        }
        return list;
    }

    /**
     * 行号
     *
     * @return
     */
    public int getRowIndex() {
        return this.rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * 获取维度成员主键
     *
     * @return
     */
    public String getSelectPk() {
        // The id is given as text, so a null id gives "null".
        return  String.valueOf(this.getId());
    }

}
