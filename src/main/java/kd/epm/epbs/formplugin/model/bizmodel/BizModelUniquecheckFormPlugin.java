/*
 * Form plugin for a business-model uniqueness check; the class declares no members of its own.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.model.IMetaDataEntity;

public class BizModelUniquecheckFormPlugin extends AbstractFormPlugin implements RowClickEventListener, IMetaDataEntity {


}
