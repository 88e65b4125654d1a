package kd.epm.epbs.formplugin.upgradenotice;

/**
 * 升级说明-基础资料处理器
 */
public class EpbsUpgradeMainPageFormPlugin extends EpbsUpgradeAppPagePlugin {

}
