package com.welrira.axiom;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel for the items of one sales order. It reaches its owner only through reflection on parent,
 * so parent may be any class that declares public methods with the exact names and boxed parameter
 * types used below.
 */
class SalesOrderItems extends JPanel {
    private Object parent;
    /**
     * This is static, so every instance shares one frame. The warning in checkStockLevel uses this
     * field, not the frame passed to updateStock.
     */
    private static JFrame parentFrame;
    private long salesOrderID;
    private SalesOrderItemModel salesOrderItemModel = new SalesOrderItemModel();
    private int selectedRow;
    private SalesOrderItemReLandedHistory reLandHistory;
	
    /**
     * Reflection failures are rethrown to the caller. A null return from the parent's method is
     * passed through unchanged.
     */
    private String getOrderPlacedDate() throws Exception{
        String orderPlacedDate = "";

        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            // A null parameterTypes array counts as empty, so this finds only a public no-argument
            // getOrderPlacedDate.
            Method getOrderPlacedDateMethod = parent.getClass().getMethod("getOrderPlacedDate", parameterTypes);
            orderPlacedDate = (String)getOrderPlacedDateMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
        	throw e;
        }
        catch(IllegalAccessException e) {
        	throw e;
        }
        catch(InvocationTargetException e) {
        	// This wraps whatever the parent's method threw. The real cause is in getCause().
        	throw e;
        }

