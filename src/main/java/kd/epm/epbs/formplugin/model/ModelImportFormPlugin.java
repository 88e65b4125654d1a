/*
 * Shows progress from two model values, total and sync, on the progressbarap bar: each progress
 * event sets the percentage and its label, and at 100 the bar shows a completion text and stops.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class ModelImportFormPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener, ProgresssListener {

    public static final Log log = LogFactory.getLog(ModelImportFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

        int total = (int) getModel().getValue("total");
        int sync = (int) getModel().getValue("sync");
        // Integer division truncates, so for example sync 13 of total 40 gives 1300 / 40 = 32.
        int progress = sync * 100 / total;
        progressEvent.setProgress(progress);
        ProgressBar progressBar = this.getControl("progressbarap");
        // Only an exact 100 stops the bar; any other value just shows the number followed by "%".
        if (progress == 100) {
            progressBar.setPercent(progress, ResManager.loadKDString("同步完成", "ModelImportFormPlugin_1",
                    "epm-epbs-formplugin"));
            progressBar.stop();
        } else {
            progressBar.setPercent(progress, progress + "%");
        }

    }
}
