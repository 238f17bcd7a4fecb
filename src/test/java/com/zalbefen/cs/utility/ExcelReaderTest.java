/*
 * Writes a small .xlsx with Apache POI into a JUnit temporary directory and checks that
 * ExcelReader.readExcel turns each row after the first into a map keyed by the first row's cells.
 */
package com.zalbefen.cs.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelReaderTest {

	@Test
	void readsRowsAfterTheHeader(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("input.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
			Sheet sheet = workbook.createSheet();
			// Every cell, ids included, is written as a string, so the expected maps hold "1" and
			// "2" as text.
			String[][] rows = { { "id", "inputJson" }, { "1", "{\"a\":1}" }, { "2", "{\"b\":2}" } };
			for (int i = 0; i < rows.length; i++) {
				sheet.createRow(i).createCell(0).setCellValue(rows[i][0]);
				sheet.getRow(i).createCell(1).setCellValue(rows[i][1]);
			}
			workbook.write(out);
		}

		// The expected list is in sheet row order, so the reader must keep the rows in order.
		assertEquals(List.of(Map.of("id", "1", "inputJson", "{\"a\":1}"), Map.of("id", "2", "inputJson", "{\"b\":2}")),
				new ExcelReader().readExcel(file.toString()));
	}
}
