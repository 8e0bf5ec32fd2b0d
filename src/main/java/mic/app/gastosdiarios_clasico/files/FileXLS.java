/*
 * Builds an .xls file with the jxl library in one pass: create fills a single sheet from top to
 * bottom, and getValues turns each ModelExport into the cells of one row for the chosen layout.
 * The fields hold the content given at construction, so one instance can write the same data to
 * any target. Errors from jxl or from the file system are logged and reported as false instead of
 * being thrown.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import mic.app.gastosdiarios_clasico.models.ModelExport;

/**
 * Writes an export as an .xls workbook: the title (and subtitle) above the header row, then one
 * row per ModelExport, with the columns of the layout FileShare selects.
 */
public class FileXLS {
    private static final String TAG = "FILE_XLS";
    private final String title;
    private final String subtitle;
    private final List<ModelExport> rows;
    private final List<String> headers;

    public FileXLS(Context context, String title, String subtitle, List<ModelExport> rows, List<String> headers) {
        this.title = title;
        this.subtitle = subtitle;
        this.rows = rows;
        this.headers = headers;
    }

    /**
     * Returns true once the workbook is written and closed. Rows count from 0. With a subtitle,
     * the title goes on row 0, the subtitle on row 1, row 2 stays blank, the headers sit on row 3
     * and the first item on row 4. Without a subtitle everything moves up one row, so the headers
     * are on row 2 and the first item on row 3.
     */
    public boolean create(File target, int layout) {
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(target);
            WritableSheet sheet = workbook.createSheet(title, 0);
            // All numeric cells share this one format, so amounts stay numbers a spreadsheet can
            // sum instead of text.
            WritableCellFormat number = new WritableCellFormat(NumberFormats.FLOAT);
            int row = 0;
            sheet.addCell(new Label(0, row++, title));
            // subtitle must not be null; an empty one takes no row.
            if (!subtitle.isEmpty())
                sheet.addCell(new Label(0, row++, subtitle));
            row++;
            // Headers are written as given; their count is not checked against the number of
            // columns the layout produces.
            for (int column = 0; column < headers.size(); column++)
                sheet.addCell(new Label(column, row, headers.get(column)));
            for (ModelExport item : rows) {
                row++;
                Object[] values = getValues(item, layout);
                for (int column = 0; column < values.length; column++) {
                    // Only Double values become number cells. Any other non-null value is written
                    // as its toString() text, and a null leaves the cell empty, which is how
                    // layout 0 blanks a zero income or expense.
                    if (values[column] instanceof Double)
                        sheet.addCell(new jxl.write.Number(column, row, (Double) values[column], number));
                    else if (values[column] != null)
                        sheet.addCell(new Label(column, row, values[column].toString()));
                }
            }
            // Nothing reaches the file until write(); close() then releases it.
            workbook.write();
            workbook.close();
            return true;
        } catch (IOException | WriteException e) {
            Log.e(TAG, "create(): " + e.getMessage());
            return false;
        }
    }

    /**
     * Columns per layout: 0 gives 8, 1 gives 3, 2 gives 4 and 3 gives 5. Any other value falls to
     * the 4-column agenda layout.
     */
    private Object[] getValues(ModelExport item, int layout) {
        switch (layout) {
            case 0: // movement list: the side the sign does not select stays blank, as in the CSV
                return new Object[]{item.getIndex(), item.getDate(), item.getTime(), item.getAccount(), item.getCategory(),
                        item.getIncome() == 0 ? null : item.getIncome(), item.getExpense() == 0 ? null : item.getExpense(), item.getDetail()};
            case 1: // report by category
                return new Object[]{item.getIndex(), item.getCategory(), item.getAmount()};
            case 2: // report by date
                return new Object[]{item.getIndex(), item.getConcept(), item.getIncome(), item.getExpense()};
            case 3: // report by date, one day
                return new Object[]{item.getIndex(), item.getConcept(), item.getIncome(), item.getExpense(), item.getDetail()};
            default: // agenda
                return new Object[]{item.getIndex(), item.getIncome(), item.getExpense(), item.getBalance()};
        }
    }
}
