/*
 * Builds a single-sheet XLSX export of stores and returns the bytes. It writes a title row, a
 * generation-time row, a record-count row and a 9-column header, then one row per store from row
 * index 4. Each column is auto-sized and clamped to between 10 and 36 characters.
 */
package com.quameria.api.modules.gao.util;

import com.quameria.api.modules.gao.entity.GaoStore;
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
 * 门店 XLSX 构建器
 */
@Component
public class StoreXSSFBuilder extends BaseXSSFBuilder<GaoStore> {

    @Override
    public byte[] build(List<GaoStore> list) throws IOException {
        // Try-with-resources closes the workbook and the stream on every path.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("门店列表");
            CellStyle titleStyle = createTitleStyle(workbook);
            CellStyle headerStyle = createHeaderStyle(workbook);

            appendRow(sheet, 0, titleStyle, "门店列表导出");
            appendRow(sheet, 1, null, "生成时间", Time.nowString());
            appendRow(sheet, 2, null, "记录总数", String.valueOf(list.size()));
            // Nine headers, matching the bound of the width loop below.
            appendRow(sheet, 3, headerStyle, "门店编码", "门店名称", "状态", "电话", "地址", "备注", "自动计算休息日", "排序", "创建时间");
            int rowIndex = 4;
            for (GaoStore store : list) {
                // The status is written as its enum constant name, or left empty when null. The
                // auto-close flag uses Boolean.TRUE.equals, so null counts as "no". A null sort
                // value gives an empty cell.
                appendRow(sheet, rowIndex, null, text(store.getCode()), text(store.getName()),
                        store.getStatus() == null ? "" : store.getStatus().name(), text(store.getTelephone()),
                        text(store.getAddress()), text(store.getRemark()),
                        Boolean.TRUE.equals(store.getAutoClosedDay()) ? "是" : "否",
                        store.getSort() == null ? "" : String.valueOf(store.getSort()),
                        Time.toDateTime(store.getCreatedAt()));
                rowIndex++;
            }

            // Auto-sizing followed by clamping means an auto-sized width of, say, 1500 is raised
            // to 2560, and 20000 is cut to 9216.
            for (int i = 0; i < 9; i++) {
                sheet.autoSizeColumn(i);
                sheet.setColumnWidth(i, Math.clamp(sheet.getColumnWidth(i), 2560, 9216));
            }
            workbook.write(output);
            return output.toByteArray();
        }
    }
}
