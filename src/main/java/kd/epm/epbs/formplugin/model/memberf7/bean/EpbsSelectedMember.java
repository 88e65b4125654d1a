/*
 * Turns ids picked in a member selector into filled selection beans: dimension members (type "1"),
 * custom properties with their values or enum values (type "2"), and the F7VarEnum.Cur variable
 * (type "3"). A single key comes in through loadMember(String,...), which parses the format that
 * getSelectPk writes ("propId@id" or a bare id). A whole selection comes in through the batch
 * loadMember, which runs four cached queries with one shared id filter and gives each id the first
 * kind that matches it. The of* methods copy a loaded row into the instance and return it. The
 * propType codes ("2", "4", "5", "6", "7") steer both isCanFilter and the key format.
 */
package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.model.PropTimeTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.enums.model.f7.F7VarEnum;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

import org.jetbrains.annotations.NotNull;

public class EpbsSelectedMember extends SelectedMember {

    private static final Log LOG = LogFactory.getLog(EpbsSelectedMember.class);

    /**
     * 展示编码
     */
    private String showNumber;
    private String dimName;
    private long dimId;
    private long viewId;
    private String viewNumber;
    private String parentNumber;
    private String filterCondition;

    /**
     * Set only by ofProp; a propId of zero marks a non-property selection, and getSelectPk relies
     * on that.
     */
    private long propId;
    private String propName;
    /**
     * Kind code: "2" is a property value, "4" an enum value, and "5", "6" and "7" are property
     * rows as chosen by getPropType.
     */
    private String propType;

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }


    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public long getDimId() {
        return dimId;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * Builds the property filter from the model id, this selection's type and the stored
     * filterCondition, which the batch loader copies from the incoming SelectedData.
     */
    public QFilter getPropQfilter(long modelId) {
        return SelectedData.getPropQfilter(modelId, getType(), filterCondition);
    }

    public long getPropId() {
        return propId;
    }

    public void setPropId(long propId) {
        this.propId = propId;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropType() {
        return propType;
    }

    public void setPropType(String propType) {
        this.propType = propType;
    }

    public boolean isCanFilter() {
        // True only for property rows themselves (codes 5, 6 and 7 from getPropType); property
        // values ("2") and enum values ("4") give false.
        return "5".equals(getPropType()) || "7".equals(getPropType()) || "6".equals(getPropType());
    }

    /**
     * Signed shift copied from SelectedData by the batch loader; MultiF7Result.toString prints it
     * after the name, e.g. 2 as "+2" and -1 as "-1", and leaves out 0.
     */
    private int offset = 0;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Fills this instance from a member row and returns it. The extra fields are read only for
     * type "1", so other types keep just what the base of call sets. The dimension and view
     * references must be present, while a missing parent leaves parentNumber null.
     */
    public EpbsSelectedMember ofMember(@NotNull DynamicObject object, @NotNull String type) {
        super.of(object, type);
        if ("1".equals(type)) {
            this.setShowNumber(object.getString("shownumber"));
            this.setDimName(object.getDynamicObject("dimension").getLocaleString("name").getLocaleValue());
            this.setDimId(object.getLong("dimension_id"));
            this.setViewId(object.getLong("view_id"));
            this.setViewNumber(object.getDynamicObject("view").getString("number"));
            if (object.getDynamicObject("parent") != null) {
                this.setParentNumber(object.getDynamicObject("parent").getString("number"));
            }
        }
        return this;
    }


    /**
     * Fills this instance as a type "2" selection. A property value ("2") takes its dimension from
     * the row's property.dimension; every other code takes the selector's own dimension. When the
     * property cache for the selector's model and dimension knows propId, the long number becomes
     * property number, "!" and own number, e.g. "P1" and "V3" give "P1!V3". Otherwise the long
     * number is left as the base of call set it.
     */
    public EpbsSelectedMember ofProp(long propId, @NotNull DynamicObject object, @NotNull String propType,AbstractMemberF7Parameter f7Parameter) {
        super.of(object, "2");
        this.setPropId(propId);
        this.setPropType(propType);
        if ("2".equals(propType)){
            DynamicObject dimension = object.getDynamicObject("property.dimension");
            this.setDimId(dimension.getLong("id"));
            this.setDimName(dimension.getLocaleString("name").getLocaleValue());
        } else {
            this.setDimId(f7Parameter.getDimensionId());
            this.setDimName(f7Parameter.getDimensionName());
        }
        EpbsPropCache epbsPropCache = EpbsPropCacheHelper.getThreadCache(f7Parameter.getModelId(), f7Parameter.getDimensionId());
        PropBean prop = epbsPropCache.getProp(propId);
        if (prop != null) {
            this.setLongNumber(prop.getNumber()+"!"+this.getNumber());
            this.setPropName(prop.getNameString());
        }
        return this;
    }

    /**
     * Builds a type "3" selection straight from the given values, with no lookup, and takes the
     * selector's dimension.
     */
    public EpbsSelectedMember ofVar(Long id, String number, String name,AbstractMemberF7Parameter f7Parameter) {
        this.setId(id);
        this.setName(name);
        this.setNumber(number);
        this.setType("3");
        this.setDimId(f7Parameter.getDimensionId());
        this.setDimName(f7Parameter.getDimensionName());
        return this;
    }

    /**
     * Returns a new instance and leaves this one untouched. It returns null for an unknown type,
     * for a type "3" id other than F7VarEnum.Cur's, and for a type "2" key with more than one "@".
     */
    public EpbsSelectedMember loadMember(String id,String type, AbstractMemberF7Parameter f7Parameter) {
        if ("1".equals(type)){
            return new EpbsSelectedMember().loadMember(IDUtils.toLong(id), type, f7Parameter);
        } else if ("2".equals(type)) {
            // Splits the key that getSelectPk writes: "100@200" loads row 200 under property 100,
            // while a bare "200" (a property row) uses 200 as both the property id and the row id.
            String[] ids = String.valueOf(id).split("@");
            if (ids.length == 2){
                return new EpbsSelectedMember().loadProp(IDUtils.toLong(ids[0]), IDUtils.toLong(ids[1]),type, f7Parameter);
            } else if (ids.length == 1){
                return new EpbsSelectedMember().loadProp(IDUtils.toLong(ids[0]), IDUtils.toLong(ids[0]),type, f7Parameter);
            }
        } else if ("3".equals(type)){
            if (F7VarEnum.Cur.getId().toString().equals(id)) {
                return new EpbsSelectedMember().ofVar(F7VarEnum.Cur.getId(), F7VarEnum.Cur.getNumber(),F7VarEnum.Cur.getName().getDescription(),f7Parameter);
            }
        }

        return null;
    }

    /**
     * Loads the row from the selector's entity through the cache and fills this instance rather
     * than a new one; a missing row is logged and gives null.
     */
    @Override
    public EpbsSelectedMember loadMember(Long id, String type, AbstractMemberF7Parameter f7Parameter) {

        final DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(id, f7Parameter.getEntityNumber(), "id,name,number,longnumber,shownumber,dimension,view,parent");
        if (member == null) {
            LOG.error(String.format("%s中【id=%s】的成员未找到", f7Parameter.getEntityNumber(), id));
            return null;
        }
        return ofMember(member, type);
    }


    /**
     * Tries the sources in a fixed order and keeps the first hit: property values (code "2"), then
     * properties (code from getPropType), then the model's enum values (code "4"). Any type other
     * than "2" gives null at once. An id found in none of them is logged and gives null.
     */
    public EpbsSelectedMember loadProp(long propId,Long id, String type, AbstractMemberF7Parameter f7Parameter) {

        if (!"2".equals(type)) return null;
        String propType = "2";
        // 找属性或属性值
        DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(id, f7Parameter.getCustomPropertyValueForm(), "id,name,number, property.number, property.dimension");
        if (member == null) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
            member = BusinessDataServiceHelper.loadSingleFromCache(id, f7Parameter.getCustomPropertyForm(), "id,name,number,datatype,timetype");
            if (member == null){
                // The enum value entity name is resolved per model through the model cache.
                member = BusinessDataServiceHelper.loadSingleFromCache(id, modelCache.getMetaDataEntity("epbs_enum_val"), "id,name,number");
                propType = "4";
            } else {
                propType = getPropType(member);
            }
        }
        if (member == null) {
            LOG.error(String.format("%s中【id=%s】的成员未找到", f7Parameter.getEntityNumber(), id));
            return null;
        }
        return ofProp(propId, member, propType, f7Parameter);
    }

    /**
     * Maps a property row to its code. A time datatype gives "6" when timetype is the date value
     * and "7" for any other timetype; every other datatype gives "5".
     */
    private String getPropType(DynamicObject propDy) {
        String type = propDy.getString("datatype");
        if (PropTypeEnum.TIME.getValue().equals(type)) {
            String timeType = propDy.getString("timetype");
            if (PropTimeTypeEnum.DATE.getValue().equals(timeType)){
                return "6";
            } else {
                return "7";
            }
        }
        return "5";
    }


    /**
     * Resolves the model cache and the dimension type of the selector's dimension, whose member
     * tree entity the batch overload queries.
     */
    @Override
    public List<? extends EpbsSelectedMember> loadMember(Collection<? extends SelectedData> selectedMembers, AbstractMemberF7Parameter f7Parameter) {

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(f7Parameter.getModelId());
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(f7Parameter.getDimensionId());
        return loadMember(selectedMembers,modelCache,dimTypeBean,f7Parameter);
    }

    /** A new selected member of this kind, for a member row. */
    protected EpbsSelectedMember newMember() {
        return new EpbsSelectedMember();
    }

    /**
     * Returns one bean per selection that resolves, in the order of selectedMembers. Unresolved
     * selections are dropped, and a repeated id yields a repeated bean.
     */
    public List<EpbsSelectedMember> loadMember(Collection<? extends SelectedData> selectedMembers,EpbsModelCache modelCache,DimTypeBean dimTypeBean,AbstractMemberF7Parameter f7Parameter) {

        List<Long> ids = selectedMembers.stream().map(SelectedData::getId).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", ids);
        // The same id filter goes to all four entities; which map holds an id decides its kind
        // below.
        Map<Object, DynamicObject> memberMap = BusinessDataServiceHelper.loadFromCache(dimTypeBean.getMemberTreemodel(), "id,name,number,longnumber,shownumber,dimension,view,parent", qFilter.toArray());
        Map<Object, DynamicObject> propMap = BusinessDataServiceHelper.loadFromCache(f7Parameter.getCustomPropertyForm(), "id,name,number,datatype,timetype", qFilter.toArray());
        Map<Object, DynamicObject> propValueMap = BusinessDataServiceHelper.loadFromCache(f7Parameter.getCustomPropertyValueForm(), "id,name,number, property", qFilter.toArray());
        Map<Object, DynamicObject> enumValueMap = BusinessDataServiceHelper.loadFromCache(modelCache.getMetaDataEntity("epbs_enum_val"), "id,name,number", qFilter.toArray());

        List<EpbsSelectedMember> list = new ArrayList<>(10);
        for (SelectedData selectedData : selectedMembers) {
            Long id = selectedData.getId();
            DynamicObject dynamicObject = memberMap.get(id);
            EpbsSelectedMember selectedMember = null;
            // When an id is in several maps, the order is member, then property, property value,
            // enum value, and last the F7VarEnum.Cur variable.
            if (dynamicObject != null) {
                // Only member rows go through newMember, so a subclass gets its own type here; the
                // other kinds are always plain EpbsSelectedMember.
                selectedMember = newMember().ofMember(dynamicObject, "1");
            } else {
                dynamicObject = propMap.get(id);
                if (dynamicObject != null) {
                   selectedMember =  new EpbsSelectedMember().ofProp(dynamicObject.getLong("id"),dynamicObject,getPropType(dynamicObject),f7Parameter);
                } else {
                    dynamicObject = propValueMap.get(id);
                    if (dynamicObject != null) {
                        // A property value takes the id of its owning property from the row's
                        // property_id.
                        selectedMember =  new EpbsSelectedMember().ofProp(dynamicObject.getLong("property_id"),dynamicObject,"2",f7Parameter);
                    } else {
                        dynamicObject = enumValueMap.get(id);
                        if (dynamicObject != null) {
                            // An enum value row is loaded without a property link, so the property
                            // id comes from the selection itself.
                            selectedMember =  new EpbsSelectedMember().ofProp(selectedData.getPropId(),dynamicObject,"4",f7Parameter);
                        } else if (F7VarEnum.Cur.getId().equals(id)){
                            selectedMember =  new EpbsSelectedMember().ofVar(F7VarEnum.Cur.getId(), F7VarEnum.Cur.getNumber(),F7VarEnum.Cur.getName().getDescription(),f7Parameter);
                        }
                    }
                }
            }
            if (selectedMember != null) {
                // The selection settings are copied after the kind-specific fill, so they apply
                // alike to every kind.
                selectedMember.setFilterCondition(selectedData.getFilterCondition());
                selectedMember.setScope(selectedData.getScope());
                selectedMember.setOffset(selectedData.getOffset());
                selectedMember.setExclude(selectedData.isExclude());
                list.add(selectedMember);
            }


        }


        return list;
    }

    /**
     * Writes the key that loadMember(String,...) parses. Members, variables and property rows
     * (codes 5, 6, 7) give a bare id. Property values and enum values give "propId@id", e.g.
     * property 100 and value 200 give "100@200".
     */
    @Override
    public String getSelectPk() {
        if(getPropId()!=0){
            String propType = getPropType();
            if("6".equals(propType) || "7".equals(propType) || "5".equals(propType)){
                return String.valueOf(this.getId());
            }
            return getPropId() + "@" + this.getId();
        }
        return String.valueOf(this.getId());
    }


}
