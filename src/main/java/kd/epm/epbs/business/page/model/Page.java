package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * A page made by code: its areas and their elements. The fields of its elements are added to the page's
 * entity type, and their values are bound to the page's model.
 */
public class Page implements Serializable {
    private final List<Area> areaList = new ArrayList<>();

    public void addArea(Area area) {
        areaList.add(area);
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    /** A page whose elements edit fields has data of its own. */
    public boolean isChangeable() {
        return areaList.stream().flatMap(a -> a.getElementListList().stream()).anyMatch(e -> e.createProperty() != null);
    }

    public Element findElementBySign(String sign) {
        for (Area area : areaList) {
            for (Element e : area.getElementListList()) {
                if (e.getSign().equals(sign)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Adds the fields of the elements to the page's entity type. */
    public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection properties) {
        for (Area area : areaList) {
            for (Element e : area.getElementListList()) {
                FieldProp p = e.createProperty();
                if (p != null && !properties.containsKey(e.getSign())) {
                    properties.add(p);
                }
            }
        }
    }

    /**
     * Sends the page to the browser: the fields of the elements join the page's entity type (so values can
     * be set at once), and each area gets its controls.
     */
    public void updatePage(IFormView view) {
        if (view.getModel() != null) {
            cacheMainProp(view.getPageCache(), view.getModel().getDataEntityType().getProperties());
        }
        for (Area area : areaList) {
            java.util.List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();
            for (Element e : area.getElementListList()) {
                kd.bos.metadata.form.ControlAp ap = e.createControlAp();
                java.util.Map<String, Object> item = new java.util.LinkedHashMap<>();
                item.put("key", ap.getKey());
                item.put("name", e.getName());
                items.add(item);
            }
            java.util.Map<String, Object> properties = new java.util.HashMap<>();
            properties.put("items", items);
            view.updateControlMetadata(area.getKey(), properties);
        }
    }

    /** Puts the elements' kept values into the page's model. */
    public void bindCtrlMapping(IFormView view) {
        view.getModel().beginInit();
        for (Area area : areaList) {
            for (Element e : area.getElementListList()) {
                Object v = e.getValue(view.getPageCache());
                if (v != null && e.createProperty() != null && view.getModel().getDataEntityType().getProperty(e.getSign()) != null) {
                    view.getModel().setValue(e.getSign(), v);
                }
            }
        }
        view.getModel().endInit();
    }
}
