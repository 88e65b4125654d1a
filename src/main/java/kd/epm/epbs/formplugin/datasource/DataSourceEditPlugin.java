/*
 * Backs the data source edit form: it fills defaults for new records, decrypts stored credentials
 * for editing, tests the OLAP connection on demand, and logs and clears the cache after a save.
 * beforeDoOperation rebuilds the dataconnect field from server address and port before an
 * operation runs, and the test button reads that field as last stored. When a model record already
 * references the data source, beforeBindData locks the connection fields and the save button. The
 * edit form is opened from the list, which refreshes itself when the form closes after a
 * successful save.
 */
package kd.epm.epbs.formplugin.datasource;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.ds.DatasourceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.ds.DatasourceModel;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

public class DataSourceEditPlugin extends AbstractBasePlugIn {
	private static final String SERVERADDRESS = "serveraddress";

	private static final String DATACONNECT = "dataconnect";

	private static final String NUMBER = "number";

	private static final String NAME = "name";

	@Override
	public void initialize() {
		// Registers toolbar item clicks and the test button's click, so itemClick and click
		// receive them.
		this.addItemClickListeners("toolbarap");
		this.addClickListeners("baritemtest");
	}

	/**
	 * 为新增时赋值
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only new records get the isolation app number derived from the app that opened the form;
		// existing records keep their stored value.
		if(this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW){
			this.getModel().setValue("appnum", DatasourceHelper.getIsolationAppNum(this.getView().getFormShowParameter().getAppId()));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control cm = (Control) evt.getSource();
		String key = cm.getKey();
		// checktest tells whether the connection succeeded, and only then is the validation log
		// entry below written.
		if("baritemtest".equals(key)) {
			String number = String.valueOf(this.getModel().getDataEntity().get(NUMBER));
			Object name = this.getModel().getDataEntity().get(NAME);
			String connect = String.valueOf(this.getModel().getValue(DATACONNECT));
			String username = String.valueOf(this.getModel().getValue("username"));
			String password = String.valueOf(this.getModel().getValue("password"));

			boolean online = checktest(number,connect,username,password);

			// Both branches need a successful test; the message carrying the number is used only
			// when a name is also present.
			if(online && number != null && name != null) {
				OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.VALIDATE, new MultiLangEnumBridge("%1$s 验证成功", "DataSourceEditPlugin_2", "epm-epbs-formplugin", number));
			} else if (online) {
				OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.VALIDATE, new MultiLangEnumBridge("验证成功", "DataSourceEditPlugin_3", "epm-epbs-formplugin"));
			}

		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
			// A null operation result counts as a failure and falls through to the failure log
			// entry.
			if(afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
				// Ids of the records actually saved; the cache clearing and the reload below both
				// use them.
				List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();

				// 清除缓存
				DataConnectCacheUtil.clearDataSourceCache(successPkIds);

				// 记录日志
				DynamicObject[] load = BusinessDataServiceHelper.load("epbs_datasource", "number,name", new QFilter[]{new QFilter("id", "in", successPkIds)});
				// Number is reloaded from the database so each saved record gets its own save log
				// entry naming its code.
				for(DynamicObject dynamicObject : load) {
					OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(dynamicObject.getString("number")));
				}

				// Closing the form fires the list's close callback, which refreshes the list.
				this.getView().close();
			} else {
				OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.SAVE, new MultiLangEnumBridge("新增保存失败", "DataSourceEditPlugin_6", "epm-epbs-formplugin"));
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		BaseShowParameter base = (BaseShowParameter) this.getView().getFormShowParameter();
		if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
			// New records take the current tenant code and account id; setDataChanged(false)
			// afterwards keeps these defaults alone from marking the form as modified.
			this.getModel().setValue("accountnumber",RequestContext.get().getTenantCode());
			this.getModel().setValue("accountid",RequestContext.get().getAccountId());
			this.getModel().setDataChanged(false);
		}
		else {//点击修改按钮
			// 数据源已被体系引用时
			Object pkid = base.getPkId();
			// checkquote looks for any model record naming this data source in either its
			// datasource or its mddxds field.
			boolean exist = checkquote(pkid);
			if (exist) {//将某些值设为禁用,保存按钮设为不可用
				// A referenced data source keeps its connection settings: the save button and the
				// identifying and connection fields are disabled, and the model is marked
				// unchanged.
				getView().setEnable(false,
						new String[] { "baritemsave", "number", "name", "description", "serveraddress","port","username","password" });
				getModel().setDataChanged(Boolean.FALSE);
			}
		}

	}
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		String username = (String) this.getModel().getValue("username");
		String password = (String) this.getModel().getValue("password");
		// Stored credentials are AES-encrypted. In EDIT they are decrypted into the fields so the
		// user sees and edits plain values, and marking the data unchanged stops this swap from
		// counting as an edit.
		if (status == OperationStatus.EDIT) {
			if (StringUtils.isNotEmpty(username)) {
				getModel().setValue("username", EncryptUtils.aesDecrypt(username));
			}
			if (StringUtils.isNotEmpty(password)) {
				getModel().setValue("password", EncryptUtils.aesDecrypt(password));
			}
			getModel().setDataChanged(false);
		}
	}


	private boolean checktest(String number, String connect, String username, String password) {
		String serverAddress = (String) this.getModel().getValue(SERVERADDRESS);
		// If any of the four required values is empty, the test stops with a tip and returns false
		// without contacting the server.
		if(StringUtils.isEmpty(connect) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password) || StringUtils.isEmpty(serverAddress)) {
			this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。", "DataSourceEditPlugin_7", "epm-epbs-formplugin"));
			return false;
		}

		long id = this.getModel().getDataEntity().getLong("id");
		// An id of zero means the record has not been saved yet, so only a saved record is passed
		// by number to the connection cache check.
		if (id != 0) {
			DataConnectCacheUtil.checkDataSource(number);
		}
		// In EDIT and ADDNEW the form already holds plain values; otherwise username and password
		// pass through aesDecrypt before the connection model is built.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		boolean plain = status == OperationStatus.EDIT || status == OperationStatus.ADDNEW;
		DatasourceModel datasourceMode = new DatasourceModel(connect, plain ? username : EncryptUtils.aesDecrypt(username), plain ? password : EncryptUtils.aesDecrypt(password));

		// The form's type value selects the DataSourceTypeEnum that the online test uses.
		datasourceMode.setDataSourceType(DataSourceTypeEnum.getDataSourceType((String) this.getModel().getValue("type")));
		// The result drives both the notification below and the caller's decision to write a
		// validation log entry.
		boolean isonline = OlapManagerHelper.testIsOnline(datasourceMode);

		if(isonline) {
			this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DataSourceEditPlugin_8", "epm-epbs-formplugin"));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("连接失败。", "DataSourceEditPlugin_9", "epm-epbs-formplugin"));
		}
		return isonline;
	}
	private boolean checkquote(Object obj) {
		// Matches models that use this data source either as datasource or as mddxds; exists only
		// reports whether any such record is present.
		QFilter qf = (new QFilter("datasource", "=", obj)).or("mddxds", "=", obj);

		return QueryServiceHelper.exists("epbs_model", qf.toArray());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String serveraddress = String.valueOf(this.getModel().getValue(SERVERADDRESS));
		String port = String.valueOf(this.getModel().getValue("port"));
		// The URL is built only when both parts are non-empty, so a blank port leaves the previous
		// dataconnect value in place. Otherwise host and port are joined as host:port after the
		// http scheme and before the fixed service path. This runs before every operation, not
		// only save.
		if (StringUtils.isNotEmpty(serveraddress) && StringUtils.isNotEmpty(port)) {
			this.getModel().setValue(DATACONNECT, "http://" + serveraddress + ":" + port + "/bos-olap-webserver/services/httpolap");
		}
	}

}
