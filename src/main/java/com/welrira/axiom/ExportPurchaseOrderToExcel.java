/*
 * Writes one purchase order to an .xlsx file in one of three layouts chosen by reportType:
 * purchase order, transport order or goods in advice. The constructor counts the order's items, so
 * a database failure is thrown there. writeToFile creates a WriteFileThread and shows a modal
 * dialog; opening the dialog starts the worker, which reads the order and its three parties, lays
 * the sheet out row by row, writes the file, records exportDone or exportException and disposes
 * the dialog. Disposal releases writeToFile, which throws the failure or returns the file. Closing
 * the dialog early stops the item loop and makes writeToFile return null.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Title:		ExportPurchaseOrderToExcel
 * Description:	Exports one purchase order as a purchase order, a transport order or a goods in
 *				advice (PurchaseOrder.reportType_*) to an .xlsx file on a worker thread, while a
 *				modal progress dialog holds the caller. The addresses are those chosen for the
 *				supplier, the shipping company and the warehouse (0: the party's own address).
 */
public class ExportPurchaseOrderToExcel {

    /**
     * Indexed by reportType - 1, so reportType 1, 2 and 3 select these titles in order and also
     * pick the matching date and notes columns and the recipient party.
     */
    private static final String[] documentTitles = {"Purchase Order", "Transport Order", "Goods In Advice"};

    private JFrame parentFrame;
    private int reportType;
    private long purchaseOrderID;
    /**
     * 0 means the party's own address; readPurchaseOrderData replaces a 0 with the address stored
     * on the party, so these fields can change during the export.
     */
    private long supplierAddressID;
    private long shippingCompanyAddressID;
    private long warehouseAddressID;

    /**
     * Item count from init, used to scale the progress bar; it can be 0, in which case the item
     * loop writes no rows.
     */
    private int numberOfRecords = 0;
    private int recordCount = 0;

    private WriteFileThread writeFileThread = null;

    private EscapeDialog dialog;
    private JProgressBar progressBar;
    private JLabel progressLabel;

    private File exportFile = null;
    /**
     * Volatile because the worker sets it and the thread that called writeToFile reads it once the
     * modal dialog returns.
     */
    private volatile boolean exportDone = false;
    /**
     * Set by the worker when createFile fails; writeToFile rethrows it in preference to returning
     * a file.
     */
    private Exception exportException = null;

    /**
     * The item count runs here, so a database failure is thrown from construction.
     */
    public ExportPurchaseOrderToExcel(JFrame parentFrame, int reportType, long purchaseOrderID, long supplierAddressID, long shippingCompanyAddressID, long warehouseAddressID) throws Exception {
        this.parentFrame = parentFrame;
        this.reportType = reportType;
        this.purchaseOrderID = purchaseOrderID;
        this.supplierAddressID = supplierAddressID;
        this.shippingCompanyAddressID = shippingCompanyAddressID;
        this.warehouseAddressID = warehouseAddressID;

        init();
    }

