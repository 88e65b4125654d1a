package kd.epm.epbs.formplugin.model.currencyf7;

import kd.epm.epbs.formplugin.treelist.CommonSelectedF7Plugin;

/**
 * @Description 币种F7
 **/
public class CurrencySelectedF7Plugin extends CommonSelectedF7Plugin {
}
