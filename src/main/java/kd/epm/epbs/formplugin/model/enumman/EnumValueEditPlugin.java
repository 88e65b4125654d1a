/*
 * Drives the edit form for one enum value under an enum item of a model, in either add or edit
 * mode. The form status captured in initialize picks the branch taken. afterCreateNewData or
 * afterBindData choose which typed input field is shown and record its key in the page cache, and
 * getEnumValue later reads that key to turn the input into a string. On the add button, click
 * checks the number format, that a value was entered, and that number and name are unique. It then
 * builds or updates the record, keeping parent leaf flags, level, the "!"-joined long number and
 * sibling order consistent, and finally logs, invalidates the enum cache and closes.
 */
package kd.epm.epbs.formplugin.model.enumman;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;

public class EnumValueEditPlugin extends AbstractBasePlugIn implements IMetaDataEntity {

	private static Log LOG = LogFactory.getLog(EnumValueEditPlugin.class);

	/**
	 * Set in initialize from the show parameter; ADDNEW and EDIT select the branches in
	 * afterCreateNewData, afterBindData and click.
	 */
	private OperationStatus status = null;

	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance; the yyyy-MM-dd
	 * pattern both formats date values into the stored name and parses them back when editing.
	 */
	private static final ThreadLocal<DateFormat> threadLocalFormat = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

