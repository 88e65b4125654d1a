/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** What a page is opened with: form id, page ids, app, status, custom parameters, open style, close callback. */
public class FormShowParameter implements Serializable {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String serviceAppId;
    private String caption;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private boolean statusGiven;
    private Map<String, Object> customParams = new HashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId == null ? appId : serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
        this.statusGiven = true;
    }

    /** Whether the opener set the status (host plumbing: a record given with no status opens as itself, not as a copy). */
    public boolean isStatusGiven() {
        return statusGiven;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    private FormConfig formConfig;
    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    /** A plug-in the opened page gets besides those of its metadata. */
    /** A parameter of the form "formId" of the map names; the other entries are its custom parameters. */
    public static FormShowParameter createFormShowParameter(java.util.Map<String, Object> parameters) {
        FormShowParameter p = new FormShowParameter();
        parameters.forEach((k, v) -> {
            if ("formId".equals(k)) {
                p.setFormId((String) v);
            } else {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }
}
