/*
 * Opens test_logform from the app home with modelId=10 and clicks btn_log. The small LogPlugin
 * subclass then calls writeLog of AbstractBaseFormPlugin, and the one bos_log_operation row that
 * results is compared as a whole.
 */
package kd.epm.epbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.HostTry;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

class AbstractBaseFormPluginTest extends HostTry {
    /** The smallest subclass that writes a log: the models 10 and 11 were deleted. */
    public static class LogPlugin extends AbstractBaseFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            // Without this registration, clicks on btn_log would not reach click.
            addClickListeners("btn_log");
        }

        @Override
        public void click(EventObject evt) {
            // The ids are passed as 11, 10, yet the log describes them as M01、M02.
            writeLog("epbs_model", new IOperationTypeInfo() {
                public String getNumber() {
                    return "delete";
                }

                public MultiLangEnumBridge getName() {
                    return new MultiLangEnumBridge("删除", "t", "t");
                }
            }, new Object[]{11L, 10L});
        }
    }

    @Test
    void operationLogNamesTheRecordsAndTheModelOfThePage() {
        run("open test_logform appId=epbs parentFormId=epbs_apphome modelId=10", "click btn_log");
        DynamicObject log = QueryServiceHelper.queryOne("bos_log_operation", "bizapp.number,bizobj,opname,opdescription,modelid,user", null);
        // The app, modelid 10 and user 1 come from the page and the session, not from the writeLog
        // arguments.
        assertEquals("{bizapp.number=epbs, bizobj=epbs_model, opname=删除, opdescription=编码：M01、M02。, modelid=10, user=1}", log.toString());
    }
}
