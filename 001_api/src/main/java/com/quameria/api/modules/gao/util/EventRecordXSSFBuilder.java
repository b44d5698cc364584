/*
 * Builds a single-sheet XLSX export of event registration records and returns the bytes. It uses
 * the same layout as the other builders: title, generation time, record count, a 6-column header,
 * then one row per record from row index 4. The columns are auto-sized and clamped at the end.
 */
package com.quameria.api.modules.gao.util;

import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.util.BaseXSSFBuilder;
import com.quameria.utils.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

/**
 * 登记事件记录 XLSX 构建器
 */
@Component
public class EventRecordXSSFBuilder extends BaseXSSFBuilder<GaoEventRecord> {

    @Override
    public byte[] build(List<GaoEventRecord> list) throws IOException {
        // Try-with-resources closes the workbook and the stream whether or not writing succeeds.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("登记事件记录");
            CellStyle titleStyle = createTitleStyle(workbook);
            CellStyle headerStyle = createHeaderStyle(workbook);

            appendRow(sheet, 0, titleStyle, "登记事件记录导出");
            appendRow(sheet, 1, null, "生成时间", Time.nowString());
            appendRow(sheet, 2, null, "记录总数", String.valueOf(list.size()));
            // Six headers, matching the bound of the width loop below.
            appendRow(sheet, 3, headerStyle, "客户编码", "客户姓名", "登记事件", "登记时间", "登记人", "备注");
            int rowIndex = 4;
            for (GaoEventRecord record : list) {
                // A record without a customer or an event gets empty cells for those columns
                // instead of failing.
                appendRow(sheet, rowIndex, null, record.getCustomer() == null ? "" : text(record.getCustomer().getCode()),
                        record.getCustomer() == null ? "" : text(record.getCustomer().getName()),
                        record.getEvent() == null ? "" : text(record.getEvent().getName()),
                        Time.toDateTime(record.getRegisteredAt()), record.getOperator().getName(), text(record.getRemark()));
                rowIndex++;
            }

            // A width range of 3072 to 10240 units equals 12 to 40 characters. This is wider than
            // the customer and store sheets, so the event and remark text has more room.
            for (int i = 0; i < 6; i++) {
                sheet.autoSizeColumn(i);
                sheet.setColumnWidth(i, Math.clamp(sheet.getColumnWidth(i), 3072, 10240));
            }
            workbook.write(output);
            return output.toByteArray();
        }
    }
}
