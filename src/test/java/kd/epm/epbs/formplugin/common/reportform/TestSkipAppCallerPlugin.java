/*
 * Acts as both the launcher and the receiver of the cross-app picker. Clicking btnf7 asks
 * SkipAppF7ClickHelper to open the picker for dimension ENT of model 10 under the key ent_pick.
 * receiveMessage then writes the returned operation key and data into the picked field.
 */
package kd.epm.epbs.formplugin.common.reportform;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.DimMemF7Bean;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * A page that opens the cross-app member picker for the organisations of model 10 and keeps what comes back.
 */
public class TestSkipAppCallerPlugin extends AbstractFormPlugin implements IPluginProviderService, IConsumerService {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnf7");
    }

    @Override
    public void click(EventObject evt) {
        SkipAppF7ClickHelper.clickDimMemberF7(this, new DimMemF7Bean(10L, "ENT"), "ent_pick", false);
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        // The key and data are joined by one space, which is the exact form
        // SkipAppF7ClickHelperTest compares against.
        getModel().setValue("picked", context.getOpKey() + " " + context.getData());
        return new EpbsOperationResult();
    }
}
