/*
 * Checks that InteractivePage keeps a listener register for each PageCache: repeated registrations
 * for a control and event are kept once, in first-registration order, and a different page cache
 * sees none.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.cache.PageCache;

class InteractivePageTest {
    @Test
    void listenerRegisterIsKeptInThePageCache() {
        // An empty anonymous subclass is enough to create an InteractivePage without overriding
        // anything.
        InteractivePage page = new InteractivePage() {
        };
        PageCache cache = new PageCache("p1");
        page.addListener(cache, "page2", "tree", "click");
        page.addListener(cache, "page3", "tree", "click");
        // Registering page2 again leaves the list at two entries.
        page.addListener(cache, "page2", "tree", "click");
        assertEquals(List.of("page2", "page3"), page.getListener(cache).getListeners("tree", "click"));
        assertEquals(List.of(), page.getListener(new PageCache("p2")).getListeners("tree", "click"));
    }
}
