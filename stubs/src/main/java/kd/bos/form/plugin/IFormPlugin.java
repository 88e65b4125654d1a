/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** The events a page's plug-ins hear, in the order the host fires them when a page opens. */
public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    /** The page loads a record's data (before afterLoadData). */
    default void loadData(kd.bos.entity.datamodel.events.LoadDataEventArgs e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    /** Rows were added to an entry of the page. */
    default void afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void pageRelease(EventObject e) {
    }

    default void destory() {
    }

    /** The browser calls back under a name the page gave it. */
    default void clientCallBack(kd.bos.form.events.ClientCallBackEvent e) {
    }
}
