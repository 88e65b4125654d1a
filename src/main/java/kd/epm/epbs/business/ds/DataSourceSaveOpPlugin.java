package kd.epm.epbs.business.ds;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.epbs.common.util.EncryptUtils;

/**
 * Save of a data source: its credentials are stored encrypted (the edit form shows them decrypted), once the
 * save's checks have passed, so a refused save leaves them as the user typed them.
 */
public class DataSourceSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject source : e.getDataEntities()) {
            source.set("username", EncryptUtils.aesEncrypt(source.getString("username")));
            source.set("password", EncryptUtils.aesEncrypt(source.getString("password")));
        }
    }
}
