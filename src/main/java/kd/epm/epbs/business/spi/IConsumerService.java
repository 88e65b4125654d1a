package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * A page plug-in that answers messages from the pages it works with.
 */
public interface IConsumerService {
    EpbsOperationResult receiveMessage(IContext context);
}
