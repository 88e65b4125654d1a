/*
 * Reads the business domain id passed in when the form was opened and checks that domain's
 * consolidation flag in the model cache.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

public interface IBizDataModelForm extends IBizModelForm {

    default long getBusinessdomainid() {
        Object businessdomainid = this.getView().getFormShowParameter().getCustomParam("businessdomainid");
        if (businessdomainid != null) {
            // The parameter can be of any type whose text is numeric, such as "123" or 123L.
            return Long.parseLong(businessdomainid.toString());
        }
        return 0L;
    }

    default boolean isDomainConsolidation() {
        return this.getModelCache().getBizModelDomainById(this.getBusinessdomainid()).isConsolidation();
    }
}
