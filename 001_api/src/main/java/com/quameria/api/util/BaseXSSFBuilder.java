/*
 * Base class for spreadsheet exporters. A subclass implements build to turn a list of rows into
 * XLSX bytes. This class supplies the shared pieces: a bold 14-point title style, a bold header
 * style, a helper that writes a row of text cells, and converters that turn null into empty text.
 * A subclass calls the style factories on its own workbook and then fills rows with appendRow.
 */
package com.quameria.api.util;

import com.quameria.api.modules.user.bean.Gender;

import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * XLSX 构建器基类
 *
 * @param <T> 行数据类型
 */
public abstract class BaseXSSFBuilder<T> {

    /**
     * 构建 XLSX 文件
     *
     * @param list 行数据
     * @return 文件字节
     */
    public abstract byte[] build(List<T> list) throws IOException;

    /** 标题样式：加粗大字 */
    protected CellStyle createTitleStyle(Workbook workbook) {
        // Each call creates a new font and cell style in the workbook. A subclass should create a
        // style once and reuse it rather than calling this per row.
        Font font = workbook.createFont();
        font.setBold(true);
        font.setFontHeightInPoints((short) 14);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        return style;
    }

    /** 表头样式：加粗 */
    protected CellStyle createHeaderStyle(Workbook workbook) {
        Font font = workbook.createFont();
        font.setBold(true);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        return style;
    }

    /** 在 rowIndex 行依次写入文本单元格，style 为空时不设样式 */
    protected void appendRow(Sheet sheet, int rowIndex, CellStyle style, String... cells) {
        // Cells are written from column 0 in argument order, so the third string lands in column
        // index 2.
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < cells.length; i++) {
            var cell = row.createCell(i);
            cell.setCellValue(cells[i]);
            // With a null style, cells keep the workbook default.
            if (style != null) {
                cell.setCellStyle(style);
            }
        }
    }

    /** 空值为空文本 */
    protected String text(Object value) {
        // Uses toString, so numbers and enums print their plain text form.
        return value == null ? "" : value.toString();
    }

    protected String gender(Gender gender) {
        if (gender == null) {
            return "";
        }
        // Null prints empty. Any non-null value other than MALE prints the female label.
        return gender == Gender.MALE ? "男" : "女";
    }
}
