/*
 * Builds a single-sheet XLSX export of customers and returns it as a byte array. The sheet has a
 * styled title row, a generation-time row, a record-count row and a styled 13-column header. Below
 * these comes one row per customer, starting at row index 4. Columns are then auto-sized and their
 * widths clamped to a range.
 */
package com.quameria.api.modules.gao.util;

import com.quameria.api.modules.gao.entity.GaoCustomer;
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
 * 客户 XLSX 构建器
 */
@Component
public class CustomerXSSFBuilder extends BaseXSSFBuilder<GaoCustomer> {

    @Override
    public byte[] build(List<GaoCustomer> list) throws IOException {
        // Both the workbook and the stream are closed by try-with-resources, including when
        // writing fails.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("客户列表");
            CellStyle titleStyle = createTitleStyle(workbook);
            CellStyle headerStyle = createHeaderStyle(workbook);

            appendRow(sheet, 0, titleStyle, "客户列表导出");
            appendRow(sheet, 1, null, "生成时间", Time.nowString());
            appendRow(sheet, 2, null, "记录总数", String.valueOf(list.size()));
            // Thirteen headers, matching the column count used in the sizing loop below, so adding
            // a column means changing both.
            appendRow(sheet, 3, headerStyle, "客户编码", "姓名", "性别", "出生日期（公历）", "出生日期历法",
                    "年龄", "电话", "地址", "病症", "备注", "邀请人", "邀请客户数", "创建时间");
            int rowIndex = 4;
            for (GaoCustomer customer : list) {
                // The cells follow the header order exactly. A null age or a missing introducer
                // gives an empty cell.
                appendRow(sheet, rowIndex, null, text(customer.getCode()), text(customer.getName()),
                        gender(customer.getGender()), text(customer.getBirthdate()),
                        formatBirthdateCalendar(customer), customer.getAge() == null ? "" : String.valueOf(customer.getAge()),
                        text(customer.getTelephone()), text(customer.getAddress()), text(customer.getDisease()),
                        text(customer.getRemark()), customer.getIntroducerCustomer() == null ? "" : text(customer.getIntroducerCustomer().getName()),
                        String.valueOf(customer.getInvitedCount()), Time.toDateTime(customer.getCreatedAt()));
                rowIndex++;
            }

            // POI widths are in 1/256 of a character, so the clamp keeps each column between 10
            // and 36 characters. For example, an auto-sized width of 12000 becomes 9216, and 1000
            // becomes 2560.
            for (int index = 0; index < 13; index++) {
                sheet.autoSizeColumn(index);
                sheet.setColumnWidth(index, Math.clamp(sheet.getColumnWidth(index), 2560, 9216));
            }
            workbook.write(output);
            return output.toByteArray();
        }
    }

    /**
     * 格式化出生日期历法
     *
     * @param customer 客户
     * @return 历法文案
     */
    private String formatBirthdateCalendar(GaoCustomer customer) {
        // A null calendar is shown as the solar calendar. Only LUNAR maps to the lunar label, and
        // every other value also falls back to solar.
        if (customer.getBirthdateCalendar() == null) {
            return "公历";
        }
        return customer.getBirthdateCalendar() == GaoCustomer.BirthdateCalendar.LUNAR ? "农历" : "公历";
    }
}
