package com.welrira.axiom;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

public class CrystalReportTest {

    /**
     * Exports a sales order the way EmailSelectedSalesOrders does before attaching it.
     */
    @Test
    public void salesOrderExportWritesPdfNamingReportAndParameters() throws Exception {
        File exportFile = File.createTempFile("SO42-", ".pdf");
        exportFile.deleteOnExit();

        new CrystalReport().runSalesOrderReport(42, 7, 9, true, false, 4, exportFile.getPath());

        String text;
        try (PDDocument document = Loader.loadPDF(exportFile)) {
            text = new PDFTextStripper().getText(document);
        }
        assertTrue(text, text.contains(new File(Params.reportDirectory, "SalesOrder.rpt").getPath()));
        assertTrue(text, text.contains("SalesOrderID = 42"));
        assertTrue(text, text.contains("CustomerAddressID = 9"));
        assertTrue(text, text.contains("ShowDuty = false"));
    }
}
