/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** The delete operation of a list or a bill. */
public class Delete extends FormOperate {
}
