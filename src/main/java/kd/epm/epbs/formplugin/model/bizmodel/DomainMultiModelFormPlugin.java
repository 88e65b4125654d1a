/*
 * Abstract business-model form plugin that also handles row clicks and hyperlink clicks; it adds
 * no members.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.epm.epbs.common.model.IMetaDataEntity;

public abstract class DomainMultiModelFormPlugin extends BizModelFormPlugin implements RowClickEventListener, IMetaDataEntity, HyperLinkClickListener {

}
