package kd.epm.epbs.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The apps of the suite. A page's app id (FormShowParameter.getAppId) is the app number; getAppId is the
 * app's own id, used where a service or permission needs it.
 */
public enum AppTypeEnum {
    EPBS("epbs", "11H66HLOX4IC", new MultiLangEnumBridge("基础服务", "AppTypeEnum_0", "epm-epbs-common")),
    EPML("epml", "EPML_APP", new MultiLangEnumBridge("指标库", "AppTypeEnum_1", "epm-epbs-common")),
    EMR("emr", "EMR_APP", new MultiLangEnumBridge("管理报告", "AppTypeEnum_2", "epm-epbs-common")),
    EB("eb", "EB_APP", new MultiLangEnumBridge("全面预算", "AppTypeEnum_3", "epm-epbs-common")),
    BG("bg", "BG_APP", new MultiLangEnumBridge("预算控制", "AppTypeEnum_4", "epm-epbs-common")),
    BGMD("bgmd", "BGMD_APP", new MultiLangEnumBridge("预算建模", "AppTypeEnum_5", "epm-epbs-common")),
    CM("cm", "CM_APP", new MultiLangEnumBridge("云会计", "AppTypeEnum_6", "epm-epbs-common")),
    RPT("rpt", "RPT_APP", new MultiLangEnumBridge("报表平台", "AppTypeEnum_7", "epm-epbs-common")),
    EPDM("epdm", "EPDM_APP", new MultiLangEnumBridge("数据管理", "AppTypeEnum_8", "epm-epbs-common"));

    private final String appNum;
    private final String appId;
    private final MultiLangEnumBridge desc;

    AppTypeEnum(String appNum, String appId, MultiLangEnumBridge desc) {
        this.appNum = appNum;
        this.appId = appId;
        this.desc = desc;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public kd.bos.dataentity.entity.LocaleString getDescWithLocale() {
        return desc.getLocaleString();
    }

    /** The app of this number (any case); null for an unknown number. */
    public static AppTypeEnum getEnumByAppnum(String appNum) {
        for (AppTypeEnum app : values()) {
            if (app.appNum.equalsIgnoreCase(appNum)) {
                return app;
            }
        }
        return null;
    }

    /** The budget apps. */
    public static boolean isEbApp(String appId) {
        AppTypeEnum app = getEnumByAppnum(appId);
        return app == EB || app == BG || app == BGMD;
    }

    public static boolean isCMApp(String appId) {
        return getEnumByAppnum(appId) == CM;
    }

    /** The apps a page of this app serves: every app for the base services, else the app itself. */
    public static List<AppTypeEnum> getApps(String appId) {
        AppTypeEnum app = getEnumByAppnum(appId);
        if (app == null) {
            return new ArrayList<>();
        }
        return app == EPBS ? Arrays.asList(values()) : new ArrayList<>(Arrays.asList(app));
    }
}
