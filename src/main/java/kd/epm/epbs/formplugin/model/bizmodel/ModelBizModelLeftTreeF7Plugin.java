/*
 * Supplies the left tree of a business model F7 picker: the context's model, domain and business
 * model filters come from a BizModelF7Parameter in the show parameters, and that context is handed
 * to ModelBizModelTreeBuilder.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.ModelBizModelTreeBuilder;
import kd.epm.epbs.business.model.bizmodel.f7.ModelBizModelTreeContext;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.treelist.AbstractLeftTreeF7Plugin;

/**
 * 业务模型树F7 树
 *
 */
public class ModelBizModelLeftTreeF7Plugin extends AbstractLeftTreeF7Plugin<ModelBizModelTreeContext> {

    private BizModelF7Parameter f7Parameter;

    public BizModelF7Parameter getF7Parameter() {
        if (f7Parameter == null) {
            // The result is kept in the field for later calls; if it is null, the parameter is
            // read again next time.
            f7Parameter = (BizModelF7Parameter) JSON.toJavaObject((JSON) getView().getFormShowParameter().getCustomParam("f7Parameter"), BizModelF7Parameter.class);
        }
        return f7Parameter;
    }

    @Override
    protected ModelBizModelTreeContext getDynamicTreeContext() {
        final ModelBizModelTreeContext modelBizModelTreeContext = new ModelBizModelTreeContext("epbs_model");
        final BizModelF7Parameter f7Parameter = this.getF7Parameter();
        // Without an F7 parameter, the context gets none of the three filters.
        if (f7Parameter != null) {
            Collection<Long> effectiveModelIds = ModelListHelper.getCtx(this.getView()).getEffectiveModelIds();
            QFilter qFilter = new QFilter("id", "in", effectiveModelIds);
            // The parameter's model filter is ANDed onto the effective-id filter, so it can only
            // narrow the set of models.
            QFilter modelQFilter = transformQfilterFromString(f7Parameter.getModelQFilter());
            if (modelQFilter != null) {
                qFilter.and(modelQFilter);
            }
            modelBizModelTreeContext.setModelQFilter(qFilter);
            // Domain and business model filters are passed through unchanged and are null when the
            // parameter leaves them empty.
            modelBizModelTreeContext.setDomainQFilter(this.transformQfilterFromString(f7Parameter.getDomainQFilter()));
            modelBizModelTreeContext.setBizModelQFilter(this.transformQfilterFromString(f7Parameter.getBizModelQFilter()));
        }
        return modelBizModelTreeContext;

    }

    private QFilter transformQfilterFromString(String qf) {
        // Empty or null text means no filter; otherwise the text must be in the serialized form
        // that QFilter.fromSerializedString reads.
        if (StringUtils.isEmpty(qf)) {
            return null;
        }
        return QFilter.fromSerializedString(qf);
    }

    @Override
    protected AbstractTreeBuilder getTreeBuilder(ModelBizModelTreeContext context) {
        return new ModelBizModelTreeBuilder(context);
    }
}
