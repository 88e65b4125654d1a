/*
 * Carries what a multi-select member selector returns: the chosen view, the resolved selection
 * beans and a map of extra return values keyed by name. The class is Serializable and is marked
 * with ISupportGZip. toString joins the selection list into one readable line for display.
 */
package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ISupportGZip;

public class MultiF7Result implements Serializable, ISupportGZip {

    private static final long serialVersionUID = 1L;

    private Long viewId;

    private String viewNumber;

    /**
     * Starts as an empty map, which the three-argument constructor and the setter replace.
     * getCustomReturnData(key) and putCustomReturnData use the map directly, so a null map passed
     * in makes them throw.
     */
    private Map<String, Object> customReturnData = new HashMap<>();

    /**
     * Stays null until it is set; toString treats a null list and an empty one alike.
     */
    private List<EpbsSelectedMember> selectedMemberList;

    public MultiF7Result(Long viewId) {
        this.viewId = viewId;
    }

    public MultiF7Result(Long viewId, String viewNumber) {
        this.viewId = viewId;
        this.viewNumber = viewNumber;
    }

    public MultiF7Result(Long viewId, String viewNumber, Map<String, Object> customReturnData) {
        this.viewId = viewId;
        this.viewNumber = viewNumber;
        this.customReturnData = customReturnData;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }


    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public List<EpbsSelectedMember> getSelectedMemberList() {
        return selectedMemberList;
    }

    public void setSelectedMemberList(List<EpbsSelectedMember> selectedMemberList) {
        this.selectedMemberList = selectedMemberList;
    }

    @Override
    public String toString() {
        // Each entry holds the exclusion prefix when excluded, then the name, then the offset (a
        // plus sign is added only when it is positive, and a negative number prints its own
        // minus), then the join word and the scope name unless the scope is ONLY. For example, A
        // with offset 2 and scope ONLY, then B with offset 0, give "A+2,B".
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(selectedMemberList)){
            String scopeJoin = ResManager.loadKDString("的", "MultiF7Result_1", "epm-epbs-formplugin",new Object[0]);
            for (EpbsSelectedMember m : selectedMemberList) {
                if (m.isExclude()) {
                    sb.append(ResManager.loadKDString("排除", "MultiF7Result_2", "epm-epbs-formplugin",new Object[0]));
                }
                sb.append(m.getName());
                if (m.getOffset()!=0){
                    sb.append(m.getOffset()>0?"+":"").append(m.getOffset());
                }
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(m.getScope());
                if (rangeEnum!=RangeEnum.ONLY){
                    sb.append(scopeJoin).append(rangeEnum.getName());
                }
                sb.append(",");
            }
            // Every entry ends with a comma, so the last one is dropped; a null or empty list
            // returns an empty string and never reaches this step.
            if (sb.lastIndexOf(",")== sb.length()-1){
                sb.deleteCharAt(sb.length()-1);
            }
        }
        return sb.toString();
    }

    public Map<String, Object> getCustomReturnData() {
        return customReturnData;
    }

    public void setCustomReturnData(Map<String, Object> customReturnData) {
        this.customReturnData = customReturnData;
    }

    public Object getCustomReturnData(String key) {
        return this.customReturnData.get(key);
    }

    public void putCustomReturnData(String key, Object value) {
        this.customReturnData.put(key, value);
    }
}