        return orderPlacedDate;
    }

    private String getCustomerPostcode() throws Exception{
        String customerPostcode = null;

        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getCustomerPostcodeMethod = parent.getClass().getMethod("getCustomerPostcode", parameterTypes);
            customerPostcode = (String)getCustomerPostcodeMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
        	throw e;
        }
        catch(IllegalAccessException e) {
        	throw e;
        }
        catch(InvocationTargetException e) {
        	throw e;
        }

        return customerPostcode;
    }

    private String getCustomerReference() throws Exception{
        String customerReference = null;

        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method getCustomerReferenceMethod = parent.getClass().getMethod("getCustomerReference", parameterTypes);
            customerReference = (String)getCustomerReferenceMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
        	throw e;
        }
        catch(IllegalAccessException e) {
        	throw e;
        }
        catch(InvocationTargetException e) {
        	throw e;
        }

        return customerReference;
    }

    /**
     * The lookup uses Double.class, so the parent must declare setTotalPrice(Double). A
     * setTotalPrice(double) would not match and would end up in NoSuchMethodException.
     */
    private void setTotalPrice(double amount) {
        try {
            Class[] parameterTypes = { Double.class };
            Object[] arguments = { new Double(amount) };

            Method setTotalPriceMethod = parent.getClass().getMethod("setTotalPrice", parameterTypes);
            setTotalPriceMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            // Lookup and invoke failures here are only printed. The total is then left unchanged
            // and the caller is not told.
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void setTotalProductDuty(double amount) {
        try {
            Class[] parameterTypes = { Double.class };
            Object[] arguments = { new Double(amount) };

            Method setTotalProductDutyMethod = parent.getClass().getMethod("setTotalProductDuty", parameterTypes);
            setTotalProductDutyMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void setTotalDuty(double amount) {
        try {
            Class[] parameterTypes = { Double.class };
            Object[] arguments = { new Double(amount) };

            Method setTotalDutyMethod = parent.getClass().getMethod("setTotalDuty", parameterTypes);
            setTotalDutyMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void setTotalNetOfDuty(double amount) {
        try {
            Class[] parameterTypes = { Double.class };
            Object[] arguments = { new Double(amount) };

            Method setTotalNetOfDutyMethod = parent.getClass().getMethod("setTotalNetOfDuty", parameterTypes);
            setTotalNetOfDutyMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void setDistributionCharge(double warehouseDistributionCharge, double palletServiceCharge) {
        try {
            Class[] parameterTypes = { Double.class, Double.class };
            Object[] arguments = { new Double(warehouseDistributionCharge), new Double(palletServiceCharge) };

            Method setDistributionChargeMethod = parent.getClass().getMethod("setDistributionCharge", parameterTypes);
            setDistributionChargeMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void setTotalNumberOfCases(float totalNumberOfCases) {
        try {
            // Float.class means the parent must declare setTotalNumberOfCases(Float), not float.
            Class[] parameterTypes = { Float.class };
            Object[] arguments = { new Float(totalNumberOfCases) };

            Method setTotalNumberOfCasesMethod = parent.getClass().getMethod("setTotalNumberOfCases", parameterTypes);
            setTotalNumberOfCasesMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void setTotalOrderWeight(float totalOrderWeight) {
        try {
            Class[] parameterTypes = { Float.class };
            Object[] arguments = { new Float(totalOrderWeight) };

            Method setTotalOrderWeightMethod = parent.getClass().getMethod("setTotalOrderWeight", parameterTypes);
            setTotalOrderWeightMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing or inaccessible save methods are only printed. An exception thrown inside the
     * parent's save reaches the caller wrapped in InvocationTargetException.
     */
    private void saveSalesOrder() throws Exception{
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;

            Method saveMethod = parent.getClass().getMethod("save", parameterTypes);
            saveMethod.invoke(parent, arguments);
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
        	throw e;
        }
    }

    /**
     * Returns the average cases sold per week over the last 13 weeks. Loose bottles count as
     * fractions of a case.
     */
    private static float getAvgCasesSoldPerWeek(long productID, int bottlesPerCase) throws Exception {
        float avgCasesSoldPerWeek = 0;
        int numWeeks = 13;

        LightDateField fromDate = new LightDateField();
        LightDateField toDate = new LightDateField();

        fromDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        toDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

        Calendar cal = Params.getCurrentDate();
        // Moves the start date back 13 weeks. The end date is today, and BETWEEN includes both
        // ends.
        cal.add(Calendar.WEEK_OF_YEAR, numWeeks * -1);
        fromDate.setDate(cal);
        toDate.setDate(Params.getCurrentDate());

        // The WHERE test on tblSalesOrder.OrderPlacedDate drops item rows that have no matching
        // order, despite the left join.
        String query =" select SUM(tblSalesOrderItem.CasesOrdered),"+
        				"\t SUM(tblSalesOrderItem.BottlesOrdered)"  +
        				" from   tblSalesOrderItem left join tblSalesOrder on"+ 
        				"     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID"+	
        				" where  tblSalesOrderItem.ProductID = " + productID +
        				" and    tblSalesOrder.OrderPlacedDate between " +  fromDate.getDBQueryDate() +
        				"\t\t\t\t       and " + toDate.getDBQueryDate();
        try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            // SUM over no rows gives SQL NULL and getInt returns 0 for NULL, so a product with no
            // sales averages 0.
            if(resultSet.next()) {
                int wholeCasesOrdered = resultSet.getInt(1);
                int bottlesOrdered = resultSet.getInt(2);

                // Example: 26 cases and 18 bottles at 12 per case give 27.5 cases, and 27.5 / 13
                // is about 2.12 per week. Float division by a zero bottlesPerCase gives Infinity
                // or NaN instead of throwing.
                float casesOrdered = (float)wholeCasesOrdered + (float)bottlesOrdered/(float)bottlesPerCase;

                avgCasesSoldPerWeek = casesOrdered/(float)numWeeks;
            }

            resultSet.close();
        }
        catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch(Exception e) {
            throw e;
        }

        return avgCasesSoldPerWeek;
    }

    /**
     * Relies on selectedRow and reLandHistory being set beforehand. Column 0 of the model must
     * hold an Integer key.
     */
    public void reLandHistory() {
        int salesOrderItemID;

        salesOrderItemID = ((Integer)salesOrderItemModel.getKeyValueAt(selectedRow, 0)).intValue();

        // The dialog is not modal, so this method returns while the dialog is still open.
        final EscapeDialog dialog = new EscapeDialog(parentFrame, "Re-Land History", false);

        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // The history is loaded only once the window has opened, not while it is being
                // built.
                reLandHistory.find(salesOrderID, salesOrderItemID);
            }

            public void windowClosing(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
            }
        });

        JButton okay = new JButton("Ok");
        okay.setPreferredSize(new Dimension(75, 25));
        okay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.dispose();
            }
        });

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.add(okay);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout(5, 5));
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        controlPanel.setBorder(new EmptyBorder(5,5,5,5));

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout(0,0));
        panel.add(reLandHistory, BorderLayout.CENTER);
        panel.add(controlPanel, BorderLayout.EAST);
        panel.setBorder(new EmptyBorder(10,10,10,10));

        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.pack();

        Point point = parentFrame.getLocation();
        int frameHeight = parentFrame.getHeight();
        int frameWidth = parentFrame.getWidth();
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();
        // Centres the dialog on the frame. Example: an 800x600 frame at (100,50) and a 400x200
        // dialog give (300,250).
        int translateX = frameWidth/2 - dialogWidth/2;
        int translateY = frameHeight/2 - dialogHeight/2;
        point.translate(translateX, translateY);

        dialog.setLocation(point);
        dialog.setVisible(true);
    }
    
    public int getNumberOfItems() {
        return salesOrderItemModel.getRowCount();
    }

    /**
     * Takes the given cases and bottles from one stock item and from its parent stock row. It then
     * writes an audit row with before and after counts, may mark the item finished, and may warn
     * about low stock.
     */
    public static void updateStock(JFrame parentFrame, long stockItemID, long productID, long salesOrderID, long salesOrderItemID, int wholeCases, int looseBottles, String description) throws Exception {
        int totalBottles;
        int stockItemCases;
        int stockItemLooseBottles;
        int stockItemTotalBottles;
        int stockCases;
        int stockLooseBottles;
        int stockTotalBottles;
        int stockItemCasesNew;
        int stockItemLooseBottlesNew;
        int stockItemTotalBottlesNew;
        int stockCasesNew;
        int stockLooseBottlesNew;
        int stockTotalBottlesNew;
        int stockWarehouseID;
        String rotationNumber;
        ResultSet resultSet;
        long stockAuditTrailID;
        int bottlesPerCase = 0;
        int leadTimeInWeeks = 0;
        int cases;
        String productName = "";

        try {
            totalBottles = 0;

            String query = " select tblProduct.ProductName," + "        tblProduct.BottlesPerCase," + "        tblSupplier.LeadTimeInWeeks" + " from   tblProduct left join tblSupplier on" + "     tblSupplier.ID = tblProduct.SupplierID" + " where  tblProduct.ID = " + productID;

            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            // With no product row, bottlesPerCase stays 0 and the integer division below throws
            // ArithmeticException.
            if (resultSet.next()) {
                productName = resultSet.getString(1);
                bottlesPerCase = resultSet.getInt(2);
                leadTimeInWeeks = resultSet.getInt(3);
                if(productName != null)
                	productName = productName.trim();
            }

            resultSet.close();

            // Moves whole cases out of looseBottles. Example: 30 bottles at 12 per case become 2
            // more cases and 6 bottles. Integer division truncates toward zero, so -30 becomes -2
            // cases and -6 bottles.
            if (Math.abs(looseBottles) >= bottlesPerCase) {
                cases = (int) Math.floor(looseBottles / bottlesPerCase);
                wholeCases += cases;
                looseBottles -= cases * bottlesPerCase;
            }

            rotationNumber = "";
            stockItemCases = 0;
            stockItemLooseBottles = 0;
            stockItemTotalBottles = 0;
            stockCases = 0;
            stockLooseBottles = 0;
            stockTotalBottles = 0;
            stockWarehouseID = 0;

            query = " select tblStockItem.RotationNumber," + "\t     tblStockItem.WholeCases," + "\t     tblStockItem.LooseBottles," + "\t     tblStockItem.TotalBottles," + "\t     tblStock.WholeCases," + "\t     tblStock.LooseBottles," + "\t     tblStock.TotalBottles," + "        tblStock.WarehouseID" + " from   tblStockItem," + "\t     tblStock" + " where  tblStock.ID = tblStockItem.StockID" + " and    tblStockItem.ID = " + stockItemID;

            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            if (resultSet.next()) {
                rotationNumber = resultSet.getString(1);
                stockItemCases = resultSet.getInt(2);
                stockItemLooseBottles = resultSet.getInt(3);
                stockItemTotalBottles = resultSet.getInt(4);
                stockCases = resultSet.getInt(5);
                stockLooseBottles = resultSet.getInt(6);
                stockTotalBottles = resultSet.getInt(7);
                stockWarehouseID = resultSet.getInt(8);
            }

            resultSet.close();

            //If the stock item has too few loose bottles, take them from one more case instead
            if (looseBottles > 0) {
                // This only opens one more case. Example: a request for 1 case and 8 bottles, with
                // 3 loose on the item, becomes 2 cases and -4 bottles, meaning 4 bottles go back
                // as loose. While stockItemLooseBottles is not negative, the loop runs at most
                // once.
                while (stockItemLooseBottles < looseBottles) {
                    //Add one more case
                    wholeCases++;
                    looseBottles = (bottlesPerCase - looseBottles) * -1;
                }
            }

            // Whole cases beyond what the item holds are taken as loose bottles. Example: 3 cases
            // against 1 in stock becomes 1 case plus 24 bottles, with the same total. This must
            // run after the case-opening step above.
            if (wholeCases > stockItemCases) {
                looseBottles += (wholeCases - stockItemCases) * bottlesPerCase;
                wholeCases -= (wholeCases - stockItemCases);
            }

            // Example: 2 cases and -4 bottles at 12 per case give 20 bottles.
            totalBottles = wholeCases * bottlesPerCase + looseBottles;

            // The SQL subtracts from the stored values rather than overwriting them. The same
            // three amounts are applied to the item and to its parent stock row.
            String saveStatement = " update tblStockItem set" + "    WholeCases = WholeCases - " + wholeCases + "," + "\t     LooseBottles = LooseBottles - " + looseBottles + "," + "\t     TotalBottles = TotalBottles - " + totalBottles + " where  ID = " + stockItemID;

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            saveStatement = " update tblStock set" + "    WholeCases = WholeCases - " + wholeCases + "," + "\t     LooseBottles = LooseBottles - " + looseBottles + "," + "\t     TotalBottles = TotalBottles - " + totalBottles + " where  ID = (" + "   select StockID" + "   from   tblStockItem" + "   where  ID = " + stockItemID + ")";

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            stockItemCasesNew = 0;
            stockItemLooseBottlesNew = 0;
            stockItemTotalBottlesNew = 0;
            stockCasesNew = 0;
            stockLooseBottlesNew = 0;
            stockTotalBottlesNew = 0;

            // Reading after both updates gives the New columns of the audit row. The values read
            // before the updates give the Old columns.
            query = " select tblStockItem.WholeCases," + "\t     tblStockItem.LooseBottles," + "\t     tblStockItem.TotalBottles," + "\t     tblStock.WholeCases," + "\t     tblStock.LooseBottles," + "\t     tblStock.TotalBottles" + " from   tblStockItem," + "\t     tblStock" + " where  tblStock.ID = tblStockItem.StockID" + " and    tblStockItem.ID = " + stockItemID;

            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            if (resultSet.next()) {
                stockItemCasesNew = resultSet.getInt(1);
                stockItemLooseBottlesNew = resultSet.getInt(2);
                stockItemTotalBottlesNew = resultSet.getInt(3);
                stockCasesNew = resultSet.getInt(4);
                stockLooseBottlesNew = resultSet.getInt(5);
                stockTotalBottlesNew = resultSet.getInt(6);
            }

            resultSet.close();

            stockAuditTrailID = IDGenerator.getID("tblStockAuditTrail", "ID");

            LightDateTimeField entryDateTime = new LightDateTimeField();
            entryDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
            entryDateTime.setDateTime(Params.getCurrentTime());

            // A null description is added to the SQL text as null and stored as SQL NULL. Any
            // other description is quoted after SQLStringFormat.
            if(description != null) {
                description = "'" + StringManager.SQLStringFormat(description) + "'";	
            }

            saveStatement = 
            	" insert into tblStockAuditTrail" + "\t(ID," + "\t EntryDateTime," + "\t Description," + "\t StockItemID," + "\t SalesOrderID," + "\t SalesOrderItemID," + "\t StockItemCasesOld," + "\t StockItemLooseBottlesOld," + "\t StockItemTotalBottlesOld," + "\t StockCasesOld," + "\t StockLooseBottlesOld," + "\t StockTotalBottlesOld," + "\t StockItemCasesNew," + "\t StockItemLooseBottlesNew," + "\t StockItemTotalBottlesNew," + "\t StockCasesNew," + "\t StockLooseBottlesNew," + "\t StockTotalBottlesNew) values (" + stockAuditTrailID + "," + entryDateTime.getDBDateTime() + "," + description + "," + stockItemID + "," + salesOrderID + "," + salesOrderItemID + "," + stockItemCases + "," + stockItemLooseBottles + "," + stockItemTotalBottles + "," + stockCases + "," + stockLooseBottles + "," + stockTotalBottles + "," + stockItemCasesNew + "," + stockItemLooseBottlesNew + "," + stockItemTotalBottlesNew + "," + stockCasesNew + "," + stockLooseBottlesNew + "," + stockTotalBottlesNew + ")";

            DatabaseManager.executeUpdate("db_statement", saveStatement);

            // The item is marked finished only when its total reaches exactly 0.
            if (stockItemTotalBottlesNew == 0) {
                //Set the finished date for the stockItem
                LightDateField finishedDate = new LightDateField();
                finishedDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
                finishedDate.setDate(Params.getCurrentDate());

                saveStatement = 
                	" update tblStockItem set" + "    FinishedDate = " + finishedDate.getDBDate() + " where  ID = " + stockItemID;

                DatabaseManager.executeUpdate("db_statement", saveStatement);
            }

            // Only stock in warehouse ID 1 is checked against the minimum.
            if(stockWarehouseID == 1) {
                //Check the stock level and issue a warning if it is below the minimum
                checkStockLevel(stockItemID, productID, productName, bottlesPerCase, leadTimeInWeeks);
            }
        }
        catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Warns when the cases held, plus cases due within the supplier lead time, would last no more
     * than the lead time less 2 weeks.
     */
    private static void checkStockLevel(long stockItemID, long productID, String productName, int bottlesPerCase, int leadTimeInWeeks) throws Exception {
        float casesInStock = 0;

        String query = 
        	" select tblStock.TotalBottles from   tblStockItem," +
        	"        tblStock where  tblStock.ID = tblStockItem.StockID and" +
        	"    tblStockItem.ID = " + stockItemID;      

        ResultSet resultSet;

        try {
            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            // All matching rows are summed. Totals are converted to cases with float division.
            while(resultSet.next()) {
                int bottles = resultSet.getInt(1);
                float cases = (float)bottles/(float)bottlesPerCase;
                casesInStock += cases;
            }

            resultSet.close();
        }
        catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        Calendar cal = Params.getCurrentDate();
        // Purchase orders count only if they are expected within the lead time from today and have
        // not yet landed.
        cal.add(Calendar.WEEK_OF_YEAR, leadTimeInWeeks);

        LightDateField expectedDeliveryDate = new LightDateField();
        expectedDeliveryDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
        expectedDeliveryDate.setDate(cal);

       query = " select tblPurchaseOrderItem.CasesOrdered," +
        		"        tblPurchaseOrderItem.BottlesOrdered from" +
        		"   tblPurchaseOrderItem," +
        		"        tblPurchaseOrder where" +
        		"  tblPurchaseOrder.ID = tblPurchaseOrderItem.PurchaseOrderID and" +
        	"    tblPurchaseOrder.LandedAtWarehouseDate is null"+
        	" and    tblPurchaseOrder.ExpectedDeliveryDate <= " + expectedDeliveryDate.getDBQueryDate() +
        	" and    tblPurchaseOrderItem.ProductID = " + productID;

        try {
            resultSet = DatabaseManager.executeQuery("db_statement3", query);

            while(resultSet.next()) {
                int cases = resultSet.getInt(1);
                int bottles = resultSet.getInt(2);

                casesInStock += (float)cases;

                // Only positive bottle counts add part-cases.
                if(bottles > 0) {
                    float bottleCases = (float)bottles/(float)bottlesPerCase;
                    casesInStock += bottleCases;
                }
            }

            resultSet.close();
        }
        catch(SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        //Determine the sales weekly average over the last 13 weeks
        float avgCasesSoldPerWeek = getAvgCasesSoldPerWeek(productID, bottlesPerCase);
        // Adds a 10% margin to the sales rate. Example: an average of 5 becomes 5.5.
        float adjustedAvgCasesSoldPerWeek = avgCasesSoldPerWeek + avgCasesSoldPerWeek * 0.1F;
        // Example: 72 cases / 5.5 is about 13.1 weeks.
        float numWeeksStock = (float)Params.round(casesInStock/adjustedAvgCasesSoldPerWeek, 1);

        // With a lead time of 16, the threshold is 14, so 13.1 weeks triggers the warning. The
        // message dialog is modal and blocks until it is dismissed.
        if(numWeeksStock <= leadTimeInWeeks - 2)
            JOptionPane.showMessageDialog(parentFrame, "Product:" + productName + ": Number of weeks of stock(" + numWeeksStock + ") is below the minimum (" + (leadTimeInWeeks - 2) + ")", "Warning", JOptionPane.WARNING_MESSAGE);
    }
}
