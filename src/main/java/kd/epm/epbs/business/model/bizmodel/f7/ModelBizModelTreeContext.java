package kd.epm.epbs.business.model.bizmodel.f7;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.DynamicTreeContext;

/**
 * The tree of the business-model selector: the models (of the context's entity, epbs_model), their
 * business domains and the business models of each domain, each level narrowed by its filter (none when
 * null).
 */
public class ModelBizModelTreeContext extends DynamicTreeContext {
    private QFilter modelQFilter;
    private QFilter domainQFilter;
    private QFilter bizModelQFilter;

    public ModelBizModelTreeContext(String baseEntityId) {
        super(baseEntityId);
    }

    public QFilter getModelQFilter() {
        return modelQFilter;
    }

    public void setModelQFilter(QFilter modelQFilter) {
        this.modelQFilter = modelQFilter;
    }

    public QFilter getDomainQFilter() {
        return domainQFilter;
    }

    public void setDomainQFilter(QFilter domainQFilter) {
        this.domainQFilter = domainQFilter;
    }

    public QFilter getBizModelQFilter() {
        return bizModelQFilter;
    }

    public void setBizModelQFilter(QFilter bizModelQFilter) {
        this.bizModelQFilter = bizModelQFilter;
    }
}
