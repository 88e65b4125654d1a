/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/** Hears the answer to a confirm. */
public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent evt);
}
