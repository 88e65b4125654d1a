/*
 * Supplies selector-dialog behaviour to list plugins: once AuthSetF7Helper.isFormPermControl lets
 * initialize proceed, the billlistap list is filtered by model, and the chosen rows are sent to
 * the parent form on a row double-click or on the btnok button. sendResult turns the selection
 * into AuthSetDetailBean objects through formatAuthSetRecord, which implementers may override, and
 * passes them to the parent form as a setEntry message. The view then closes or shows the returned
 * message, depending on the parent's answer.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public interface IAuthSetF7Plugin extends IPluginProviderService {

    default void initialize(){
        // All listeners are added inside this callback, so none exist unless the helper invokes
        // it.
        AuthSetF7Helper.isFormPermControl(getView(), k->{
            BillList billList = (BillList) getView().getControl("billlistap");
            // On every filter pass the model filter is added again, gated by the helper each time,
            // with the default-set flag read from the view at that moment.
            billList.addSetFilterListener(setFilterEvent->
                    AuthSetF7Helper.isFormPermControl(
                            getView(),
                            a->setAuthSetQFilter(AuthSetF7Helper.isDefaultSet(getView()), setFilterEvent)));
            billList.addListRowDoubleClickListener(new ListRowClickListener() {
                public void listRowDoubleClick(ListRowClickEvent evt) {
                    // The consumer cancels the double-click event whenever sendResult produces a
                    // result; if nothing is sent, the event proceeds.
                    sendResult(k1 -> evt.setCancel(true));
                }
            });

            Control c = getView().getControl("btnok");
            if(c instanceof ISuportClick){
                ((ISuportClick)c).addClickListener(new ClickListener() {
                    public void beforeClick(BeforeClickEvent evt) {
                        // As with the double-click, the button click is cancelled once a result is
                        // produced, and sendResult itself closes the view or shows the message.
                        sendResult(k1 -> evt.setCancel(true));
                    }
                });
            }
        });
    }

    default void setAuthSetQFilter(boolean isDefaultSet, SetFilterEvent e){
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Lists of epbs_auth_bizset get no filter here; any other list is limited to the model id
        // passed as custom parameter model.
        if(!billList.getBillFormId().equals("epbs_auth_bizset")) {
            Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
            QFilter qFilter = new QFilter("model", "=", modelId);

            // For a default set only rows with issysdimension 1 are kept; the helper's
            // dimension-number filter is added in both cases.
            if(isDefaultSet){
                qFilter.and("issysdimension", "=", "1");
            }
            qFilter.and(AuthSetF7Helper.getDimNumsForQF(isDefaultSet, modelId, getView()));

            e.getQFilters().add(qFilter);
        }
    }

    default void sendResult(Consumer<EpbsOperationResult> consumer){
        AuthSetF7Helper.isFormPermControl(getView(), k->{
            BillList billList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection
                    selectedRows = billList.getSelectedRows()
                    .getBillListSelectedRowCollection();
            // Proceeds with a non-empty selection, or with none when the authtype custom parameter
            // parses to the BIZ type; otherwise nothing happens and the consumer is not called.
            if(!selectedRows.isEmpty()
                    ||
                    AuthTypeEnum.BIZ.getType() == Byte.parseByte((String) getView().getFormShowParameter().getCustomParam("authtype"))
            ){
                Collection<AuthSetDetailBean> authSetDetailBeans = formatAuthSetRecord(selectedRows);
                if(authSetDetailBeans != null) {
                    EpbsOperationResult res = sendMessage(
                            getView().getFormShowParameter().getParentFormId(),
                            new EpbsContext("setEntry", authSetDetailBeans));

                    consumer.accept(res);
                    // A null result, a success, or a failure without a message all close the
                    // dialog; only a failure that carries a message keeps it open and shows that
                    // message.
                    if(res == null || res.isSuccess() || StringUtils.isEmpty(res.getMsg())){
                        getView().close();
                    }else{
                        getView().showTipNotification(res.getMsg());
                    }
                } else {
                    // Null beans report failure to the consumer and leave the dialog open.
                    consumer.accept(new EpbsOperationResult(false, null));
                }
            }
        });
    }

    /**
     * Default formatting: each selected id is read from the list's bill form and turned into a
     * bean carrying the id, that form id, number and name.
     */
    default Collection<AuthSetDetailBean> formatAuthSetRecord(ListSelectedRowCollection cols){
        return QueryServiceHelper.query(
                ((ListView) this.getView()).getBillFormId(),
                "id,name,number",
                new QFilter[]{new QFilter("id", "in", cols.getPrimaryKeyValues())})
            .stream()
            .map(e -> new AuthSetDetailBean(
                    e.getLong("id"),
                    ((ListView) this.getView()).getBillFormId(),
                    e.getString("number"),
                    e.getString("name")
            ))
            .collect(Collectors.toList());
    }
}
