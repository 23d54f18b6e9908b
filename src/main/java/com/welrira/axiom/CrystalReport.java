package com.welrira.axiom;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.JOptionPane;

import reportengine.ReportDocument;

/**
 * Title:		CrystalReport
 * Description:	Runs the report designs in Params.reportDirectory through the report engine. Each
 *				run takes an output code: 1 preview, 2 print, 4 export to the file named by
 *				exportPath; any other code (0 for the initial run) only loads the report.
 */
public class CrystalReport {

    private static final int output_PREVIEW = 1;
    private static final int output_PRINT = 2;
    private static final int output_EXPORT = 4;

    private static final String[] purchaseOrderReports = {"PurchaseOrder.rpt", "TransportOrder.rpt", "GoodsInAdvice.rpt"};

    public CrystalReport() {
    }

    /**
     * Runs the initial report that loads the report engine.
     */
    public void runInitReport(int output, String exportPath) throws Exception {
        runReport(getReport("Init.rpt"), output, exportPath);
    }

    /**
     * Runs a purchase order, transport order or goods in advice report.
     * @param reportType PurchaseOrder.reportType_PURCHASE_ORDER, _TRANSPORT_ORDER or _GOODS_IN_ADVICE
     */
    public void runPurchaseOrderReport(long purchaseOrderID, long supplierAddressID, long shippingCompanyAddressID,
            long warehouseAddressID, int reportType, int output, String exportPath) throws Exception {
        ReportDocument report = getReport(purchaseOrderReports[reportType - 1]);
        report.setParameterValue("PurchaseOrderID", purchaseOrderID);
        report.setParameterValue("SupplierAddressID", supplierAddressID);
        report.setParameterValue("ShippingCompanyAddressID", shippingCompanyAddressID);
        report.setParameterValue("WarehouseAddressID", warehouseAddressID);
        runReport(report, output, exportPath);
    }

    public void runSalesOrderReport(long salesOrderID, long warehouseAddressID, long customerAddressID,
            boolean showPrices, boolean showDuty, int output, String exportPath) throws Exception {
        ReportDocument report = getReport("SalesOrder.rpt");
        report.setParameterValue("SalesOrderID", salesOrderID);
        report.setParameterValue("WarehouseAddressID", warehouseAddressID);
        report.setParameterValue("CustomerAddressID", customerAddressID);
        report.setParameterValue("ShowPrices", showPrices);
        report.setParameterValue("ShowDuty", showDuty);
        runReport(report, output, exportPath);
    }

    public void runPriceListReport(int priceListID, String code, Date effectiveDate, int output, String exportPath) throws Exception {
        ReportDocument report = getReport("PriceList.rpt");
        report.setParameterValue("PriceListID", priceListID);
        report.setParameterValue("Code", code);
        report.setParameterValue("EffectiveDate", effectiveDate);
        runReport(report, output, exportPath);
    }

    private ReportDocument getReport(String reportName) {
        return new ReportDocument(new File(Params.reportDirectory, reportName).getPath());
    }

    /**
     * Previews and prints go through a temporary PDF, which is deleted when the program exits.
     */
    private void runReport(ReportDocument report, int output, String exportPath) throws Exception {
        if (output == output_EXPORT) {
            report.exportToPDF(new File(exportPath));
        } else if (output == output_PREVIEW || output == output_PRINT) {
            File reportFile = File.createTempFile("report", ".pdf");
            Params.tempFiles.addElement(reportFile);
            report.exportToPDF(reportFile);

            // Without a desktop application for PDF files the user is told where the report is.
            Desktop.Action action = (output == output_PREVIEW) ? Desktop.Action.OPEN : Desktop.Action.PRINT;
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
                    if (output == output_PREVIEW) {
                        Desktop.getDesktop().open(reportFile);
                    } else {
                        Desktop.getDesktop().print(reportFile);
                    }
                    return;
                }
            } catch (IOException ex) {
            }
            JOptionPane.showMessageDialog(Params.frame, "The report was written to " + reportFile.getPath(), "Report", JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
