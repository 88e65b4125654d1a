/*
 * Default methods that let a form plugin render and bind a dynamically built Page. The Page is
 * stored twice: as an object in ThreadCache under the page id plus "page", and serialized into the
 * plugin's page cache under "page". getPage prefers the thread copy and falls back to
 * deserializing the cached one, while setPage writes both after checking every element. The form
 * hooks look up elements by sign on that Page, and getDynamicValue and setDynamicValue move values
 * between elements and the form model. A change made to the Page object reaches the serialized
 * copy only when setPage runs again.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.ButtonElement;
import kd.epm.epbs.business.page.model.CheckBox;
import kd.epm.epbs.business.page.model.ComboEditElement;
import kd.epm.epbs.business.page.model.DateTimeElement;
import kd.epm.epbs.business.page.model.DecimalEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.IntegerEditElement;
import kd.epm.epbs.business.page.model.LabelElement;
import kd.epm.epbs.business.page.model.LongEditElement;
import kd.epm.epbs.business.page.model.MultiBaseEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 动态生成的界面的主控制器
 */
public interface DynamicPage {
    /**
     * 返回界面对应的插件
     */
    AbstractFormPlugin getPlugin();


    /**
     * 先从线程缓存获取，没有再从页面缓存反序列化，未设置Page时返回null
     */
    default Page getPage(IFormView curview) {
        // The lambda is the fallback loader. It returns null when the view has no plugin page
        // cache or nothing was stored, and otherwise returns the deserialized Page.
        return (Page) ThreadCache.get(curview.getPageId() + "page", () -> {
            if (getPageCache(curview) == null) {
                return null;
            }
            String cac = getPageCache(curview).get("page");
            if (cac != null) {
                return (Page) ObjectSerialUtil.deSerializedBytes(cac);
            } else {
                return null;
            }
        });
    }

    default void setPage(IFormView curview, Page page) {
        this.setPage(curview, page, false);
    }

    /**
     * 存储page，同时校验各元素
     */
    default void setPage(IFormView curview, Page page, boolean isaddElement) {
        // When the view has no page cache, neither cache is written.
        if (getPageCache(curview) == null) {
            return;
        }
        if (isaddElement) {
            curview.getModel().getDataEntity(true);
        }
        // Every element of every area is checked against the view before the page is stored. The
        // same object goes to the thread cache and a serialized snapshot goes to the page cache,
        // so both lookups return the checked page.
        page.getAreaList().forEach(a -> a.getElementListList().forEach(e -> e.check(curview)));
        ThreadCache.put(curview.getPageId() + "page", page);
        getPageCache(curview).put("page", ObjectSerialUtil.toByteSerialized(page));
    }

