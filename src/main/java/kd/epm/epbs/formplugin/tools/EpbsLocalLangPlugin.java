/*
 * Shows the same multilingual text in different ways for manual checking, one button per way,
 * through confirm dialogs or tip notifications. Some buttons read the form field
 * mulilangtextfield. Others read the name of the epbs_dimtype record whose number is Entity,
 * either as a plain object, as JSON, or through the locale-string accessors. Two buttons show the
 * current language or a class-level list of localized dimension names.
 */
package kd.epm.epbs.formplugin.tools;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class EpbsLocalLangPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        // Each of the nine keys is handled by its own if block in click rather than an else-if
        // chain. Since the keys are distinct, at most one block runs per click.
        this.addClickListeners(new String[]{"buttonap"});
        this.addClickListeners(new String[]{"buttonap1"});
        this.addClickListeners(new String[]{"buttonap11"});
        this.addClickListeners(new String[]{"buttonap111"});
        
        this.addClickListeners(new String[]{"buttonap2"});
        this.addClickListeners(new String[]{"buttonap3"});
        this.addClickListeners(new String[]{"buttonap1111"});
        this.addClickListeners(new String[]{"buttonap4"});
        this.addClickListeners(new String[]{"buttonap5"});
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        Object mulilangtextfield = getModel().getValue("mulilangtextfield");

        // A direct cast to String; if the field holds a non-String value, the ClassCastException
        // is caught and its text is shown instead.
        if("buttonap".equals(key)){
            try{
                this.getView().showConfirm( (String) mulilangtextfield, MessageBoxOptions.OKCancel);
            }catch (Exception e){
                this.getView().showConfirm("not support String====> error:"+e, MessageBoxOptions.OKCancel);
            }
        }

        if("buttonap1".equals(key)){
                // This block and the buttonap11 block cast to OrmLocaleValue without a try, so a
                // failing cast leaves click with the exception.
                this.getView().showConfirm( ((OrmLocaleValue) mulilangtextfield).getLocaleValue(), MessageBoxOptions.OKCancel);
        }

        if("buttonap11".equals(key)){
            this.getView().showConfirm( ((OrmLocaleValue) mulilangtextfield).getDefaultItem(), MessageBoxOptions.OKCancel);
    }

        // The record is loaded on every click, before any key is checked. If no record matches,
        // copyFrom is null, and only the blocks wrapped in try absorb the resulting exception.
        DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle("epbs_dimtype","id,number,status,name",
                new QFilter("number", "=", "Entity").toArray());

        if("buttonap111".equals(key)){
            try{
                this.getView().showConfirm( (String) copyFrom.get("name"), MessageBoxOptions.OKCancel);
            }catch (Exception e){
                this.getView().showConfirm( "buttonap111===>error", MessageBoxOptions.OKCancel);
            }
        }

        if("buttonap2".equals(key)){
            this.getView().showConfirm( SerializationUtils.toJsonString(copyFrom.get("name")), MessageBoxOptions.OKCancel);
        }


        // Four separate try blocks, so a failure in one accessor still lets the later
        // notifications be attempted.
        if("buttonap3".equals(key)){


            
            try{
                this.getView().showTipNotification( "String====>" + copyFrom.get("name"));
            }catch (Exception e){
                this.getView().showTipNotification( "String====>error" + e);
            }

           

            try{
                this.getView().showTipNotification("getLocaleValue====>" + (String) copyFrom.getLocaleString("name").getLocaleValue());
            }catch (Exception e){
                this.getView().showTipNotification("getLocaleValue====>error" + e);
            }

          

            try{
                this.getView().showTipNotification("DefaultItem====>" + (String) copyFrom.getLocaleString("name").getDefaultItem());
            }catch (Exception e){
                this.getView().showTipNotification("DefaultItem====>error" + e);
            }

            try{
                // The current language's string form is used as the item key into the locale
                // string.
                String lang = Lang.get().toString();
                this.getView().showTipNotification("Lang====>" + (String) copyFrom.getLocaleString("name").getItem(lang));
            }catch (Exception e){
                this.getView().showTipNotification("Lang====>error" + e);
            }
        }

        if("buttonap1111".equals(key)){
            this.getView().showConfirm(Lang.get().toString(), MessageBoxOptions.OKCancel);
        }

        // buttonap4 and buttonap5 both show element 0, the Entity name.
        if("buttonap4".equals(key) ){
            this.getView().showConfirm( defaultDimainDimNameList.get(0), MessageBoxOptions.OKCancel);
        }

        if("buttonap5".equals(key) ){
            this.getView().showConfirm( defaultDimainDimNameList.get(0), MessageBoxOptions.OKCancel);
        }
    }

    /**
     * Built once during class initialization, so the three names are loaded in whatever language
     * is active at that moment, not on each click.
     */
    public final static List<String> defaultDimainDimNameList = Arrays.asList(
            DimTypeEnum.Entity.getName().loadKDString(),
            DimTypeEnum.Year.getName().loadKDString(),
            DimTypeEnum.Period.getName().loadKDString()
    );


}
