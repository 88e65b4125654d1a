/*
 * Fills a day combo with one item per day of a given month, labelled through DayEnum, and can
 * preselect day 1.
 */
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.model.DayEnum;

public class DayItemUtils {

    /**
     * Does nothing for an empty month. February always gets 29 days because no year is given,
     * months 4, 6, 9 and 11 get 30, and the rest get 31. For example, monthStr "4" yields items 1
     * to 30.
     */
    public static void createDayItem(IFormView formView, String monthStr, boolean setDefault, String key){
        if(StringUtils.isNotEmpty(monthStr)){
            int month = Integer.parseInt(monthStr);
            int max = 31;
            if(month==2){
                max = 29;
            }else if(month==4||month==6||month==9||month==11){
                max = 30;
            }
            List<ComboItem> items = new ArrayList<>(max);
            ComboEdit control = (ComboEdit) formView.getControl(key);
            for (int i = 1; i <= max; i++) {
                String value = String.valueOf(i);
                items.add(new ComboItem(DayEnum.get(value).getBridge().getLocaleString(), value));
            }
            control.setComboItems(items);
            // The default is the first item, value "1".
            if(setDefault){
                formView.getModel().setValue(key, items.get(0).getValue());
            }
        }
    }

}