    /**
     * 从界面插件获取页面缓存
     */
    default IPageCache getPageCache(IFormView curview) {

        FormViewPluginProxy curproxy = (FormViewPluginProxy) curview.getService(
                FormViewPluginProxy.class);
        IPageCache pageCache = null;
        // Scans every plugin of the view and keeps the page cache of the last one that is an
        // AbstractFormPlugin; the result is null when none is.
        for (IFormPlugin pl : curproxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                pageCache = AbstractFormPlugin.class.cast(pl).getPageCache();
            }
        }
        if (pageCache == null) {
            return null;
        }
        return pageCache;

    }

    /**
     * 是否需要缓存 如果是静态数据----不需要进行绑定
     */
    default boolean needCache() {
        // Returning false makes dynamicProChange, getDynamicValue and setDynamicValue ignore the
        // page and work through the form model only.
        return true;
    }

    /**
     * 动态界面的初始化过程 如果没有page 则不处理
     */
    default void dynamicInit() {
        Page page = this.getPage(getPlugin().getView());
        if (page != null) {
            // For a changeable page, the data entity is loaded before the controls are bound.
            if (page.isChangeable()) {
                getPlugin().getView().getModel().getDataEntity();
            }
            this.getPage(getPlugin().getView()).bindCtrlMapping(getPlugin().getView());
        }

    }

    default void getDynamicEntityType(GetEntityTypeEventArgs e) {
        try {
            // The entity type is cloned so that the page registers its main properties on the copy
            // set as the new entity type, leaving the original type untouched.
            MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            Page page = getPage(getPlugin().getView());
            if (page != null) {
                page.cacheMainProp(getPlugin().getPageCache(), copy.getProperties());
            }
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    default void getDynamicControl(OnGetControlArgs e) {
        Page page = getPage(getPlugin().getView());
        if (page != null) {
            // A key with no matching element is left to the default control lookup.
            Element ele = page.findElementBySign(e.getKey());
            if (ele != null) {
                e.setControl(ele.getControl(this.getPlugin().getView()));
            }
        }
    }

    default void dynamicProChange(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (needCache()) {
            Page page = getPage(getPlugin().getView());
            if (page != null) {
                Element ele = page.findElementBySign(propertyName);
                if (ele != null) {
                    // Only the first entry of the change set is copied into the element. setPage
                    // then re-serializes the page so that the new value also persists in the page
                    // cache.
                    ele.setValue(this.getPlugin().getPageCache(), e.getChangeSet()[0].getNewValue());
                    this.setPage(getPlugin().getView(), page);
                }
            }
        }
    }
    /**
     * 根据元素的类型动态获取对应的值
     */
    default Object getDynamicValue(String sign) {
        if (needCache()) {
            Page page = getPage(getPlugin().getView());
            if (null == page) {
                return null;
            }
            Element ele = page.findElementBySign(sign);
            if (ele != null) {
                // 特殊转换-比如直接获取基础资料
                Object ori = getPlugin().getView().getModel().getValue(sign);
                if (ori instanceof DynamicObjectCollection) {
                    List<DynamicObject> relist = (List<DynamicObject>) ele.getValue(getPlugin().getPageCache());
                    // When the element has no stored list, the model's collection is returned
                    // unchanged.
                    if (relist == null) {
                        return getPlugin().getView().getModel().getValue(sign);
                    }
                    DynamicObjectCollection result = (DynamicObjectCollection) ori;
                    result.clear();
                    for (DynamicObject oo : relist) {
                        DynamicObject addnew = result.addNew();
                        addnew.set("fbasedataid", oo);
                    }
                    return result;
                } else {
                    return ele.getValue(getPlugin().getPageCache());
                }
            }
        }
        // Falls back to the model value when caching is off, no page exists, or the sign has no
        // element.
        return getPlugin().getView().getModel().getValue(sign);
    }

    /**
     * 把模型中的值同步到元素，按需缓存page
     */
    default void setDynamicValue(String sign, Object value, boolean cachePage) {
        if (this.needCache()) {
            Page page = getPage(getPlugin().getView());
            Element ele = page.findElementBySign(sign);
            if (ele != null) {
                // The element receives the value the model currently holds for sign. Passing
                // cachePage as false lets a caller update several elements and then call setPage
                // once.
                ele.setValue(this.getPlugin().getPageCache(), getPlugin().getView().getModel().getValue(sign));
                if (cachePage) {
                    setPage(getPlugin().getView(), page);
                }
            }
        }
    }

    default <T extends Element> T getDynamicElememt(String name, String elementSign, String entityNumber, Class<T> clazz) {
        return this.getDynamicElememt(name, elementSign, entityNumber, clazz, true);
    }

    /**
     * Builds the element for the requested class. The constructors differ in argument order: some
     * take the name first and the sign second, others the reverse. Any class not listed yields a
     * LabelElement, which the caller receives whatever type it asked for. With setDefaultStyle
     * set, defaultStyle is registered as the element's custom style.
     */
    default <T extends Element> T getDynamicElememt(String name, String elementSign, String entityNumber, Class<T> clazz, boolean setDefaultStyle) {
        Element element = null;

        if (clazz == BaseEditElement.class) {
            element = new BaseEditElement(name, elementSign, entityNumber);
        } else if (clazz == TextEditElement.class) {
            element = new TextEditElement(name, elementSign, entityNumber);
        } else if (clazz == MultiBaseEditElement.class) {
            element = new MultiBaseEditElement(name, elementSign, entityNumber);
        } else if (clazz == DecimalEditElement.class) {
            element = new DecimalEditElement(name, elementSign, entityNumber);
        } else if (clazz == ComboEditElement.class) {
            element = new ComboEditElement(elementSign, name, null);
        } else if (clazz == CheckBox.class) {
            element = new CheckBox(name, elementSign);
        } else if (clazz == LabelElement.class) {
            element = new LabelElement(elementSign, name);
        } else if (clazz == ButtonElement.class) {
            element = new ButtonElement(elementSign, name);
        } else if (clazz == DateTimeElement.class) {
            element = new DateTimeElement(name,elementSign, null);
        } else if (clazz == IntegerEditElement.class) {
            element = new IntegerEditElement(name,elementSign, null);
        } else if (clazz == LongEditElement.class) {
            element = new LongEditElement(name,elementSign, null);
        } else {
            //默认
            element = new LabelElement(elementSign,name);
        }
        if (setDefaultStyle) {
            element.setCustomStyle(ap -> defaultStyle(ap));
        }
        return (T) element;
    }

    default void defaultStyle(ControlAp ap) {
        // Field controls get quick add-new off, update events on, centred field text and
        // horizontal labels. Every control then gets left-aligned text, a 40px height and a 14px
        // font. It also gets 14px padding on the top, left and right, with none set at the bottom,
        // and margins of 1px top and right, 10px bottom and 30px left.
        if (ap instanceof FieldAp) {
            ((FieldAp) ap).setQuickAddNew(false);
            ((FieldAp) ap).setFireUpdEvt(true);
            ((FieldAp) ap).setFieldTextAlign("center");
            ((FieldAp) ap).setLabelDirection("h");
        }
        ap.setTextAlign("left");
        ap.setHeight(new LocaleString("40px"));
        ap.setFontSize(14);
        // 设置外边距和内边距
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setTop("14px");
        padding.setRight("14px");
        padding.setLeft("14px");
        margin.setTop("1px");
        margin.setBottom("10px");
        margin.setLeft("30px");
        margin.setRight("1px");
        style.setMargin(margin);
        style.setPadding(padding);
        ap.setStyle(style);
    }
}
