package kd.epm.epbs.formplugin.permission.data.authset;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.HostTry;

class AuthBizTypeAddPluginTest extends HostTry {
    @Test
    void theBusinessTypeOffersItsKindsOfAuthorizationAndADimensionSetIsNamedForIt() {
        run("data area-h-c.json");
        String opened = run("open epbs_auth_bizset appId=epbs parentFormId=epbs_auth_bizset status=ADDNEW");
        assertTrue(opened.contains("combo type items [1=维度授权, 2=业务授权 (hidden), 3=管理权授权, 4=引用模型授权]"), opened);
        String changed = run("set biztype 1", "set biztype 0", "show");
        assertTrue(changed.contains("combo type items [1=维度授权, 2=业务授权, 3=管理权授权, 4=引用模型授权 (hidden)]")
                && changed.contains("number = dim\n  name = 维度\n"), changed);
    }
}
