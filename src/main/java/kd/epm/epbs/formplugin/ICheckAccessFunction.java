/*
 * Cancels opening a page that has no parent form, treated as reached by hyperlink, unless a
 * parameter setting or a JVM system property allows it. preOpenFormCheckAccess is meant to run
 * from a plugin's pre-open handler; the two other defaults decide the case and can be overridden.
 */
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.epm.epbs.business.licence.LicenceControl;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

public interface ICheckAccessFunction {

	default void preOpenFormCheckAccess(PreOpenFormEventArgs e){
		// Sources that are not a FormShowParameter pass unchecked.
		if (!(e.getSource() instanceof FormShowParameter)){
			return;
		}
		FormShowParameter formShowParameter = (FormShowParameter)e.getSource();

		if(isHyperlinkView(formShowParameter)){
			//通过超链接（目录树等）打开的界面，如未开启操作超链接的控制项，则不允许打开界面
			if(!isCanAccessByHyperlink()){
				e.setCancel( true );
				e.setCancelMessage(ResManager.loadKDString("不允许通过超链接直接打开页面。", "ICheckAccessFunction_1", "epm-epbs-formplugin"));
				// The same message is also passed to the licence message window.
				LicenceControl.setCustomLicWindowMsg(e, ResManager.loadKDString("不允许通过超链接直接打开页面。", "ICheckAccessFunction_1", "epm-epbs-formplugin"));
			}
		}
	}

	/**
	 * 是否通过超链接打开的页面
	 * @param formShowParameter 目标页面参数
	 * @return 是否通过超链接打开的页面
	 */
	default boolean isHyperlinkView(FormShowParameter formShowParameter){
		if(formShowParameter==null){
			return true;
		}
		if(StringUtils.isEmpty(formShowParameter.getParentFormId())){//父页面为空
			return true;
		}
		return false;
	}

	/**
	 * 是否允许通过超链接直接打开页面
	 * 控制项或者系统配置
	 * @return 是否允许通过超链接直接打开页面
	 */
	default boolean isCanAccessByHyperlink(){
		// Either the parameter setting read with id 0L or the system property set to "true" is
		// enough; the property defaults to "false".
		if(ParamSettingServiceHelper.getBoolean(0L, "isCanAccessByHyperlink")){
			return true;
		}
		if("true".equals(System.getProperty("epbs.dev.isCanAccessByHyperlink","false"))){
			return true;
		}
		return false;
	}
}
