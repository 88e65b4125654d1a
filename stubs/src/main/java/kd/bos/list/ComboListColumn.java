/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list;

/** A column of a combo field of the list's entity. */
public class ComboListColumn extends ListColumn {
}
