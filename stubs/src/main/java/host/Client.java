/* Host stand-in plumbing: the ordered record of what the pages would send to the browser. */
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public final class Client {
    private static final List<String> RECORD = new ArrayList<>();
    private static int printed;

    private Client() {
    }

    public static void record(IFormView view, String what) {
        RECORD.add((view == null ? "" : "[" + view.getEntityId() + "] ") + what);
    }

    /** Everything recorded since the last call; a record the same as the one before it is given once. */
    public static List<String> drain() {
        List<String> news = new ArrayList<>();
        for (String r : RECORD.subList(printed, RECORD.size())) {
            if (news.isEmpty() || !news.get(news.size() - 1).equals(r)) {
                news.add(r);
            }
        }
        printed = RECORD.size();
        return news;
    }

    public static List<String> all() {
        return RECORD;
    }

    static void reset() {
        RECORD.clear();
        printed = 0;
    }
}
