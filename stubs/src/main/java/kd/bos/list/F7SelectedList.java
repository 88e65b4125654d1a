/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

/** The card of selected items beside a selector; the user removes one item or all of them. */
public class F7SelectedList extends Control {
    private List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();

    /** Shows these items (the card shows what it was last given). */
    public void addItems(List<ValueTextItem> newItems) {
        items = new ArrayList<>(newItems);
        host.Client.record(view, "card " + key + ": " + items);
    }

    public void removeAllItems() {
        items = new ArrayList<>();
        host.Client.record(view, "card " + key + ": []");
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
        removeListeners.add(l);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) {
        removeAllListeners.add(l);
    }

    /** The user removes the item of this value, or all items when value is null (the card drops them itself). */
    public void remove(String value) {
        items.removeIf(i -> value == null || value.equals(i.getValue()));
        host.Client.record(view, "card " + key + ": " + items);
        F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
        new ArrayList<>(value == null ? removeAllListeners : removeListeners).forEach(l -> l.RemoveClick(e));
    }
}
