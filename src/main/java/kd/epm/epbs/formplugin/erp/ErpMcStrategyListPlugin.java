package kd.epm.epbs.formplugin.erp;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 集成平台--集团集成--策略中心--策略定义
 *
 */
public class ErpMcStrategyListPlugin extends AbstractBaseListPlugin {
}
