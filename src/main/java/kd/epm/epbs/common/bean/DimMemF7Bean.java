package kd.epm.epbs.common.bean;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

/**
 * What a member selector of another app is opened with: the model, the dimension and the members picked
 * before. Its text (toString) is the JSON the selector page reads back.
 */
public class DimMemF7Bean implements Serializable {
    private long modelId;
    private String dimNumber;
    private String selectedMembers;

    public DimMemF7Bean() {
    }

    public DimMemF7Bean(long modelId, String dimNumber) {
        this.modelId = modelId;
        this.dimNumber = dimNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getSelectedMembers() {
        return selectedMembers;
    }

    public void setSelectedMembers(String selectedMembers) {
        this.selectedMembers = selectedMembers;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
