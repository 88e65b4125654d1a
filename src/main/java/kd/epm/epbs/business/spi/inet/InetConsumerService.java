package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.business.spi.IConsumerService;

/**
 * A child page's plug-in that answers the messages of the page it is embedded in.
 */
public interface InetConsumerService extends IConsumerService {
}
