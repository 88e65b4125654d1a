/*
 * Opens the strategy execution log report in a new main tab and passes it a scheme id and an
 * optional single receiving target as custom parameters. getSchemeId and getTarBean read the same
 * keys back on the opened form. The target bean travels as a serialized string made by
 * ObjectSerialUtil, so both sides must use this class's keys and the same bean class.
 */
package kd.epm.epbs.formplugin.erp.log;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;
import kd.epm.epbs.business.erp.bean.McSchemeTarSelectBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 策略执行详细日志界面打开助手
 * 
 */
public class ErpMcExcuteDetailLogHelper {
	
	/**
	 * Key shared by openShow and getSchemeId; renaming it on one side only breaks the hand-over.
	 */
	protected static final String SCHEME_ID_KEY = "schemeId";
	protected static final String TAR_KEY = "tar_key";
	
	/**
	 * 
	 * @param plugin 当前界面插件
	 * @param schemeId 方案id
	 * @param bean 接收协议（单个）。Nullable
	 */
	public static void openShow(AbstractFormPlugin plugin, Long schemeId, McSchemeTarSelectBean bean) {
		ReportShowParameter reportShowParameter = new ReportShowParameter();
		reportShowParameter.setFormId("epbs_mc_execlog_rpt");
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(reportShowParameter, plugin.getView(),
				plugin.getView().getFormShowParameter().getAppId());
		
		// An unset id leaves the parameter absent, so getSchemeId on the opened form returns null
		// and no scheme is preset.
		if (IDUtils.isNotNull(schemeId)) {
			reportShowParameter.setCustomParam(SCHEME_ID_KEY, schemeId);
		}
		
		if (bean != null) {
			// The bean is stored as serialized bytes in string form, and getTarBean casts the
			// custom parameter to String to read it.
			reportShowParameter.setCustomParam(TAR_KEY, ObjectSerialUtil.toByteSerialized(bean));
		}
		plugin.getView().showForm(reportShowParameter);
	}
	
	public static McSchemeTarSelectBean getTarBean(FormShowParameter formShowParameter) {
		String customParam = (String)formShowParameter.getCustomParam(TAR_KEY);
		// If no target was passed or the string is empty, null is returned and the report keeps
		// its own target fields.
		if (StringUtils.isNotEmpty(customParam)) {
			return (McSchemeTarSelectBean) ObjectSerialUtil.deSerializedBytes(customParam);
		}
		
		return null;
	}
	
	public static Long getSchemeId(FormShowParameter formShowParameter) {
		return (Long)formShowParameter.getCustomParam(SCHEME_ID_KEY);
	}
	
}
