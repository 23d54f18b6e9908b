package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightNumberField;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

/*
 * Panel for sales order items. Its table model prices each row, totals the order and
 * works out distribution and pallet service charges.
 */
class SalesOrderItems extends JPanel
//------------------------------------------------------------------------------------
{
	private            long              warehouseID;
	private            long              customerID;
	private            boolean           addDutyToOrder = false;
	private            boolean           refresh = false;

	private AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true,  "", false, false);

	/**
	 * Table model for the order rows. It prices each row into columns 9 to 12 and sums those
	 * columns into order totals, distribution charge and pallet charge.
	 */
	class SalesOrderItemModel extends AbstractTableModel
	//------------------------------------------------------------------------------------
	{
		String  query;
		ResultSet resultSet;

		//--------------------------------------------------------------------------------
		public void calculatePriceAndDuty(int row) throws Exception
		//--------------------------------------------------------------------------------
		{
			// Key column 1 must hold the product ID as a Long, or this cast throws.
			long productID = ((Long)(getKeyValueAt(row, 1))).longValue();
			LightNumberField  casesOrdered        = new LightNumberField();
			LightNumberField  bottlesOrdered      = new LightNumberField();
			try
			{
				// amountFormat is shared, so the symbol set here applies to every field formatted
				// with it from now on.
				amountFormat.setCurrencySymbol(getCurrencySymbol());
			}
			catch (Exception error) // keep the current currency symbol if it cannot be read
			{
			}

			LightAmountField  caseCost            = new LightAmountField();
			caseCost.setAmountFormat(amountFormat);
			LightAmountField  bottleCost          = new LightAmountField();
			bottleCost.setAmountFormat(amountFormat);
			LightAmountField  casePrice           = new LightAmountField();
			casePrice.setAmountFormat(amountFormat);
			LightAmountField  bottlePrice         = new LightAmountField();
			bottlePrice.setAmountFormat(amountFormat);
			LightAmountField  caseProductDuty     = new LightAmountField();
			caseProductDuty.setAmountFormat(amountFormat);
			LightAmountField  caseDuty            = new LightAmountField();
			caseDuty.setAmountFormat(amountFormat);
			LightAmountField  bottleProductDuty   = new LightAmountField();
			bottleProductDuty.setAmountFormat(amountFormat);
			LightAmountField  bottleDuty          = new LightAmountField();
			bottleDuty.setAmountFormat(amountFormat);
			LightAmountField  totalCost           = new LightAmountField();
			totalCost.setAmountFormat(amountFormat);
			LightAmountField  totalPrice          = new LightAmountField();
			totalPrice.setAmountFormat(amountFormat);
			LightAmountField  totalProductDuty    = new LightAmountField();
			totalProductDuty.setAmountFormat(amountFormat);
			LightAmountField  totalDuty           = new LightAmountField();
			totalDuty.setAmountFormat(amountFormat);
			LightAmountField  totalNetOfDuty      = new LightAmountField();
			totalNetOfDuty.setAmountFormat(amountFormat);

			// Each input is read on its own, and an unreadable cell only leaves that field at its
			// initial value. Inputs are key column 5 case cost, key 6 case price, 7 case product
			// duty, 8 case duty, 4 cases and 5 bottles.
			try
			{
				caseCost.setAmount((String)(getKeyValueAt(row, 5)));
			}
			catch (Exception e){}
			try
			{
				casePrice.setAmount((String)(getKeyValueAt(row, 6)));
			}
			catch (Exception e){}
			try
			{
				caseProductDuty.setAmount((String)(getValueAt(row, 7)));
			}
			catch (Exception e){}
			try
			{
				caseDuty.setAmount((String)(getValueAt(row, 8)));
			}
			catch (Exception e){}
			try
			{
				casesOrdered.setNumber((String)(getValueAt(row, 4)));
			}
			catch (Exception e){}
			try
			{
				bottlesOrdered.setNumber((String)(getValueAt(row, 5)));
			}
			catch (Exception e){}

			// For a key of zero or less, or a product not found, the per-bottle values are never
			// set and only cases add to the totals.
			if(productID > 0)
			{
				String query = " select BottlesPerCase"
						+ " from   tblProduct"
						+ " where  ID = " + productID;

				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

					if(resultSet.next())
					{
						int bottlesPerCase = resultSet.getInt(1);
						// Cost and price are split per bottle only for a positive bottles-per-case
						// count.
						if(bottlesPerCase > 0)
						{
							bottleCost.setAmount(caseCost.getAmount() / (double)bottlesPerCase);
							bottlePrice.setAmount(casePrice.getAmount() / (double)bottlesPerCase);
						}

						// product duty per bottle is always set; duty per bottle only when duty is added to the order
						bottleProductDuty.setAmount(caseProductDuty.getAmount() / bottlesPerCase);
						// Without added duty, loose bottles carry no order duty, but cases still
						// use the case duty from column 8.
						if(!addDutyToOrder)
						{
							bottleDuty.setAmount(0.0);
						}
						else
						{
							bottleDuty.setAmount(caseDuty.getAmount() / bottlesPerCase);
						}
					}
					resultSet.close();
				}
				catch (SQLException e)
				{
					// SQL errors are rethrown as a plain Exception that carries the message, SQL
					// state and vendor error code.
					throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
				}
			}

			// For example, 2 cases at 60.00 plus 3 bottles at 5.00 give 135.00.
			totalPrice.setAmount((casesOrdered.getNumber() * casePrice.getAmount()) + (bottlesOrdered.getNumber() * bottlePrice.getAmount()));
			totalProductDuty.setAmount((casesOrdered.getNumber() * caseProductDuty.getAmount()) + (bottlesOrdered.getNumber() * bottleProductDuty.getAmount()));
			totalDuty.setAmount((casesOrdered.getNumber() * caseDuty.getAmount()) + (bottlesOrdered.getNumber() * bottleDuty.getAmount()));
			// Net of duty removes only the product duty; the order duty in totalDuty is not
			// subtracted.
			totalNetOfDuty.setAmount(totalPrice.getAmount() - totalProductDuty.getAmount());

			// refresh is true only while columns 9 to 12 and key column 8 are written back.
			refresh = true;

			setValueAt(totalPrice.getText(), row, 9);
			setKeyValueAt(totalPrice.getText(), row, 8);  // also store the formatted total price in the key column

			setValueAt(totalProductDuty.getText(), row, 10);
			setValueAt(totalDuty.getText(), row, 11);
			setValueAt(totalNetOfDuty.getText(), row, 12);

			refresh = false;
		}

		//--------------------------------------------------------------------------------
		public void calculateTotalAmounts() throws Exception
		//--------------------------------------------------------------------------------
		{
			double totalPriceValue = 0.0;
			double totalProductDutyValue = 0.0;
			double totalDutyValue = 0.0;
			double totalNetOfDutyValue = 0.0;
			double totalDistributionCharge = 0.0;
			float minimumDistributionCharge = 0;
			double totalNumberOfCases = 0;
			double totalNumberOfCases6pack = 0; // cases holding 6 litres or less, counted apart for the distribution charge
			double totalNumberOfCases12pack = 0; // cases holding more than 6 litres
			double totalNumberOfLitres = 0;
			int distributionBandRateID = 0;
			int litresOrCases = 0;
			double totalPalletServiceCharge = 0.0;

			try
			{
				// The same shared format is updated here before the totals are formatted.
				amountFormat.setCurrencySymbol(getCurrencySymbol());
			}
			catch (Exception error) // keep the current currency symbol if it cannot be read
			{
			}

			LightAmountField totalPrice       = new LightAmountField();
			totalPrice.setAmountFormat(amountFormat);
			LightAmountField totalProductDuty = new LightAmountField();
			totalProductDuty.setAmountFormat(amountFormat);
			LightAmountField totalDuty        = new LightAmountField();
			totalDuty.setAmountFormat(amountFormat);

			String customerPostcode = getCustomerPostcode();

// find distribution charges -----------------------------------------------------------------------------------

			try
			{
				if(customerPostcode != null && !customerPostcode.equals(""))
				{
					boolean reserveAccount = false;
					int reserveParentWarehouseID = 0;

					String query = " select ReserveAccount,"
							+ "        ReserveParentWarehouseID"
							+ " from   tblWarehouse"
							+ " where  ID = " + warehouseID;

					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

					if(resultSet.next())
					{
						String reserveAccountStr = resultSet.getString(1);
						reserveParentWarehouseID = resultSet.getInt(2);

						// Only the exact value "T" marks a reserve account.
						if(reserveAccountStr != null && reserveAccountStr.equals("T"))
							reserveAccount = true;
					}

					resultSet.close();

					// find the distribution tariff band for the customer postcode (reserve accounts use the parent warehouse)

					query = " select Postcode,"
							+ "\t     BandRateID"
							+ " from   tblDistributionTariff";

					// A reserve account uses its parent warehouse's tariff only when a parent is
					// set.
					if(reserveAccount && reserveParentWarehouseID != 0)
						query += " where  WarehouseID = " + reserveParentWarehouseID;
					else
						query += " where  WarehouseID = " + warehouseID;

					// Only the first postcode character narrows the query, and the prefix match
					// itself is done in the loop below. Quotes are doubled so they stay inside the
					// literal.
					query += " and    Postcode like '" + customerPostcode.substring(0, 1).replace("'", "''") + "%'"
							 + " order by Postcode desc";

					resultSet = DatabaseManager.executeQuery("db_statement", query);

					while(resultSet.next())
					{
						String postcode = resultSet.getString(1);
						int rateID = resultSet.getInt(2);

						// Rows arrive in descending postcode order, so an entry that extends a
						// shorter one (AB12 before AB1) is tried first. The first entry that
						// starts the customer postcode sets the band.
						if(postcode != null && customerPostcode.indexOf(postcode.trim()) == 0)
						{
							distributionBandRateID = rateID;
							break;
						}
					}
					resultSet.close();

					if(distributionBandRateID > 0)
					{
						// get minimum distribution cost

						query = " select MinimumCost"
								+ " from   tblDistributionBandRate"
								+ " where  ID = " + distributionBandRateID;

						resultSet = DatabaseManager.executeQuery("db_statement", query);

						if(resultSet.next())
						{
							// The minimum is applied even when no cost row matches the order size.
							minimumDistributionCharge = resultSet.getFloat(1);
						}
						resultSet.close();

						// get distribution cost in Litres or Cases

						query = " select LitresOrCases"
								+ " from   tblDistributionBandRateCost"
								+ " where  BandRateID = " + distributionBandRateID;

						resultSet = DatabaseManager.executeQuery("db_statement", query);

						if(resultSet.next())
						{
							// The LitresOrCases value of the band's first cost row decides the
							// measure: 1 counts litres and 2 counts cases. Any other value, or no
							// band at all, leaves only the minimum charge. With no customer
							// postcode every distribution value stays zero.
							litresOrCases = resultSet.getInt(1);
						}
						resultSet.close();
					}
				}
		// sum row totals and count cases or litres for the distribution charge

				for(int row = 0; row < getRowCount(); row++)
				{
					// All additions follow the three reads, so a row with any unreadable total
					// adds nothing to any sum.
					try
					{
						totalPrice.setAmount((String)getValueAt(row, 9));
						totalProductDuty.setAmount((String)getValueAt(row, 10));
						totalDuty.setAmount((String)getValueAt(row, 11));

						totalPriceValue += totalPrice.getAmount();
						totalProductDutyValue += totalProductDuty.getAmount();
						totalDutyValue += totalDuty.getAmount();
						totalNetOfDutyValue += totalPrice.getAmount() - totalProductDuty.getAmount();
					}
					catch (Exception e){}

					if(litresOrCases == 2)
					{
						long productID = ((Long)(getKeyValueAt(row, 1))).longValue();
						int bottlesPerCase = 0;
						float volumeOfLiquid = (float)0.0;

						if(productID > 0)
						{
							String query = " select BottlesPerCase,"
									+ "        VolumeOfLiquid"
									+ " from   tblProduct"
									+ " where  ID = " + productID;

							try
							{
								ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

								if(resultSet.next())
								{
									bottlesPerCase = resultSet.getInt(1);
									volumeOfLiquid = resultSet.getFloat(2);
								}
								resultSet.close();
							}
							catch (SQLException e)
							{
								throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
							}
						}

						// A product that is not found, or a key of zero or less, has no volume and
						// so counts with the small cases.
						if(bottlesPerCase * volumeOfLiquid <= 6) // cases of 6 litres or less count as half a case
							totalNumberOfCases6pack += getNumberOfCasesForDistribution(row);
						else
							totalNumberOfCases12pack += getNumberOfCasesForDistribution(row);
					}

					if(litresOrCases == 1)
					{
						totalNumberOfLitres += getNumberOfLitresForDistribution(row);
					}
				}

				if(litresOrCases == 1)
				{
					if(totalNumberOfLitres > 0 && distributionBandRateID > 0)
					{
						query = " select DistributionCost"
								+ " from   tblDistributionBandRateCost"
								+ " where  BandRateID = " + distributionBandRateID
								+ " and    LitresOrCases = " + 1
								+ " and    ValueFrom <= " + totalNumberOfLitres
								+ " and    ValueTo >= " + totalNumberOfLitres;

							resultSet = DatabaseManager.executeQuery("db_statement", query);

						if(resultSet.next())
						{
							float charge = resultSet.getFloat(1);
							totalDistributionCharge = charge;
						}
						resultSet.close();
					}
				}

				if(litresOrCases == 2)
				{
					// Two cases of 6 litres or less count as one case, rounded up, before the band
					// is looked up. For example, 3 larger cases plus 5 small ones give 3 +
					// ceil(2.5) = 6 cases.
					totalNumberOfCases = totalNumberOfCases12pack + (float)(java.lang.Math.ceil((double)totalNumberOfCases6pack / 2.0));

					if(totalNumberOfCases > 0 && distributionBandRateID > 0)
					{
						query = " select DistributionCost"
								+ " from   tblDistributionBandRateCost"
								+ " where  BandRateID = " + distributionBandRateID
								+ " and    LitresOrCases = " + 2
								+ " and    ValueFrom <= " + totalNumberOfCases
								+ " and    ValueTo >= " + totalNumberOfCases;

							resultSet = DatabaseManager.executeQuery("db_statement", query);

						if(resultSet.next())
						{
							float charge = resultSet.getFloat(1);
							totalDistributionCharge = charge;
						}
						resultSet.close();
					}
				}
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
			}
			catch (Exception e)
			{
				throw e;
			}

				// if below minimum, set cost = minimum
			if(totalDistributionCharge < minimumDistributionCharge)
				totalDistributionCharge = minimumDistributionCharge;

// find pallet service charge ------------------------------------------------------------------------------------------

			totalPalletServiceCharge = getTotalPalletServiceCharge();

// save results ---------------------------------------------------------------------------------------------------------

			setTotalPrice(Params.round(totalPriceValue, 2));
			setTotalProductDuty(Params.round(totalProductDutyValue, 2));
			setTotalDuty(Params.round(totalDutyValue, 2));
			setTotalNetOfDuty(Params.round(totalNetOfDutyValue, 2));
			// Distribution and pallet service charges are handed over together.
			setDistributionCharge(totalDistributionCharge, totalPalletServiceCharge);
			setTotalNumberOfCases(getTotalNumberOfCases());
			setTotalOrderWeight(getTotalOrderWeight());
		}

		// returns the number of cases that the cases and bottles ordered represent
		//--------------------------------------------------------------------------------
		private float getNumberOfCasesForDistribution(int row) throws Exception
		//--------------------------------------------------------------------------------
		{
			float numberOfCases = 0;
			int totalBottles = 0;
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();

			try
			{
				casesOrdered.setNumber((String)(getValueAt(row, 4)));
			}
			catch (Exception e){}
			try
			{
				bottlesOrdered.setNumber((String)(getValueAt(row, 5)));
			}
			catch (Exception e){}

			long productID = ((Long)(getKeyValueAt(row, 1))).longValue();

			if(productID > 0)
			{
				String query = " select BottlesPerCase"
						+ " from   tblProduct"
						+ " where  ID = " + productID;

				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		
					if(resultSet.next())
					{
						int bottlesPerCase = resultSet.getInt(1);
						if(bottlesPerCase > 0)
						{
							// For example, 2 cases and 6 bottles at 12 per case give 30 bottles,
							// which is 2.5 cases. A missing product or a bottles-per-case count of
							// zero or less returns 0.
							totalBottles = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
							numberOfCases = (float)totalBottles / (float)bottlesPerCase;
						}
					}
					resultSet.close();
				}
				catch (SQLException e)
				{
					throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
				}
			}
			return numberOfCases;
		}

		// returns the number of litres that the cases and bottles ordered represent
		//--------------------------------------------------------------------------------
		private float getNumberOfLitresForDistribution(int row) throws Exception
		//--------------------------------------------------------------------------------
		{
			float numberOfLitres = 0;
			int totalBottles = 0;
			LightNumberField casesOrdered = new LightNumberField();
			LightNumberField bottlesOrdered = new LightNumberField();

			try
			{
				casesOrdered.setNumber((String)(getValueAt(row, 4)));
			}
			catch (Exception e){}
			try
			{
				bottlesOrdered.setNumber((String)(getValueAt(row, 5)));
			}
			catch (Exception e){}

			long productID = ((Long)(getKeyValueAt(row, 1))).longValue();

			if(productID > 0)
			{
				String query = " select BottlesPerCase,"
						+ "\t VolumeOfLiquid"
						+ " from   tblProduct"
						+ " where  ID = " + productID;

				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		
					if(resultSet.next())
					{
						int bottlesPerCase = resultSet.getInt(1);
						float litresPerBottle = resultSet.getFloat(2);

						if(bottlesPerCase > 0)
						{
							totalBottles = (casesOrdered.getNumber() * bottlesPerCase) + bottlesOrdered.getNumber();
							// VolumeOfLiquid is taken as litres per bottle. For example, 1 case of
							// 12 plus 4 bottles at 0.75 gives 16 × 0.75 = 12 litres.
							numberOfLitres = totalBottles * litresPerBottle;
						}
					}
					resultSet.close();
				}
				catch (SQLException e)
				{
					throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
				}
			}
			return numberOfLitres;
		}

		// works out the pallet service charge for the order from the tariff of the customer's pallet service zone
		
		//--------------------------------------------------------------------------------
		private float getTotalPalletServiceCharge() throws Exception
		//--------------------------------------------------------------------------------
		{
			float totalPalletServiceCharge = 0.0F;
			boolean palletServiceAvailable = false;
			String palletServiceZone = "";

			// check if pallets available from this warehouse
			String query = " select PalletServiceAvailable"
					+ " from   tblWarehouse"
					+ " where  ID = " + warehouseID;

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
	
				if(resultSet.next())
				{
					String palletServiceAvail = resultSet.getString(1);
					// Only "T" marks the pallet service as available; a missing warehouse row
					// means no service and a zero charge.
					if(palletServiceAvail != null && palletServiceAvail.equals("T"))
						palletServiceAvailable = true;
				}
				resultSet.close();
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
			}

			// read zone that customer is located in
			query = " select PalletServiceZone"
					+ " from   tblCustomer"
					+ " where  ID = " + customerID;

			try
			{
				ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

				if(resultSet.next())
				{
					// A null zone becomes empty, which also leaves the pallet charge at zero.
					palletServiceZone = resultSet.getString(1);
					if(palletServiceZone != null)
							palletServiceZone = palletServiceZone.trim();
					else
						palletServiceZone = "";
				}
				resultSet.close();
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
			}

			// if the warehouse offers a pallet service and the customer has a zone
			if(palletServiceAvailable && palletServiceZone != null && !palletServiceZone.equals(""))
			{
				int num6PackItemsPerPallet = 0;
				int num12PackItemsPerPallet = 0;
				float quarterPalletCharge = 0.0F;
				float halfPalletCharge = 0.0F;
				float fullPalletCharge = 0.0F;

				// read pallet capacities and charges for the customer's zone
				query = " select tblPalletServiceCompany.Num6PackItemsPerPallet,"
						+ "\t tblPalletServiceCompany.Num12PackItemsPerPallet,"
						+ "\t tblPalletServiceCompanyTariff.QuarterPalletCharge,"
						+ "\t tblPalletServiceCompanyTariff.HalfPalletCharge,"
						+ "\t tblPalletServiceCompanyTariff.FullPalletCharge"

						+ " from   tblPalletServiceCompanyTariff,"
						+ "\t tblPalletServiceCompany"

						+ " where  tblPalletServiceCompany.ID = tblPalletServiceCompanyTariff.PalletServiceCompanyID"
						+ " and\t tblPalletServiceCompanyTariff.Zone = '" + palletServiceZone.replace("'", "''") + "'";

				try
				{
					ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
		
					// Only the first tariff row found for the zone is used.
					if(resultSet.next())
					{
						num6PackItemsPerPallet = resultSet.getInt(1);
						num12PackItemsPerPallet = resultSet.getInt(2);
						quarterPalletCharge = resultSet.getFloat(3);
						halfPalletCharge = resultSet.getFloat(4);
						fullPalletCharge = resultSet.getFloat(5);
					}
					resultSet.close();
				
					// now calc how many pallets are used for this request
					float num6PackCases = 0;
					float num12PackCases = 0;

					for(int row = 0; row < getRowCount(); row++)
					{
						long productID = ((Long)(getKeyValueAt(row, 1))).longValue();
						int bottlesPerCase = 0;
						float volumeOfLiquid = (float)0.0;

						if(productID > 0)
						{
							query = " select BottlesPerCase,"
									+ "        VolumeOfLiquid"
									+ " from   tblProduct"
									+ " where  ID = " + productID;

							try
							{
								resultSet = DatabaseManager.executeQuery("db_statement", query);

								if(resultSet.next())
								{
									bottlesPerCase = resultSet.getInt(1);
									volumeOfLiquid = resultSet.getFloat(2);
								}
								resultSet.close();
							}
							catch (SQLException e)
							{
								throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
							}
						}

						// A product with no volume counts here. Case counts are fractional when
						// loose bottles are ordered.
						if(bottlesPerCase * volumeOfLiquid <= 6) // cases of 6 litres or less use the 6-pack pallet capacity
							num6PackCases += getNumberOfCasesForDistribution(row);
						else
							num12PackCases += getNumberOfCasesForDistribution(row);
					}

					float numberOfPallets = 0;
				
					if(num6PackCases > 0)
						numberOfPallets += (float)num6PackCases / (float)num6PackItemsPerPallet;

					if(num12PackCases > 0)
						numberOfPallets += (float)num12PackCases / (float)num12PackItemsPerPallet;

					// calc cost to use pallets at this rate
					int numWholePallets = (int)java.lang.Math.floor(numberOfPallets);

					if(numWholePallets > 0)
					{
						totalPalletServiceCharge += numWholePallets * fullPalletCharge;
						numberOfPallets -= numWholePallets; // make pallet count equal to remainder after full pallets added
					}

					if(numberOfPallets > 0.50)
					{
						totalPalletServiceCharge += 1 * fullPalletCharge;
						numberOfPallets = 0;
					}

					if(numberOfPallets > 0.25)
					{
						totalPalletServiceCharge += 1 * halfPalletCharge;
						numberOfPallets = 0;
					}

					if(numberOfPallets > 0)
					{
						totalPalletServiceCharge += 1 * quarterPalletCharge;
						numberOfPallets = 0;
					}
				}
				catch (SQLException e)
				{
					throw new Exception(e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
				}
			}

			return totalPalletServiceCharge;
		}
	}
}
