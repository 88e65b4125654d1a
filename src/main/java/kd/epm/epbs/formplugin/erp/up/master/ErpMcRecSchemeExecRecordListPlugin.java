package kd.epm.epbs.formplugin.erp.up.master;

import kd.epm.epbs.formplugin.erp.up.AbstractErpMcRptSchemeExecRecordListPlugin;

/**
  * @Description： ERP-接收方案执行记录列表插件
 */
public class ErpMcRecSchemeExecRecordListPlugin extends AbstractErpMcRptSchemeExecRecordListPlugin {



}
