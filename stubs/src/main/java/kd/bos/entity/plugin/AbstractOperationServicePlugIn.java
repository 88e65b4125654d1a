/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** A server-side plug-in of an entity's operation; the entity's metadata lists it under "opPlugins". */
public abstract class AbstractOperationServicePlugIn {
    /** Runs before the operation writes its records to the store. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
