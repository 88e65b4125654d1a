/*
 * Turns the JSON in the task's "param" entry into a task result, exports that result's failed rows
 * to a temporary .xlsx workbook, and writes the outcome back into the same map under "result" as
 * JSON. The parsed result object is the state shared between the steps. It gets the file's URI and
 * a success flag, or, when writing the file fails with an IOException, a false flag and that
 * exception's message.
 */
package kd.epm.epbs.business.bd.manage.task;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Background task: writes the failed rows of a base-data import (parameter "param", the import's result
 * as JSON) to an Excel file, one column a value, and leaves the result with the file's address under
 * "result".
 */
public class BaseDataImportResultDivisionTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        DivisionBaseDataTaskResult taskResult = JSON.parseObject((String) map.get("param"), DivisionBaseDataTaskResult.class);
        DivisionBaseDataResult result = taskResult.getResult();
        try {
            // Only IOException is caught, so the URL is set only when the whole workbook was
            // written and closed.
            result.setUrl(export(result.getFailRows()));
            taskResult.setSuccess(Boolean.TRUE);
        } catch (IOException e) {
            taskResult.setSuccess(Boolean.FALSE);
            taskResult.setMessage(e.getMessage());
        }
        map.put("result", JSON.toJSONString(taskResult));
    }

    private static String export(List<Map<String, String>> rows) throws IOException {
        // A LinkedHashSet keeps each key once in the order first seen: rows {a,b} and {b,c} give
        // the columns a, b, c.
        Set<String> columns = new LinkedHashSet<>();
        rows.forEach(r -> columns.addAll(r.keySet()));
        List<String> heads = new ArrayList<>(columns);
        // With no failed rows the file is still made, holding a header row with no cells.
        Path file = Files.createTempFile("basedata_import_errors_", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = book.createSheet("errors");
            Row head = sheet.createRow(0);
            for (int c = 0; c < heads.size(); c++) {
                head.createCell(c).setCellValue(heads.get(c));
            }
            // Data starts at sheet row 1 under the header; a row without some column gets an empty
            // cell there, so in the example above the first row's cell under c is "".
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < heads.size(); c++) {
                    row.createCell(c).setCellValue(rows.get(r).getOrDefault(heads.get(c), ""));
                }
            }
            book.write(out);
        }
        // The URI points at the local temp file, which is only complete once the
        // try-with-resources above has closed the workbook and stream.
        return file.toUri().toString();
    }
}
