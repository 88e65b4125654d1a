/*
 * Resolves a model id for a view, returning 0 when nothing is found. A BasedataEdit control named
 * modelSign is read from the model's "id"; otherwise custom params are tried in order
 * KEY_MODEL_ID, model, modelId, then the page cache entry KEY_MODEL_ID.
 */
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.epm.epbs.common.util.IDUtils;

public interface IModelId {

    default long getModelId(IFormView formView, String modelSign) {
        long modelId =0L;
        Control control = formView.getControl(modelSign);
        if(control instanceof BasedataEdit){
            // An empty basedata field leaves the result at 0 without trying the fallbacks.
            DynamicObject model = (DynamicObject) formView.getModel().getValue(modelSign);
            if(null != model){
                modelId = model.getLong("id");
            }
        }else{
            modelId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // Each fallback runs only while the previous lookup gave a null id per IDUtils.isNull.
            if(IDUtils.isNull(modelId)){
                modelId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("model"));
            }
            if(IDUtils.isNull(modelId)){
                modelId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("modelId"));
            }
            if (IDUtils.isNull(modelId)) {
                modelId = IDUtils.toLong(formView.getPageCache().get("KEY_MODEL_ID"));
            }
        }
        return modelId;
    }
}
