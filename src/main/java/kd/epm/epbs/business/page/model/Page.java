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
