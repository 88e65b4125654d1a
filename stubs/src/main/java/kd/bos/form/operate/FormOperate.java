/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/** An operation of a page (save, delete, new, ...): a key, a type and what it does to the page's data. */
public class FormOperate {
    protected String operateKey;
    protected String type;
    protected IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Does the operation's work; an operation of no known type does nothing and succeeds. */
    public OperationResult invoke() {
        return new OperationResult();
    }
}
