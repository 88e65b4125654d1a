/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.list.plugin;

/** Marks a list plug-in that runs on the desktop client. */
public interface IPCListPlugin {
}
