package com.welrira.axiom;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

class TransferOrderItems
    extends JPanel {

  private long transferOrderID;
  private long oldWarehouseID;
  private long warehouseID;

  class TransferOrderItemModel
      extends AbstractTableModel {

    String query;
    ResultSet resultSet;
    // The data
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    // The keys associated with each row. Each key is a vector whose
    // individual elements correspond to the key columns
    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
    // List of edited rows
    Vector<Integer> modifiedRows = new Vector<Integer>();

    /**
     * Net bottles of this product already committed against this warehouse since the product's
     * first allocation date. This counts sales orders plus transfers into the warehouse, minus
     * transfers out of it, and leaves out the current transfer order. The result can be negative
     * when more has moved out than was taken.
     */
    private int getBottlesTaken(long productID)
        throws
        Exception {

      int numBottlesTaken = 0;

      // Get the first allocation date of the product
      LightDateField orderPlacedDateFrom = new LightDateField();
      orderPlacedDateFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
      String query = " select AllocationDate" +
              " from   tblProductAllocation" +
              " where  ProductID = " + productID +
              " order by AllocationDate";

      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

        if (resultSet.next()) {
          orderPlacedDateFrom.setDate(resultSet.getDate(1));
        }

        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }

      // Get bottles taken by the sales orders
      if (TransferOrderItems.this.warehouseID == 4) {

        query = " select tblProduct.BottlesPerCase," +
                "        SUM(tblSalesOrderItem.CasesOrdered)," +
                "        SUM(tblSalesOrderItem.BottlesOrdered)" +
                " from   (tblSalesOrderItem" +
                " left join tblSalesOrder on" +
                "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
                " left join tblProduct on" +
                "     tblProduct.ID = tblSalesOrderItem.ProductID" +
                " where  tblSalesOrderItem.ProductID = " + productID +
                " and    tblSalesOrder.CustomerID = 208" +
                " and    tblSalesOrder.OrderPlacedDate >= " +
                orderPlacedDateFrom.getDBQueryDate() +
                " group by tblProduct.BottlesPerCase";
      }
      else if (TransferOrderItems.this.warehouseID == 9) {
        query = " select tblProduct.BottlesPerCase," +
                "        SUM(tblSalesOrderItem.CasesOrdered)," +
                "        SUM(tblSalesOrderItem.BottlesOrdered)" +
                " from   (tblSalesOrderItem" +
                " left join tblSalesOrder on" +
                "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
                " left join tblProduct on" +
                "     tblProduct.ID = tblSalesOrderItem.ProductID" +
                " where  tblSalesOrderItem.ProductID = " + productID +
                " and    tblSalesOrder.CustomerID = 4979" +
                " and    tblSalesOrder.OrderPlacedDate >= " +
                orderPlacedDateFrom.getDBQueryDate() +
                " group by tblProduct.BottlesPerCase";
      }
      else {
        query = " select tblProduct.BottlesPerCase," +
                "        SUM(tblSalesOrderItem.CasesOrdered)," +
                "        SUM(tblSalesOrderItem.BottlesOrdered)" +
                " from   ((tblSalesOrderItem" +
                " left join tblSalesOrder on" +
                "     tblSalesOrder.ID = tblSalesOrderItem.SalesOrderID)" +
                " left join tblProduct on" +
                "     tblProduct.ID = tblSalesOrderItem.ProductID)" +
                " left join tblWarehouse on" +
                "     tblWarehouse.ReserveCustomerID = tblSalesOrder.CustomerID" +
                " where  tblSalesOrderItem.ProductID = " + productID +
                " and    tblWarehouse.ID = " + TransferOrderItems.this.warehouseID +
                " and    tblSalesOrder.OrderPlacedDate >= " +
                orderPlacedDateFrom.getDBQueryDate() +
                " group by tblProduct.BottlesPerCase";
      }

      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

        if (resultSet.next()) {
          int bottlesPerCase = resultSet.getInt(1);
          int wholeCasesOrdered = resultSet.getInt(2);
          int looseBottlesOrdered = resultSet.getInt(3);
          // The query groups by BottlesPerCase for a single product, so only the first group is
          // read. For example, 3 cases at 12 per case plus 5 bottles gives 41 bottles.
          int totalBottlesOrdered = (wholeCasesOrdered * bottlesPerCase) +
              looseBottlesOrdered;

          numBottlesTaken += totalBottlesOrdered;
        }

        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }

      // Get bottles taken by transfer orders (based on warehouse ID)
      query = " select tblProduct.BottlesPerCase," +
              "        SUM(tblTransferOrderItem.CasesTransferred)," +
              "        SUM(tblTransferOrderItem.BottlesTransferred)" +
              " from   ((tblTransferOrderItem" +
              " left join tblTransferOrder on" +
              "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
              " left join tblProduct on" +
              "     tblProduct.ID = tblTransferOrderItem.ProductID)" +
              " left join tblWarehouse on" +
              "     tblWarehouse.ID = tblTransferOrder.WarehouseID" +
              " where  tblTransferOrderItem.ProductID = " + productID +
              " and    tblWarehouse.ID = " + TransferOrderItems.this.warehouseID +
              " and    tblTransferOrder.OrderPlacedDate >= " +
              orderPlacedDateFrom.getDBQueryDate() +
              " and    tblTransferOrder.ID <> " + transferOrderID +
              " group by tblProduct.BottlesPerCase";

      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

        if (resultSet.next()) {
          int bottlesPerCase = resultSet.getInt(1);
          int wholeCasesTransferred = resultSet.getInt(2);
          int looseBottlesTransferred = resultSet.getInt(3);
          int totalBottlesTransferred = (wholeCasesTransferred * bottlesPerCase) +
              looseBottlesTransferred;

          numBottlesTaken += totalBottlesTransferred;
        }

        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }

      // Deduct bottles of transfer orders (based on old warehouse ID)
      query = " select tblProduct.BottlesPerCase," +
              "        SUM(tblTransferOrderItem.CasesTransferred)," +
              "        SUM(tblTransferOrderItem.BottlesTransferred)" +
              " from   ((tblTransferOrderItem" +
              " left join tblTransferOrder on" +
              "     tblTransferOrder.ID = tblTransferOrderItem.TransferOrderID)" +
              " left join tblProduct on" +
              "     tblProduct.ID = tblTransferOrderItem.ProductID)" +
              " left join tblWarehouse on" +
              "     tblWarehouse.ID = tblTransferOrder.OldWarehouseID" +
              " where  tblTransferOrderItem.ProductID = " + productID +
              " and    tblWarehouse.ID = " + TransferOrderItems.this.warehouseID +
              " and    tblTransferOrder.OrderPlacedDate >= " +
              orderPlacedDateFrom.getDBQueryDate() +
              " and    tblTransferOrder.ID <> " + transferOrderID +
              " group by tblProduct.BottlesPerCase";

      try {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement2", query);

        if (resultSet.next()) {
          int bottlesPerCase = resultSet.getInt(1);
          int wholeCasesTransferred = resultSet.getInt(2);
          int looseBottlesTransferred = resultSet.getInt(3);
          int totalBottlesTransferred = (wholeCasesTransferred * bottlesPerCase) +
              looseBottlesTransferred;

          numBottlesTaken -= totalBottlesTransferred;
        }

        resultSet.close();
        return numBottlesTaken;
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }
    }

    /**
     * The column here indexes the row's key vector, not a table column.
     */
    public void setKeyValueAt(Object value, int row, int column) {
      Vector<Object> keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    /**
     * True once any row has been recorded as edited.
     */
    public boolean modified() {
      if (modifiedRows.isEmpty()) {
        return false;
      }
      return true;
    }

    /**
     * Row quantity in cases, counting loose bottles as a fraction. For example, 2 cases plus 6
     * bottles at 12 per case is 30 bottles, or 2.5 cases. The result is 0 when the product ID in
     * key column 1 is not positive, the product is missing, or BottlesPerCase is not positive.
     */
    private float getNumberOfCasesForDistribution(int row)
        throws
        Exception {

      float numberOfCases = 0.0f;
      LightNumberField casesRequested = new LightNumberField();
      LightNumberField bottlesRequested = new LightNumberField();

      // A cell value that fails to parse is ignored so that one bad cell does not abort the
      // calculation.
      try {
        casesRequested.setNumber( (String) getValueAt(row, 4));
      }
      catch (Exception e) {
      }
      try {
        bottlesRequested.setNumber( (String) getValueAt(row, 5));
      }
      catch (Exception e) {
      }

      long productID = ( (Long) getKeyValueAt(row, 1)).longValue();
      if (productID > 0) {
        String query = " select BottlesPerCase" +
                " from   tblProduct" +
                " where  ID = " + productID;

        try {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next()) {
            int bottlesPerCase = resultSet.getInt(1);
            if (bottlesPerCase > 0) {
              int totalBottles = (casesRequested.getNumber() * bottlesPerCase) +
                  bottlesRequested.getNumber();

              numberOfCases = (float) totalBottles / (float) bottlesPerCase;
            }
          }
          resultSet.close();
        }
        catch (SQLException ex) {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                              + "Database error code:" + ex.getErrorCode());
        }
      }

      return numberOfCases;
    }

    /**
     * Row volume in litres. For example, 30 bottles at 0.75 l is 22.5 l. The same zero cases apply
     * as for the case count.
     */
    private float getNumberOfLitresForDistribution(int row)
        throws
        Exception {

      float numberOfLitres = 0.0f;
      LightNumberField casesRequested = new LightNumberField();
      LightNumberField bottlesRequested = new LightNumberField();

      try {
        casesRequested.setNumber( (String) getValueAt(row, 4));
      }
      catch (Exception e) {
      }
      try {
        bottlesRequested.setNumber( (String) getValueAt(row, 5));
      }
      catch (Exception e) {
      }

      long productID = ( (Long) getKeyValueAt(row, 1)).longValue();
      if (productID > 0) {
        String query = " select BottlesPerCase," +
                "\t VolumeOfLiquid" +
                " from   tblProduct" +
                " where  ID = " + productID;

        try {
          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next()) {
            int bottlesPerCase = resultSet.getInt(1);
            float litresPerBottle = resultSet.getFloat(2);

            if (bottlesPerCase > 0) {
              int totalBottles = (casesRequested.getNumber() * bottlesPerCase) +
                  bottlesRequested.getNumber();

              numberOfLitres = (float) totalBottles * litresPerBottle;
            }
          }
          resultSet.close();
        }
        catch (SQLException ex) {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                              + "Database error code:" + ex.getErrorCode());
        }
      }

      return numberOfLitres;
    }

    private float getTransportCost()
        throws
        Exception {

      float transportCost = 0;

      String warehousePostcode = getWarehousePostcode();

      int distributionBandRateID = 0;
      float minimumDistributionCharge = 0;
      int litresOrCases = 0;
      double totalNumberOfCases6pack = 0;
      double totalNumberOfCases12pack = 0;
      double totalNumberOfLitres = 0;
      double totalNumberOfCases = 0;

      try {

        // Without a warehouse postcode, no band is looked up, so the row loop adds nothing and the
        // method returns 0.
        if (warehousePostcode != null && !warehousePostcode.equals("")) {

          // Get the reserve account flag
          boolean reserveAccount = false;
          int reserveParentWarehouseID = 0;

          String query = " select ReserveAccount," +
              "        ReserveParentWarehouseID" +
              " from   tblWarehouse" +
              " where  ID = " + oldWarehouseID;

          ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

          if (resultSet.next()) {
            String reserveAccountStr = resultSet.getString(1);
            reserveParentWarehouseID = resultSet.getInt(2);
            if (reserveAccountStr != null && reserveAccountStr.equals("T")) {
              reserveAccount = true;
            }
          }

          resultSet.close();

          // Get the appropriate distribution band rate ID
          query = " select Postcode," +
              "\t     BandRateID" +
              " from   tblDistributionTariff";
          // The tariff is keyed by the warehouse the goods leave from (oldWarehouseID). A reserve
          // account with a parent warehouse uses its parent's tariff instead of its own.
          if (reserveAccount && reserveParentWarehouseID != 0) {
            query += " where  WarehouseID = " + reserveParentWarehouseID;
          }
          else {
            query += " where  WarehouseID = " + oldWarehouseID;
          }
          // Only tariff rows whose postcode starts with the same first character are fetched.
          // Sorting them in descending order puts a longer prefix before a shorter one that it
          // extends, so the loop below picks the most specific match first. For a warehouse
          // postcode of "AB12 3CD" with tariff rows "AB12", "AB1" and "A", "AB12" wins.
          query += " and    Postcode like '" + warehousePostcode.substring(0, 1) +
              "%'" +
              " order by Postcode desc";

          resultSet = DatabaseManager.executeQuery("db_statement", query);

          while (resultSet.next()) {
            String postcode = resultSet.getString(1);
            int rateID = resultSet.getInt(2);

            if (postcode != null && warehousePostcode.indexOf(postcode.trim()) == 0) {
              distributionBandRateID = rateID;
              break;
            }
          }

          resultSet.close();

          if (distributionBandRateID > 0) {

            // get the MinimumCost for the appropriate distribution band rate ID
            query = " select MinimumCost" +
                " from   tblDistributionBandRate" +
                " where  ID = " + distributionBandRateID;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              minimumDistributionCharge = resultSet.getFloat(1);
            }
            resultSet.close();

            // get the LitresOrCases flag for the appropriate distribution band rate ID
            query = " select LitresOrCases" +
                " from   tblDistributionBandRateCost" +
                " where  BandRateID = " + distributionBandRateID;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            // Only the first cost row's LitresOrCases value is read. It chooses the tariff basis:
            // 1 means litres and 2 means cases. Any other value, including 0 when no band was
            // found, adds nothing and leaves the cost at zero before the minimum is applied.
            if (resultSet.next()) {
              litresOrCases = resultSet.getInt(1);
            }
            resultSet.close();
          }
        }

        // get the total number of cases / litres over the rows
        for (int row = 0; row < getRowCount(); row++) {

          // tariff by cases
          if (litresOrCases == 2) {

            // get the product ID
            long productID = ( (Long) getKeyValueAt(row, 1)).longValue();

            // get the bottles per case and the volume of liquid
            int bottlesPerCase = 0;
            float volumeOfLiquid = 0;

            if (productID > 0) {

              String query = " select BottlesPerCase," +
                  "        VolumeOfLiquid" +
                  " from   tblProduct" +
                  " where  ID = " + productID;

              try {
                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
                if (resultSet.next()) {
                  bottlesPerCase = resultSet.getInt(1);
                  volumeOfLiquid = resultSet.getFloat(2);
                }
                resultSet.close();
              }
              catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                                    + "Database error code:" + ex.getErrorCode());
              }
            }

            // A case holding 6 litres or less goes into the "6pack" total, and a larger one into
            // the "12pack" total. For example, 6 x 0.75 l = 4.5 l is counted as 6pack, and 12 x
            // 0.75 l = 9 l as 12pack. A row whose product is not found has 0 litres per case, so
            // it falls in the 6pack total.
            if (bottlesPerCase * volumeOfLiquid <= 6) {
              totalNumberOfCases6pack += getNumberOfCasesForDistribution(row);
            }
            else {
              totalNumberOfCases12pack += getNumberOfCasesForDistribution(row);
            }
          }

          // tariff by litres
          if (litresOrCases == 1) {
            totalNumberOfLitres += getNumberOfLitresForDistribution(row);
          }
        }

        // get the charge for number of litres
        if (litresOrCases == 1 &&
            totalNumberOfLitres > 0 && distributionBandRateID > 0) {

          // The charge is the cost row whose ValueFrom..ValueTo range contains the total. If no
          // range matches, the cost stays 0 and only the minimum charge below applies.
          query = " select DistributionCost" +
              " from   tblDistributionBandRateCost" +
              " where  BandRateID = " + distributionBandRateID +
              " and    LitresOrCases = 1" +
              " and    ValueFrom <= " + totalNumberOfLitres +
              " and    ValueTo >= " + totalNumberOfLitres;

          resultSet = DatabaseManager.executeQuery("db_statement", query);
          if (resultSet.next()) {
            float charge = resultSet.getFloat(1);
            transportCost = charge;
          }
          resultSet.close();
        }

        // get the charge for number of cases
        if (litresOrCases == 2) {

          // Two small cases are charged as one, rounded up. For example, 4 large cases plus 3
          // small ones give 4 + ceil(1.5) = 6 cases.
          totalNumberOfCases = totalNumberOfCases12pack +
              (float) Math.ceil(totalNumberOfCases6pack / 2);

          if (totalNumberOfCases > 0 && distributionBandRateID > 0) {

            query = " select DistributionCost" +
                " from   tblDistributionBandRateCost" +
                " where  BandRateID = " + distributionBandRateID +
                " and    LitresOrCases = 2" +
                " and    ValueFrom <= " + totalNumberOfCases +
                " and    ValueTo >= " + totalNumberOfCases;

            resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              float charge = resultSet.getFloat(1);
              transportCost = charge;
            }
            resultSet.close();
          }
        }
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                            + "Database error code:" + ex.getErrorCode());
      }
      catch (Exception ex) {
        throw ex;
      }

      // The minimum charge is applied even when the totals are zero, but only when a band rate was
      // found. Otherwise the minimum stays 0.
      if (transportCost < minimumDistributionCharge) {
        transportCost = minimumDistributionCharge;
      }

      return transportCost;
    }

    /**
     * Duty is charged per case. Each row's cases, plus loose bottles as a fraction of a case, are
     * multiplied by the duty per case in column 15. For example, 2 cases plus 6 bottles at 12 per
     * case gives 2.5 x 8.00 = 20.00.
     */
    private float getTotalDuty()
        throws
        Exception {

      float totalDuty = 0;
      LightNumberField casesRequested = new LightNumberField();
      LightNumberField bottlesRequested = new LightNumberField();
      LightAmountField dutyElement = new LightAmountField();
      dutyElement.setAmountFormat(Params.amountFormat);

      for (int row = 0; row < rows.size(); row++) {

        try {
          casesRequested.setNumber( (String) getValueAt(row, 4));
        }
        catch (Exception e) {
        }
        try {
          bottlesRequested.setNumber( (String) getValueAt(row, 5));
        }
        catch (Exception e) {
        }
        try {
          dutyElement.setAmount( (String) getValueAt(row, 15));
        }
        catch (Exception e) {
        }

        // calculate the number of cases
        float totalCases = casesRequested.getNumber();

        // BottlesPerCase is only looked up when there are loose bottles. If the product is not
        // found, the loose bottles add no duty.
        if (bottlesRequested.getNumber() != 0) {

          // get the selected product
          long productID = ( (Long) getKeyValueAt(row, 1)).longValue();
          long newProductID = productID;

          // override productID if a different product has been selected
          if (getKeyValueAt(row, 2) != null) {
            long ID = ( (Long) getKeyValueAt(row, 2)).longValue();
            if (ID != 0) {
              newProductID = ID;
            }
          }

          // get the bottles per case
          String query = " select BottlesPerCase" +
              " from   tblProduct" +
              " where  ID = " + newProductID;

          try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              int bottlesPerCase = resultSet.getInt(1);
              totalCases += ( (float) bottlesRequested.getNumber() / (float) bottlesPerCase);
            }
            resultSet.close();
          }
          catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                                + "Database error code:" + ex.getErrorCode());
          }
        }

        // calculate the total duty for the row
        float dutyAmount = totalCases * (float) dutyElement.getAmount();

        totalDuty += dutyAmount;
      }

      return totalDuty;
    }

    /**
     * Sum of the misc cost column (16) over all rows.
     */
    private float getTotalMiscCost()
        throws
        Exception {

      float totalMiscCost = 0;
      LightAmountField miscCost = new LightAmountField();
      miscCost.setAmountFormat(Params.amountFormat);

      for (int row = 0; row < rows.size(); row++) {

        try {
          miscCost.setAmount( (String) getValueAt(row, 16));
        }
        catch (Exception e) {
        }

        totalMiscCost += miscCost.getAmount();
      }

      return totalMiscCost;
    }

    /**
     * Every row must have its stock item key (column 3) set. The first row without one stops the
     * check with an error.
     */
    public void checkBackOrderItems()
        throws
        Exception {

      for (int rowId = 0; rowId < rows.size(); rowId++) {

        long oldStockItemID = ( (Long) getKeyValueAt(rowId, 3)).longValue();

        // check old stock item ID is set
        if (oldStockItemID == 0) {
          throw new Exception("One or more transfer order item has not " +
                              "been assigned to a stock item");
        }
      }
    }

    /**
     * Returns true as soon as any row's product has HasBottleNumbers set to "T", and false when
     * none has or there are no rows.
     */
    public boolean checkProducts()
        throws
        Exception {

      boolean warnHasBottleNumbers = false;

      // check for any products that have bottle numbers
      for (int rowId = 0; rowId < rows.size(); rowId++) {

        long productID = ( (Long) getKeyValueAt(rowId, 1)).longValue();

        if (productID > 0) {

          String query = " select HasBottleNumbers" +
              " from   tblProduct" +
              " where  ID = " + productID;

          try {
            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
            if (resultSet.next()) {
              String hasBottleNumbersStr = resultSet.getString(1);
              boolean hasBottleNumbers = false;
              if (hasBottleNumbersStr != null && hasBottleNumbersStr.equals("T")) {
                hasBottleNumbers = true;
              }

              if (hasBottleNumbers) {
                warnHasBottleNumbers = true;
                return warnHasBottleNumbers;
              }
            }
            resultSet.close();
          }
          catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "
                                + "Database error code:" + ex.getErrorCode());
          }
        }
      }

      return warnHasBottleNumbers;
    }
  }

}
