/*
 * Reads the first sheet of an .xlsx file into one map per data row. Each map holds the row's first
 * cell as "id" and its second cell as "inputJson".
 */
package com.zalbefen.cs.utility;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

@Component
public class ExcelReader {
    public List<Map<String, String>> readExcel(String filePath) throws IOException {
        List<Map<String, String>> data = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(filePath); Workbook workbook = new XSSFWorkbook(fis)) {

            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                // Row 0 is treated as a header. Rows never written to the file are not returned by
                // the iterator.
                if (row.getRowNum() == 0)
                    continue; // Skip header row
                Map<String, String> record = new HashMap<>();
                // Both cells must exist and hold text. An absent cell gives null and then a
                // NullPointerException, and a numeric cell makes getStringCellValue throw.
                record.put("id", row.getCell(0).getStringCellValue());
                record.put("inputJson", row.getCell(1).getStringCellValue());
                data.add(record);
            }
        }
        return data;
    }
}
