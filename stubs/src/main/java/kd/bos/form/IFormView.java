/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/** An open page: its parameters, data model, controls, page cache and what it sends to the browser. */
public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    <T> T getService(Class<T> type);

    /**
     * Gives the page a service. The stand-in's page keeps its own services, which hold its state already
     * (a page cache made anew for the page changes nothing).
     */
    default void addService(Class<?> type, Object service) {
    }

    /** The page's status (new, edit, view) from now on. */
    default void setStatus(kd.bos.bill.OperationStatus status) {
        getFormShowParameter().setStatus(status);
        host.Client.record(this, "status " + status);
    }

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    /** Shows what an operation did: its errors when it failed. */
    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    /** A message box with a detail text. */
    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** A confirm with a detail text, a kind, button captions and a value handed back with the answer. */
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                     java.util.Map<Integer, String> buttonNames, String customValue);

    /** A confirm with a detail text, a kind and button captions. */
    default void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                             java.util.Map<Integer, String> buttonNames) {
        showConfirm(msg, detail, options, type, listener, buttonNames, null);
    }

    /** Runs an operation of the page, as a click on a button bound to it would. */
    kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey);

    /** Opens an address in the browser. */
    void openUrl(String url);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String msg, Integer duration);

    void setFormTitle(kd.bos.dataentity.entity.LocaleString title);

    void addCustomControls(String... keys);

    void updateControlMetadata(String key, Map<String, Object> properties);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    /** Sends a row of an entry grid again (the stand-in sends the grid). */
    default void updateView(String key, int row) {
        updateView(key);
    }

    void updateView();

    void returnDataToParent(Object data);

    Object getReturnData();

    void download(String url);

    void close();

    void activate();

    void sendFormAction(IFormView view);

    /** Asks the browser to call the page back under this name (clientCallBack) once this request is done. */
    void addClientCallBack(String name);

    /** A loading mask over the page, with a text. */
    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();
}
