package kd.epm.epbs.formplugin.permission.data;

/**
 * The smallest right-hand assignment page of an app (the test pages emr_dataperm_authentry and
 * epbs_dataperm_authentry): the authorization sets of the reporting app.
 */
public class TestDataRoleRightAuthPlugin extends DataRoleRightAuthPlugin {
    @Override
    protected String getModelAppNum() {
        return "emr";
    }
}
