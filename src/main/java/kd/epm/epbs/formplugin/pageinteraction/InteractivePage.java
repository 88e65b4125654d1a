/*
 * Deprecated messaging contract between pages. The message hooks do nothing unless a page
 * overrides them, while listener registrations persist in a page cache as one serialized
 * PageListenerRegister under the key listeners.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 控制面板的接口
 */
@Deprecated
public interface InteractivePage {
    /**
     * 接收处理消息
     *
     * @param com
     */
    default void dealMsg(CommandParam com){
    }

    /**
     * 在对应界面完成指令后 调用的函数
     *
     * @param com
     */
    default void afterDealMsg(CommandParam com){
        return;
    }


    /**
     * 发送消息
     *
     * @param curview
     * @param com
     */
    default void sendMsg(IFormView curview, CommandParam com) {
        return ;
    }

    /**
     * 设置监听指定类型的指令
     */
    default void addListener(IPageCache pageCache, String page,String controlkey, String event){
        // Reads the stored register first so that earlier registrations are kept, adds the new
        // one, then writes the whole register back.
        String cache = pageCache.get("listeners");
        PageListenerRegister re = new PageListenerRegister();
        if (StringUtils.isNotEmpty(cache)) {
            re = (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
        }
        re.registListener(page,controlkey,event);
        pageCache.put("listeners", ObjectSerialUtil.toByteSerialized(re));
    }

    /**
     * 获取注册数据
     * @return
     */
    default PageListenerRegister getListener(IPageCache pageCache){
        String cache = pageCache.get("listeners");
        // Returns an empty register when the listeners entry is absent or empty.
        PageListenerRegister re = new PageListenerRegister();
        if (StringUtils.isNotEmpty(cache)) {
            re = (PageListenerRegister) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return re;
    }
}
