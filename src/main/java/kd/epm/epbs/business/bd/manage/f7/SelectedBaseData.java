package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;

/**
 * A base-data record picked in a selector. Picked in a tree, it also knows the node it will have in the
 * tree it goes to and the node of its parent there.
 */
public class SelectedBaseData implements Serializable {
    private String nodeId;
    private String parentNodeId;
    private Long id;
    private String name;
    private String number;

    public SelectedBaseData() {
    }

    public SelectedBaseData(String nodeId, String parentNodeId, Long id, String name, String number) {
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
