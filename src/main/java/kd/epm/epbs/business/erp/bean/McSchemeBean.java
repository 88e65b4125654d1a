/*
 * Holds one row of a distribution scheme as read at construction time. Every field is final and
 * filled once by the constructor, so a later change to the row is not reflected here.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A distribution scheme (epbs_mc_disscheme): the source model and business model, the app family and
 * the current batch.
 */
public class McSchemeBean implements Serializable {
    private final long id;
    private final String number;
    private final String name;
    private final Long modelId;
    private final String appType;
    private final Long bizModelId;
    private final Long batchId;

    /**
     * Reads id, number, name, model, apptype, bizmodel and batchid from the row, so the row passed
     * in must carry each of these properties.
     */
    public McSchemeBean(DynamicObject scheme) {
        this.id = scheme.getLong("id");
        this.number = scheme.getString("number");
        this.name = scheme.getString("name");
        this.modelId = scheme.getLong("model");
        this.appType = scheme.getString("apptype");
        this.bizModelId = scheme.getLong("bizmodel");
        this.batchId = scheme.getLong("batchid");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getAppType() {
        return appType;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getBatchId() {
        return batchId;
    }
}
