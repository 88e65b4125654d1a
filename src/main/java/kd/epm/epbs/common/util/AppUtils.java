package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * The apps of the suite.
 */
public class AppUtils {
    private static final List<AppTypeEnum> APP_TYPES = Arrays.asList(AppTypeEnum.values());
    private static final List<String> APP_NUMS = APP_TYPES.stream().map(AppTypeEnum::getAppNum).collect(Collectors.toList());

    public static Collection<String> getAppNumsCache() {
        return APP_NUMS;
    }

    /** The apps of the platform (bos_devportal_bizapp) by id and number, read when asked. */
    public static AppCache getAppCache() {
        return new AppCache();
    }

    public static List<AppTypeEnum> getAppTypesCache() {
        return APP_TYPES;
    }

    /**
     * The app family a model's app belongs to, as distribution treats it: the budget apps are EB, the
     * consolidation apps CM; any other app is itself (null for an unknown app).
     */
    public static AppTypeEnum getCommonAppNum(String srcAppNum) {
        if (AppTypeEnum.isEbApp(srcAppNum)) {
            return AppTypeEnum.EB;
        }
        if (AppTypeEnum.isCMApp(srcAppNum) || AppTypeEnum.RPT.getAppNum().equalsIgnoreCase(srcAppNum)) {
            return AppTypeEnum.CM;
        }
        return AppTypeEnum.getEnumByAppnum(srcAppNum);
    }

    /** Shows the apps' names for their numbers in a list field (none when the list lacks the field). */
    public static void buildValueMapItems(ListField listField, Collection<AppTypeEnum> apps) {
        if (listField == null) {
            return;
        }
        listField.getValueMapItems().clear();
        for (AppTypeEnum app : apps) {
            listField.getValueMapItems().add(new ValueMapItem(null, app.getAppNum(), new LocaleString(app.getDesc())));
        }
    }
}