	@Override
	public void initialize() {
		super.initialize();
		this.status = this.getView().getFormShowParameter().getStatus();
		this.addItemClickListeners(new String[]{"toolbarap"});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These two keys are the controls that click distinguishes.
		this.addClickListeners(new String[]{"bar_cancel", "bar_add"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		try {
			Control control = (Control) evt.getSource();
			String key = control.getKey();
			// Cancel closes the form here, before any validation or save below.
			if ("bar_cancel".equals(key)) {
				this.getModel().setDataChanged(false);
				this.getView().close();
				return;
			}
			//检测编码
			String number = String.valueOf(this.getModel().getValue("number"));
			if (!NumberRuleUtils.checkNumberV2(number)) {
				this.getView().showTipNotification(NumberRuleUtils.getMessageV2(), 5000);
				return;
			}
			long modelId = getModelId();
			String datatype=(String)this.getModel().getValue("datatype");
			Long enumValueId = LongUtil.toLong(this.getModel().getValue("id"));
			boolean isText=EnumManDataTypeEnum.TXT.index.equals(datatype);
			// Reads whichever typed field changeType recorded; an empty result means nothing was
			// entered for the current data type.
			String enumName =this.getEnumValue();
			if(StringUtils.isEmpty(enumName)){
				this.getView().showTipNotification(ResManager.loadKDString("请按照数据类型，输入枚举值信息。","EnumValueEditPlugin_1","epm-epbs-formplugin",new Object[0]));
				return;
			}
			// 判断编码是否重复
			String enumItemID = (String) this.getView().getFormShowParameter().getCustomParam("enumitemKey");
			QFilter mFilter = new QFilter("model", "=", modelId);
			// Excluding the record's own id means an edit that keeps its number is not reported as
			// a duplicate.
			QFilter idFiter = new QFilter("id", "!=", enumValueId);
			QFilter numFilter = new QFilter("number", "=", number);
			QFilter enumItemFilter = new QFilter("enumitemid", "=", Long.parseLong(enumItemID));
			if (QueryServiceHelper.exists(getMetaDataEntity(this.getView(),"epbs_enum_val"), new QFilter[]{mFilter, idFiter,numFilter,enumItemFilter})) {
				this.getView().showTipNotification(ResManager.loadKDString("编码不能重复。","EnumValueEditPlugin_2","epm-epbs-formplugin",new Object[0]));
				return;
			}
			//判断名称是否重复
			QFilter numberFilter=new QFilter("enumitemid","=",Long.parseLong(enumItemID));
			numberFilter.and(idFiter);
			numberFilter.and(new QFilter("name","=",isText?((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue():enumName));
			if(QueryServiceHelper.exists(getMetaDataEntity(this.getView(),"epbs_enum_val"), numberFilter.toArray())){
				this.getView().showTipNotification(ResManager.loadKDString("名称不能重复。","EnumValueEditPlugin_3","epm-epbs-formplugin",new Object[0]));
				return;
			}
			DynamicObject src = null;
			long parentId = 0;
			// Only text values take a parent from the caller; for other types parentId stays 0 and
			// src stays null, so they are saved at level 1 with the number as long number.
			if(isText){
				parentId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("parent"));
				if (parentId != 0) {
					src = BusinessDataServiceHelper.loadSingle(parentId, getMetaDataEntity(this.getView(),"epbs_enum_val"));
				}
			}
			// 新增
			if ("bar_add".equals(((Control) evt.getSource()).getKey())) {
				if (OperationStatus.ADDNEW.equals(status)) {
					// Re-reads the enum item so that no value is added under an item deleted since
					// the form was opened.
					DynamicObject enumItem=BusinessDataServiceHelper.loadSingle(getMetaDataEntity(this.getView(),"epbs_enum_item"),"name", new QFilter[]{new QFilter("id","=",Long.parseLong(enumItemID))});
					if(enumItem==null){
						this.getView().showErrorNotification(ResManager.loadKDString("您选中的枚举项在系统中不存在，可能已经被删除。","EnumValueEditPlugin_4","epm-epbs-formplugin",new Object[0]));
						return;
					}
					DynamicObject target = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(this.getView(),"epbs_enum_val"));
					// Text values keep the full multilingual name from the form; other types wrap
					// the string from getEnumValue, so a date is saved in yyyy-MM-dd form.
					target.set("name", isText?this.getModel().getValue("name"):new LocaleString(enumName));
					target.set("parent", parentId);
					// A new value has no children yet, so it starts as a leaf; its parent, if any,
					// is set to non-leaf below.
					target.set("isleaf", 1);
					target.set("number", number);
					target.set("datatype", this.getModel().getValue("datatype"));
					target.set("enumitemid", Long.parseLong(enumItemID));
					target.set("model", modelId);
					target.set("enable", "1");
					// Places the value after its siblings: the highest dseq among values with the
					// same parent, model and enum item, plus one; e.g. siblings 1, 2 and 5 give 6,
					// and no siblings give 1.
					DynamicObjectCollection docs= QueryServiceHelper.query(getMetaDataEntity(this.getView(),"epbs_enum_val"), "dseq",new QFilter[]{new QFilter("parent","=",parentId), mFilter, enumItemFilter},"dseq desc");
					int maxSeq=!docs.isEmpty()?docs.get(0).getInt("dseq"):0;
					target.set("dseq", maxSeq+1);
					if (src != null) {
						src.set("isleaf", 0);
						// Long numbers join ancestor numbers with "!", e.g. parent "A01" and
						// number "B02" give "A01!B02" at the parent's level plus one; past 1900
						// characters the add stops before anything is saved.
						String longnumber = src.getString("longnumber") + "!" + number;
						if (longnumber.length() > 1900) {
							this.getView().showErrorNotification(
									ResManager.loadKDString("层级已达最大值。", "EnumItemEditPlugin_5", "epm-epbs-formplugin"));
							return;
						}
						target.set("longnumber", longnumber);
						target.set("level", src.getInt("level") + 1);
					} else {
						target.set("level", 1);
						target.set("longnumber", number);
					}
					target.set("creator", Long.parseLong(RequestContext.get().getUserId()));
					target.set("createtime", TimeServiceHelper.now());
					target.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
					target.set("modifytime", TimeServiceHelper.now());
					DynamicObject finalSrc = src;
					// The parent's leaf flag and the new record are saved in the same callback,
					// parent first.
					TXUtils.requiresNew("bar_add", k->{
						if (finalSrc != null) {
							SaveServiceHelper.save(new DynamicObject[] { finalSrc });
						}
						SaveServiceHelper.save(new DynamicObject[]{ target });
					});
					// Locale.ENGLISH keeps the lower-casing independent of the server's default
					// locale.
					String appNum = ModelCacheHelper.getModel(modelId).getSrcAppNum().toLowerCase(Locale.ENGLISH);
					OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.ADD,
							OperationMsgUtil.getSaveSucTipWithNumber(number));
					this.getView().showSuccessNotification(
							ResManager.loadKDString("保存成功。", "EnumItemEditPlugin_3", "epm-epbs-formplugin"));
					// The cache entry for this enum item is invalidated only after the save has
					// gone through.
					EpbsEnumCacheHelper.invalidate(Long.parseLong(enumItemID));
				} else if (OperationStatus.EDIT.equals(status)) {
					// The stored record is loaded by the form's id, and its old parent, long
					// number and level are captured before any change because they drive the
					// re-linking of descendants below.
					DynamicObject target = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"),getMetaDataEntity(this.getView(),"epbs_enum_val"));
					long oldPid = target.getLong("parent.id");
					String oldLongNumber = target.getString("longnumber");
					int oldLevel = target.getInt("level");
					target.set("number", this.getModel().getValue("number"));
					target.set("name", isText?this.getModel().getValue("name"):new LocaleString(enumName));
					target.set("parent", parentId);
					DynamicObject finalSrc = src;
					long finalParentId = parentId;
					// Level and long number are recomputed from the current parent, and that
					// parent is marked non-leaf, even when the parent did not change.
					TXUtils.requiresNew("bar_add", k->{
						if (finalSrc != null) {
							target.set("longnumber", finalSrc.getString("longnumber") + "!" + number);
							target.set("level", finalSrc.getInt("level") + 1);
							
							finalSrc.set("isleaf", 0);
							SaveServiceHelper.save(new DynamicObject[]{finalSrc});
						}else{
							target.set("level", 1);
							target.set("longnumber", number);
						}
						// Only a change of parent moves the subtree: the old parent becomes a leaf
						// if it has no other children, the record goes to the end of its new
						// siblings, and each descendant is rewritten.
						if(finalParentId!=oldPid){
							QFilter oFilter = new QFilter("parent", "=", oldPid);
							oFilter.and(new QFilter("id", "!=", target.getLong("id")));
							if(!QueryServiceHelper.exists(getMetaDataEntity(this.getView(),"epbs_enum_val"), oFilter.toArray())){
								DynamicObject oldParent=BusinessDataServiceHelper.loadSingle(oldPid,getMetaDataEntity(this.getView(),"epbs_enum_val"));
								oldParent.set("isleaf", 1);
								SaveServiceHelper.save(new DynamicObject[]{oldParent});
							}

							DynamicObjectCollection docs= QueryServiceHelper.query(getMetaDataEntity(this.getView(),"epbs_enum_val"), "dseq",new QFilter[]{new QFilter("parent","=",finalParentId), mFilter, enumItemFilter},"dseq desc");
							int maxSeq=!docs.isEmpty()?docs.get(0).getInt("dseq"):0;
							target.set("dseq", maxSeq+1);

							// Descendants are matched by the old long number followed by "!", so a
							// sibling whose number merely starts with the same text is not picked
							// up.
							QFilter lFilter = new QFilter("longnumber", "like", oldLongNumber + "!%");
							DynamicObject[] child = BusinessDataServiceHelper.load(getMetaDataEntity(this.getView(),"epbs_enum_val"), "longnumber,level", new QFilter[] { mFilter,enumItemFilter, lFilter });
							// Each descendant shifts by the same amount as the moved record; e.g.
							// a record at level 3 moved under a level-1 parent gives levelDif -2,
							// so a child at level 4 becomes 4 - 2 + 1 = 3, and moved to the top
							// levelDif is -3 and that child becomes 2.
							int levelDif = finalSrc == null ? -oldLevel : finalSrc.getInt("level") - oldLevel;
							for (DynamicObject c : child) {
								c.set("longnumber", c.getString("longnumber").replaceFirst(oldLongNumber, target.getString("longnumber")));
								c.set("level", c.getInt("level") + levelDif + 1);
							}
							SaveServiceHelper.save(child);
						}
						target.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
						target.set("modifytime", TimeServiceHelper.now());
						SaveServiceHelper.save(new DynamicObject[]{target});
					});
					String appNum = ModelCacheHelper.getModel(modelId).getSrcAppNum().toLowerCase(Locale.ENGLISH);
					OperationLogUtil.writeLog(appNum, this.getView().getEntityId(), OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number));
					this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "EnumItemEditPlugin_4", "epm-epbs-formplugin"));
					EpbsEnumCacheHelper.invalidate(Long.parseLong(enumItemID));
				}

			} else if ("bar_cancel".equals(((Control) evt.getSource()).getKey())) {
				this.getModel().setDataChanged(false);
				this.getView().close();
			}
			// After a save the parent form receives "refreshEntry" so it can reload its entries.
			this.getView().returnDataToParent("refreshEntry");
			// 新增成功后不曾在修改
			this.getModel().setDataChanged(false);
			this.getView().close();
			return;
		} catch (Exception e) {
			// Any failure, including the parse and cast errors above, is logged and rethrown as a
			// KDBizException carrying only the message.
			LOG.error(e);
			throw new KDBizException(e.getMessage());
		}
	}


	private long getModelId() {
		// 模型
		long modelId = (long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		EpbsModelCacheHelper.get(modelId);
		return modelId;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// All three typed inputs start hidden; changeType then reveals the one that matches the
		// data type.
		this.getView().setVisible(false, new String[] { "name_double" });
		this.getView().setVisible(false, new String[] { "name_date" });
		this.getView().setVisible(false, new String[] { "name_decimal6" });
		if (OperationStatus.ADDNEW.equals(status)) {
			// In add mode the enum item and data type come from the caller and are locked, so a
			// new value cannot be moved to another item or type here.
			String enumitemId=(String) this.getView().getFormShowParameter().getCustomParam("enumitemKey");
			getPageCache().put("enumitemID", enumitemId);
			this.getModel().setValue("enumitemid", enumitemId);
			this.getView().setEnable(false, new String[] {"enumitemid" });
			String datatype= (String) this.getView().getFormShowParameter().getCustomParam("datatype");
			this.getModel().setValue("datatype", datatype);
			this.getView().setEnable(false, new String[] {"datatype" });
			changeType(datatype);
		}
	}

	/**
	 * Returns an empty string when the recorded field is null or, for the multilingual name, has
	 * no entries; otherwise the current-locale text for name, yyyy-MM-dd for name_date, and
	 * String.valueOf for the numeric fields.
	 */
	protected String getEnumValue(){
		String enumIdentity = (String) getPageCache().get("name");
		Object value=this.getModel().getValue(enumIdentity);
		if(value==null || ("name".equals(enumIdentity) && ((OrmLocaleValue)value).size()<=0)){
			return "";
		}
		if("name".equals(enumIdentity)){
			value=((OrmLocaleValue)value).getLocaleValue();
		}
		return "name_date".equals(enumIdentity)?threadLocalFormat.get().format(value):String.valueOf(value);
	}
	
	/**
	 * Stores the visible field key under the page cache key "name"; "name" is hidden first and the
	 * chosen key shown after, so for type "3" the multilingual name ends up visible.
	 */
	protected void changeType(String dateType) {
		String enumIdenty = getEnumidenty(dateType);
		getPageCache().remove("name");
		getPageCache().put("name", getEnumidenty(dateType));
		this.getView().setVisible(false, new String[]{"name"});
		this.getView().setVisible(true,new String[]{enumIdenty});
	}

	/**
	 * Maps the data type code to an input field key: "1" and "5" to name_double, "2" to
	 * name_decimal6, "4" to name_date, and "3" or any other code to name; a null code throws from
	 * the switch.
	 */
	private String getEnumidenty(String dateType) {
		String enumvalue = "name";
		switch (dateType) {
			case "1":
				enumvalue = enumvalue + "_double";
				break;
			case "2":
				enumvalue = enumvalue + "_decimal6";
				break;
			case "3":
				enumvalue = enumvalue + "";
				break;
			case "4":
				enumvalue = enumvalue + "_date";
				break;
			case "5":
				enumvalue = enumvalue + "_double";
				break;
			default:
				break;
		}
		return enumvalue;
	}

	/**
	 * Type "3" shows the current-locale text; other types take the first non-empty of zh_CN, zh_TW
	 * and en, and fall back to any stored translation when all three are empty.
	 */
	private void setEnumValue() {
		this.getView().setVisible(false, new String[] { "name_double" });
		this.getView().setVisible(false, new String[] { "name_date" });
		this.getView().setVisible(false, new String[] { "name_decimal6" });
		String dateType = (String) this.getModel().getValue("datatype");
		this.changeType(dateType);
		String value = "";
		OrmLocaleValue enumvalue = (OrmLocaleValue) this.getModel().getValue("name");
		if("3".equals(dateType)) {
			value=enumvalue.getLocaleValue();
		}else if(StringUtils.isNotEmpty(enumvalue.getLocaleValue_zh_CN())){
			value = enumvalue.getLocaleValue_zh_CN();
		}else if(StringUtils.isNotEmpty(enumvalue.getLocaleValue_zh_TW())){
			value = enumvalue.getLocaleValue_zh_TW();
		}else{
			value = enumvalue.getLocaleValue_en();
		}
		if(StringUtils.isEmpty(value)) {
			value = enumvalue.values().iterator().next();
		}

		// Type "4" is parsed back from yyyy-MM-dd into a date; a string that does not parse leaves
		// the field unset.
		try {
			Object param ="4".equals(dateType)?threadLocalFormat.get().parse(value):value;
			this.getModel().setValue(getPageCache().get("name"), param);
		}catch (ParseException ex){
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (OperationStatus.EDIT.equals(status)) {
			// Editing locks number, enum item and data type, so only the value itself can be
			// changed on the form.
			this.getView().setEnable(false, new String[]{"number" });
			this.getView().setEnable(false, new String[] {"enumitemid" });
			this.getView().setEnable(false, new String[] {"datatype" });
			
			// setEnumValue writes into the model, which is why the change flag has to be reset
			// right after it.
			setEnumValue();
			// 编辑页面未曾修改
			this.getModel().setDataChanged(false);
		}
	}
}
