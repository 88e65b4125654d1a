/* Host stand-in (not the platform's code): written from this project's calls. */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** What a report form is opened with. */
public class ReportShowParameter extends FormShowParameter {
}