    /**
     * Counts the order's item rows to scale the progress bar.
     */
    private void init() throws Exception {
        try {
            // Counts every item row of the order, matching the item query below, which selects by
            // the same PurchaseOrderID.
            PreparedStatement statement = DatabaseManager.prepareStatement("db", " select count(*) from tblPurchaseOrderItem where PurchaseOrderID = ?");
            statement.setLong(1, purchaseOrderID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                numberOfRecords = resultSet.getInt(1);
            }

            resultSet.close();
            statement.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Shows the modal progress dialog, which starts the worker once it is open; the worker
     * disposes it when the file is written. Returns the file, or null when the user closed the
     * dialog first; an export failure is thrown.
     */
    public File writeToFile() throws Exception {

        // A Thread can be started only once, so each call makes a fresh worker.
        writeFileThread = new WriteFileThread();

        // Blocks here until the dialog is disposed, because the dialog is modal.
        progressDialog();

        if (exportException != null) {
            throw exportException;
        }

        // exportDone is still false when the user closed the dialog before the worker finished.
        return exportDone ? this.exportFile : null;
    }

    private void progressDialog() {

        // Modal, so setVisible in this method does not return until the dialog is disposed.
        dialog = new EscapeDialog(parentFrame, "Export " + documentTitles[reportType - 1], true);

        dialog.addWindowListener(
                new WindowAdapter() {
            // The worker starts once the dialog is open, so its dispose always finds the dialog
            // shown.
            public void windowOpened(WindowEvent e) {
                // Starting the worker only now means its dispose never runs before the dialog is
                // showing.
                writeFileThread.start();
            }

            public void windowClosing(WindowEvent e) {
                // Only clears the worker's flag, so calling it again from windowClosed, or after
                // the worker's own dispose, does no harm.
                writeFileThread.cancel();
            }

            public void windowClosed(WindowEvent e) {
                writeFileThread.cancel();
            }
        });

        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(400, 25));
        progressBar.setStringPainted(true);

        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        progressPanel.add(progressBar);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        labelPanel.add(progressLabel);

        Box detailBox = Box.createVerticalBox();
        detailBox.add(progressPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelPanel);

        // A centred FlowLayout keeps the progress box at its preferred size inside the dialog.
        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        dialog.getContentPane().add(detailBox);
        dialog.pack();

        // centre dialog in screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        // Centres the dialog on the screen from its packed size.
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

        dialog.setVisible(true);
    }

    private void setProgress() {
        // Called only from inside the item loop, so the count is never 0 here.
        final int progress = (int) Math.round((double) recordCount / numberOfRecords * 100);

        NumberFormat numberFormat = NumberFormat.getInstance();
        // Example: 3 of 8 items is 37.5, rounded to 38%; the Swing changes are applied on the
        // event thread.
        final String labelText = "    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]";
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(progress);
                progressBar.setString(progress + "%");
                progressLabel.setText(labelText);
            }
        });
    }

    /**
     * One instance per export. readPurchaseOrderData fills the fields, then createFile lays out
     * the sheet from top to bottom, keeping the next free row in rowId.
     */
    class WriteFileThread extends Thread {

        /**
         * Volatile because cancel runs on the event thread while the item loop reads it on the
         * worker thread.
         */
        private volatile boolean keepRunning = true;

        private XSSFWorkbook workBook = null;
        private XSSFSheet workSheet = null;
        private XSSFCellStyle titleLeftStyle = null;
        private XSSFCellStyle titleLeftNormalStyle = null;
        private XSSFCellStyle titleRightStyle = null;
        private XSSFCellStyle headingCenterStyle = null;
        private XSSFCellStyle normalStyle = null;
        private XSSFCellStyle centerStyle = null;
        private XSSFCellStyle rightStyle = null;
        private XSSFCellStyle boldRightStyle = null;

        /**
         * The company's own details, written as the left block opposite the "To:" party; the empty
         * fax slot leaves that line blank.
         */
        private String companyName = "Example Trading Company";
        private String companyAddress = "1 Sample Street,\nSampletown.\nAB1 2CD.\nExampleland";
        private String companyTelephone = "000 0000 0000";
        private String companyEmail = "orders@example-trading.example";

        private String purchaseOrderNumber = "";
        /**
         * Both date fields get their display format in the constructor, so getText returns the
         * formatted date, or an empty string when no date is set.
         */
        private LightDateField documentDate = new LightDateField();
        private LightDateField expectedDeliveryDate = new LightDateField();
        private String warehouseReference = "";
        private String AADNumber = "";
        private String containerType = "";
        private String notes = "";
        /**
         * Carries the supplier's currency format, which casePrice and totalCost copy, so every
         * amount on the order shows the same symbol.
         */
        private LightAmountField totalItemCost = new LightAmountField();
        /**
         * Five slots from readParty in the order of the labels in writeParty: name, address,
         * telephone, fax, email.
         */
        private String[] supplier;
        private String[] shippingCompany;
        private String[] warehouse;

        /**
         * Runs on the thread that calls writeToFile, before the worker starts.
         */
        WriteFileThread() {
            documentDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
            expectedDeliveryDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        }

        @Override
        public void run() {
            try {
                // exportDone is set only when createFile returns without an exception.
                createFile();
                exportDone = true;
            } catch (Exception e) {
                exportException = e;
            }
            // Disposing the dialog releases writeToFile, which throws a failure.
            dialog.dispose();
        }

        public void cancel() {
            keepRunning = false;
        }

        private XSSFCell setCell(XSSFRow row, int column, XSSFCellStyle style, String value) {
            XSSFCell cell = row.createCell(column);
            // A null value becomes empty text, so every cell created here holds a string.
            cell.setCellValue(new XSSFRichTextString(value == null ? "" : value));
            cell.setCellStyle(style);
            return cell;
        }

        private XSSFCellStyle createStyle(XSSFFont font, short alignment, boolean border, boolean wrap) {
            XSSFCellStyle style = workBook.createCellStyle();
            style.setFont(font);
            style.setWrapText(wrap);
            style.setAlignment(alignment);
            style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
            if (border) {
                style.setBorderTop(CellStyle.BORDER_THIN);
                style.setBorderBottom(CellStyle.BORDER_THIN);
                style.setBorderLeft(CellStyle.BORDER_THIN);
                style.setBorderRight(CellStyle.BORDER_THIN);
            }
            return style;
        }

        /**
         * All fonts are 8 pt Tahoma; the bordered styles serve the item table, the others the
         * header blocks.
         */
        private void setCellStyles() {
            XSSFFont titleFont = workBook.createFont();
            titleFont.setFontName("Tahoma");
            titleFont.setFontHeightInPoints((short) 8);
            titleFont.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);

            XSSFFont normalFont = workBook.createFont();
            normalFont.setFontName("Tahoma");
            normalFont.setFontHeightInPoints((short) 8);

            titleLeftStyle = createStyle(titleFont, CellStyle.ALIGN_LEFT, false, true);
            titleLeftNormalStyle = createStyle(normalFont, CellStyle.ALIGN_LEFT, false, true);
            titleRightStyle = createStyle(titleFont, CellStyle.ALIGN_RIGHT, false, true);
            headingCenterStyle = createStyle(titleFont, CellStyle.ALIGN_CENTER, true, true);
            normalStyle = createStyle(normalFont, CellStyle.ALIGN_LEFT, true, true);
            centerStyle = createStyle(normalFont, CellStyle.ALIGN_CENTER, true, true);
            // The right-aligned number styles do not wrap, so figures stay on one line.
            rightStyle = createStyle(normalFont, CellStyle.ALIGN_RIGHT, true, false);
            boldRightStyle = createStyle(titleFont, CellStyle.ALIGN_RIGHT, true, false);
        }

        /**
         * Places the logo at column 0, row 2, beside the company block. A failure is printed and
         * the export carries on without a logo.
         */
        private void writeLogoImage() {
            try {
                // The resource path is resolved against the Images class; any failure reading or
                // placing the image ends in the catch, leaving the sheet without a logo.
                InputStream is = Images.class.getResourceAsStream("Images/companyLogo.jpg");
                byte[] bytes = IOUtils.toByteArray(is);
                is.close();
                int pictureIdx = workBook.addPicture(bytes, Workbook.PICTURE_TYPE_JPEG);

                Drawing drawing = workSheet.createDrawingPatriarch();
                ClientAnchor anchor = workBook.getCreationHelper().createClientAnchor();
                anchor.setCol1(0);
                anchor.setRow1(2);
                // Scales the picture to 40% of its natural size from the anchor's top-left corner.
                drawing.createPicture(anchor, pictureIdx).resize(0.4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String trim(String value) {
            return (value == null) ? "" : value.trim();
        }

        /**
         * Name, multi-line address, telephone, fax and email of a supplier, shipping company or
         * warehouse: the chosen address, or the party's own one when none is chosen.
         */
        private String[] readParty(String table, long partyID, long addressID) throws Exception {
            // Defaults to empty strings, so a party that is not found writes blank lines.
            String[] party = {"", "", "", "", ""};
            // The table name is concatenated in, so only the fixed table names from
            // readPurchaseOrderData are passed. The left join on the address ID means an unknown
            // or 0 address still returns the party, with empty address parts.
            PreparedStatement statement = DatabaseManager.prepareStatement("db",
                    " select " + table + ".Name, " + table + ".Telephone, " + table + ".Fax, " + table + ".EmailAddress,"
                    + "        tblAddress.Line1, tblAddress.Line2, tblAddress.Line3, tblAddress.Town, tblAddress.County, tblAddress.Postcode, tblAddress.Country"
                    + " from   " + table + " left join tblAddress on tblAddress.ID = ?"
                    + " where  " + table + ".ID = ?");
            statement.setLong(1, addressID);
            statement.setLong(2, partyID);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                party[0] = trim(resultSet.getString(1));
                // Result columns 2-4 go to slots 2-4 and the address is built into slot 1,
                // matching the label order.
                party[2] = trim(resultSet.getString(2));
                party[3] = trim(resultSet.getString(3));
                party[4] = trim(resultSet.getString(4));
                party[1] = Params.formatMultilineAddress(trim(resultSet.getString(5)), trim(resultSet.getString(6)), trim(resultSet.getString(7)),
                        trim(resultSet.getString(8)), trim(resultSet.getString(9)), trim(resultSet.getString(10)), trim(resultSet.getString(11)));
            }

            resultSet.close();
            statement.close();
            return party;
        }

        private long readPartyAddressID(String table, long partyID) throws Exception {
            // Stays 0 when the party row is not found.
            long addressID = 0;
            PreparedStatement statement = DatabaseManager.prepareStatement("db", " select AddressID from " + table + " where ID = ?");
            statement.setLong(1, partyID);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                addressID = resultSet.getLong(1);
            }
            resultSet.close();
            statement.close();
            return addressID;
        }

        /**
         * Reads the order header, then the three parties. The document's own date (order,
         * transport or goods in date) heads the sheet, else the date placed with the supplier.
         */
        private void readPurchaseOrderData() throws Exception {
            long supplierID = 0, shippingCompanyID = 0, warehouseID = 0;

            try {
                PreparedStatement statement = DatabaseManager.prepareStatement("db",
                        " select tblPurchaseOrder.PurchaseOrderNumber,"
                        + "        tblPurchaseOrder.SupplierID,"
                        + "        tblPurchaseOrder.ShippingCompanyID,"
                        + "        tblPurchaseOrder.WarehouseID,"
                        + "        tblPurchaseOrder.PlacedWithSupplierDate,"
                        + "        tblPurchaseOrder.OrderDate,"
                        + "        tblPurchaseOrder.TransportDate,"
                        + "        tblPurchaseOrder.GoodsInDate,"
                        + "        tblPurchaseOrder.ExpectedDeliveryDate,"
                        + "        tblPurchaseOrder.WarehouseReference,"
                        + "        tblPurchaseOrder.AADNumber,"
                        + "        tblPurchaseOrder.ContainerType,"
                        + "        tblPurchaseOrder.SupplierNotes,"
                        + "        tblPurchaseOrder.TransportNotes,"
                        + "        tblPurchaseOrder.Notes,"
                        + "        tblPurchaseOrder.SupplierTotalItemCost,"
                        + "        tblCurrency.Symbol"
                        + " from   (tblPurchaseOrder left join tblSupplier on"
                        + "     tblSupplier.ID = tblPurchaseOrder.SupplierID) left join tblCurrency on"
                        + "     tblCurrency.ID = tblSupplier.CurrencyID"
                        + " where  tblPurchaseOrder.ID = ?");
                statement.setLong(1, purchaseOrderID);
                ResultSet resultSet = statement.executeQuery();

                if (resultSet.next()) {
                    purchaseOrderNumber = trim(resultSet.getString(1));
                    supplierID = resultSet.getLong(2);
                    shippingCompanyID = resultSet.getLong(3);
                    warehouseID = resultSet.getLong(4);
                    // The date column is 5 + reportType: 6 order date, 7 transport date, 8 goods
                    // in date. For example, a transport order with no transport date falls back to
                    // column 5, the date placed with the supplier.
                    documentDate.setDate(resultSet.getDate(5 + reportType));
                    // Relies on an unset date field giving empty text.
                    if (documentDate.getText().equals("")) {
                        documentDate.setDate(resultSet.getDate(5));
                    }
                    expectedDeliveryDate.setDate(resultSet.getDate(9));
                    warehouseReference = trim(resultSet.getString(10));
                    AADNumber = trim(resultSet.getString(11));
                    int container = resultSet.getInt(12);
                    // Index 0 and values outside the list leave the container type empty.
                    if (container > 0 && container < ShippingCompanyCosts.containerTypes.length) {
                        containerType = ShippingCompanyCosts.containerTypes[container];
                    }
                    // The notes column is 12 + reportType: 13 supplier notes, 14 transport notes,
                    // 15 general notes.
                    notes = trim(resultSet.getString(12 + reportType));
                    // Puts the supplier currency's symbol into the amount format used for every
                    // amount on the order.
                    AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, trim(resultSet.getString(17)), true, false);
                    totalItemCost.setAmountFormat(amountFormat);
                    totalItemCost.setAmount(resultSet.getDouble(16));
                }

                resultSet.close();
                statement.close();

                // A 0 address ID falls back to the address stored on the party itself.
                if (supplierAddressID == 0) supplierAddressID = readPartyAddressID("tblSupplier", supplierID);
                if (shippingCompanyAddressID == 0) shippingCompanyAddressID = readPartyAddressID("tblShippingCompany", shippingCompanyID);
                if (warehouseAddressID == 0) warehouseAddressID = readPartyAddressID("tblWarehouse", warehouseID);
                supplier = readParty("tblSupplier", supplierID, supplierAddressID);
                shippingCompany = readParty("tblShippingCompany", shippingCompanyID, shippingCompanyAddressID);
                warehouse = readParty("tblWarehouse", warehouseID, warehouseAddressID);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }

        /**
         * A label in column 0 and its value over columns 2-3 (left), or in column 6 and its value
         * over columns 7-9 (right), on the given row.
         */
        private void setDetail(XSSFRow row, boolean right, String label, String value) {
            // Example: a right-hand detail puts the label in column 6, the value in column 7
            // (merged 7-9) and an empty column 8; a left-hand one puts the label in 0, an empty
            // column 1 and the value in 2 (merged 2-4).
            int labelColumn = right ? 6 : 0;
            setCell(row, labelColumn, titleLeftStyle, label);
            setCell(row, labelColumn + 1, titleLeftNormalStyle, right ? value : "");
            setCell(row, labelColumn + 2, titleLeftNormalStyle, right ? "" : value);
        }

        private int lines(String text) {
            // StringTokenizer skips empty tokens, so blank lines are not counted, and empty text
            // still counts as one line.
            return Math.max(1, new StringTokenizer(text, "\n").countTokens());
        }

        /**
         * Writes a party block (name, address, telephone, fax, email) starting at rowId, on the
         * left or the right of the rows already made, and returns the next free row.
         */
        private int writeParty(int rowId, boolean right, String title, String[] party) {
            String[] labels = {title, "Address:", "Telephone:", "Fax:", "Email:"};
            for (int i = 0; i < labels.length; i++) {
                // The right-hand block reuses the rows the left-hand block made at the same rowId,
                // so both blocks share rows and each row's merges are added only once.
                XSSFRow row = workSheet.getRow(rowId);
                if (row == null) {
                    row = workSheet.createRow(rowId);
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 4));
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 7, 9));
                }
                if (i == 1) {
                    // Row heights are in twentieths of a point, 255 a line.
                    row.setHeight((short) Math.max(row.getHeight(), lines(party[1]) * 255));
                }
                setDetail(row, right, labels[i], party[i]);
                rowId++;
            }
            return rowId;
        }

        private File createFile() throws Exception {
            // The report file name uses the order number, so the data is read first.
            readPurchaseOrderData();

            int rowId = 0;
            XSSFRow row;

            // The order number is part of the file name, for example "Purchase Order " followed by
            // the number.
            exportFile = Params.getReportFile(documentTitles[reportType - 1] + " " + purchaseOrderNumber);

            workBook = new XSSFWorkbook();
            workSheet = workBook.createSheet();
            setCellStyles();

            // Title row: the document and number over columns 0-4, the date over 6-9.
            row = workSheet.createRow(rowId);
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 0, 4));
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 6, 9));
            setCell(row, 0, titleLeftStyle, documentTitles[reportType - 1] + " No.: " + purchaseOrderNumber);
            setCell(row, 6, titleRightStyle, "Date: " + documentDate.getText());
            // Row 1 stays blank between the title and the party blocks.
            rowId += 2;

            writeLogoImage();

            // The company on the left and the party the document goes to on the right.
            String[] company = {companyName, companyAddress, companyTelephone, "", companyEmail};
            // Both blocks are five rows long, so the left block's return value is not needed.
            writeParty(rowId, false, "", company);
            // The document goes to the supplier for a purchase order, the shipping company for a
            // transport order and the warehouse for a goods in advice.
            String[][] parties = {supplier, shippingCompany, warehouse};
            rowId = writeParty(rowId, true, "To:", parties[reportType - 1]);
            // One blank row between the address blocks.
            rowId++;

            // The other parties: where the goods come from and where they go.
            if (reportType == PurchaseOrder.reportType_PURCHASE_ORDER) {
                writeParty(rowId, false, "Shipped by:", shippingCompany);
                rowId = writeParty(rowId, true, "Deliver to:", warehouse);
            } else if (reportType == PurchaseOrder.reportType_TRANSPORT_ORDER) {
                writeParty(rowId, false, "Collect from:", supplier);
                rowId = writeParty(rowId, true, "Deliver to:", warehouse);
            } else {
                writeParty(rowId, false, "Supplier:", supplier);
                rowId = writeParty(rowId, true, "Shipped by:", shippingCompany);
            }
            rowId++;

            // Order references.
            String[][] references = {{"Warehouse reference:", warehouseReference}, {"Expected delivery:", expectedDeliveryDate.getText()},
                                     {"AAD number:", AADNumber}, {"Container type:", containerType}};
            // Two references share a row: an even index makes a new row and writes on the left, an
            // odd one writes on the right of that row, so four entries take two rows.
            for (int i = 0; i < references.length; i++) {
                if (i % 2 == 0) {
                    row = workSheet.createRow(rowId);
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 4));
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 7, 9));
                    rowId++;
                }
                setDetail(row, i % 2 == 1, references[i][0], references[i][1]);
            }
            // Notes get their own row only when present, with the value merged over columns 2-9
            // and the height set by the line count.
            if (!notes.equals("")) {
                row = workSheet.createRow(rowId);
                row.setHeight((short) (lines(notes) * 255));
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 2, 9));
                setDetail(row, false, "Notes:", notes);
                rowId++;
            }
            // One blank row before the item table.
            rowId++;

            // Item table heading: the name spans columns 1-4; the last two columns depend on the
            // document.
            String[] lastHeadings;
            if (reportType == PurchaseOrder.reportType_PURCHASE_ORDER) {
                lastHeadings = new String[] {"Case Price", "Total"};
            } else if (reportType == PurchaseOrder.reportType_TRANSPORT_ORDER) {
                lastHeadings = new String[] {"Weight (Kg)", "Pallets"};
            } else {
                lastHeadings = new String[] {"Rotation Number", ""};
            }
            // Kept so the heading row can repeat at the top of each printed page.
            int columnHeadingRowId = rowId;
            row = workSheet.createRow(rowId);
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
            // Columns 2-4 lie inside the merged name and are created empty so the borders show
            // across the merge.
            String[] headings = {"Product Code", "Name", "", "", "", "Cases", "Bottles", "Total Bottles", lastHeadings[0], lastHeadings[1]};
            for (int column = 0; column < headings.length; column++) {
                setCell(row, column, headingCenterStyle, headings[column]);
            }
            if (reportType == PurchaseOrder.reportType_GOODS_IN_ADVICE) {
                // A goods in advice has one rotation number column, merged over columns 8-9.
                workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 9));
            }
            rowId++;

            LightAmountField casePrice = new LightAmountField();
            // Copying the order's format makes item prices show the supplier's currency symbol.
            casePrice.setAmountFormat(totalItemCost.getAmountFormat());
            LightAmountField totalCost = new LightAmountField();
            totalCost.setAmountFormat(totalItemCost.getAmountFormat());
            // The weight fields keep the default amount format, with no currency symbol.
            LightAmountField weight = new LightAmountField();
            LightAmountField totalWeight = new LightAmountField();
            LightNumberField number = new LightNumberField();
            int totalCases = 0;
            int totalBottles = 0;
            int totalPallets = 0;

            try {
                // An item's rotation number is that of the stock item it created.
                PreparedStatement statement = DatabaseManager.prepareStatement("db",
                        " select tblProduct.ProductCode,"
                        + "        tblProduct.ProductName,"
                        + "        tblPurchaseOrderItem.CasesOrdered,"
                        + "        tblPurchaseOrderItem.LooseBottlesOrdered,"
                        + "        tblPurchaseOrderItem.BottlesOrdered,"
                        + "        tblPurchaseOrderItem.UnitCost,"
                        + "        tblPurchaseOrderItem.TotalCost,"
                        + "        tblProduct.TotalFullWeightBottle,"
                        + "        tblProduct.BottlesPerCase,"
                        + "        tblProduct.CasesPerPallet,"
                        + "        tblStockItem.RotationNumber"
                        + " from   (tblPurchaseOrderItem left join tblProduct on"
                        + "     tblProduct.ID = tblPurchaseOrderItem.ProductID) left join tblStockItem on"
                        + "     tblStockItem.PurchaseOrderID = tblPurchaseOrderItem.PurchaseOrderID and"
                        + "     tblStockItem.PurchaseOrderItemID = tblPurchaseOrderItem.ItemID"
                        + " where  tblPurchaseOrderItem.PurchaseOrderID = ?"
                        + " order by tblPurchaseOrderItem.ItemID");
                statement.setLong(1, purchaseOrderID);
                ResultSet resultSet = statement.executeQuery();

                // keepRunning is checked after each fetch, so a cancel stops before the next item
                // row is written.
                while (resultSet.next() && keepRunning) {
                    int cases = resultSet.getInt(3);
                    int bottles = resultSet.getInt(4);
                    // Total bottles on the item, used for the weight and the bottle total; cases
                    // and loose bottles are shown separately.
                    int bottlesOrdered = resultSet.getInt(5);
                    casePrice.setAmount(resultSet.getDouble(6));
                    totalCost.setAmount(resultSet.getDouble(7));
                    // The bottle weight is in grams.
                    weight.setAmount(bottlesOrdered * resultSet.getFloat(8) / 1000);
                    int bottlesPerCase = resultSet.getInt(9);
                    int casesPerPallet = resultSet.getInt(10);
                    // Loose bottles count as a part case: 20 cases and 6 of 12 bottles at 10 cases
                    // a pallet take 3 pallets.
                    int pallets = 0;
                    // A product with 0 cases per pallet or 0 bottles per case counts as 0 pallets.
                    if (casesPerPallet > 0 && bottlesPerCase > 0) {
                        // The float cast keeps loose bottles as a fraction of a case; integer
                        // division would drop them and could undercount pallets.
                        pallets = (int) Math.ceil((cases + (float) bottles / bottlesPerCase) / casesPerPallet);
                    }
                    totalCases += cases;
                    totalBottles += bottlesOrdered;
                    totalPallets += pallets;
                    // Example: 24 bottles weighing 1,350 g each add 32.4 kg to the total.
                    totalWeight.setAmount(totalWeight.getAmount() + weight.getAmount());

                    row = workSheet.createRow(rowId);
                    workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
                    setCell(row, 0, centerStyle, trim(resultSet.getString(1)));
                    setCell(row, 1, normalStyle, trim(resultSet.getString(2)));
                    for (int column = 2; column <= 4; column++) {
                        setCell(row, column, normalStyle, "");
                    }
                    number.setNumber(cases);
                    // The number field formats each count for display, so these cells hold text.
                    setCell(row, 5, rightStyle, number.getText());
                    number.setNumber(bottles);
                    setCell(row, 6, rightStyle, number.getText());
                    number.setNumber(bottlesOrdered);
                    setCell(row, 7, rightStyle, number.getText());
                    if (reportType == PurchaseOrder.reportType_PURCHASE_ORDER) {
                        setCell(row, 8, rightStyle, casePrice.getText());
                        setCell(row, 9, rightStyle, totalCost.getText());
                    } else if (reportType == PurchaseOrder.reportType_TRANSPORT_ORDER) {
                        setCell(row, 8, rightStyle, weight.getText());
                        number.setNumber(pallets);
                        setCell(row, 9, rightStyle, number.getText());
                    } else {
                        // The rotation number cell is merged over columns 8-9 on each item row,
                        // matching the heading.
                        workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 8, 9));
                        // Empty when no stock item has been created for the item yet.
                        setCell(row, 8, centerStyle, trim(resultSet.getString(11)));
                        setCell(row, 9, centerStyle, "");
                    }
                    rowId++;

                    recordCount++;
                    // Called once per item, so the progress count is never 0 when it divides.
                    setProgress();
                }

                resultSet.close();
                statement.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // Totals row.
            row = workSheet.createRow(rowId);
            workSheet.addMergedRegion(new CellRangeAddress(rowId, rowId, 1, 4));
            // Cells are created even where empty so the bordered styles close the table.
            setCell(row, 0, centerStyle, "");
            setCell(row, 1, boldRightStyle, "Total:");
            for (int column = 2; column <= 4; column++) {
                setCell(row, column, normalStyle, "");
            }
            number.setNumber(totalCases);
            setCell(row, 5, boldRightStyle, number.getText());
            setCell(row, 6, rightStyle, "");
            number.setNumber(totalBottles);
            setCell(row, 7, boldRightStyle, number.getText());
            if (reportType == PurchaseOrder.reportType_PURCHASE_ORDER) {
                setCell(row, 8, rightStyle, "");
                // The purchase order total is the order's stored supplier total item cost, not a
                // sum of the item totals written above.
                setCell(row, 9, boldRightStyle, totalItemCost.getText());
            } else if (reportType == PurchaseOrder.reportType_TRANSPORT_ORDER) {
                // The transport order totals are the summed weight in kg and the summed pallets.
                setCell(row, 8, boldRightStyle, totalWeight.getText());
                number.setNumber(totalPallets);
                setCell(row, 9, boldRightStyle, number.getText());
            } else {
                setCell(row, 8, rightStyle, "");
                setCell(row, 9, rightStyle, "");
            }

            // Widths are in 1/256 of a character.
            int[] widths = {12, 5, 12, 12, 12, 8, 8, 10, 12, 12};
            // For example, a width of 12 characters is set as 3072 units.
            for (int column = 0; column < widths.length; column++) {
                workSheet.setColumnWidth(column, 256 * widths[column]);
            }

            // The footer text is fixed here, not read from the database.
            workSheet.getFooter().setLeft("Registered office: 1 Sample Street, Sampletown AB1 2CD");
            workSheet.setDisplayGridlines(false);
            workSheet.setAutobreaks(true);
            workSheet.setFitToPage(true);
            workSheet.getPrintSetup().setFitWidth((short) 1);
            workSheet.getPrintSetup().setFitHeight((short) 200);
            // Portrait on A4, one page wide and up to 200 pages tall.
            workSheet.getPrintSetup().setLandscape(false);
            workSheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
            // Repeats the item heading row at the top of every printed page.
            workBook.setRepeatingRowsAndColumns(0, 0, 0, columnHeadingRowId, columnHeadingRowId);

            // Replaces any existing file at that path; the stream is closed even when the write
            // fails.
            FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
            try {
                workBook.write(fileOut);
            } finally {
                fileOut.close();
            }

            // run ignores this value; writeToFile returns the exportFile field instead.
            return exportFile;
        }
    }
}
