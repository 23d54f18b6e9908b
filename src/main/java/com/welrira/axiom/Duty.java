package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Title:		Duty
 * Description:	Setup > Products & Stock > Duty: the duty rates (tblDuty; see LookupTable). A rate
 *				holds for one duty type from one alcohol by volume to another, per litre of product or
 *				per litre of pure alcohol. getCaseDuty works out a product's case duty from them, and
 *				"Update product duty" opens UpdateProductDutyDialog to change the case duty of products.
 */
class Duty extends LookupTable {

    /**
     * The duty types; tblProduct.DutyTypeID is the index, so the order is tied to saved data and
     * index 0 means no type.
     */
    public static final String[] dutyTypes = {"", "Spirits", "Still wine", "Sparkling wine", "Made wine", "Beer", "Cider"};
    static final int ratePer_PURE_ALCOHOL = 2;
    static final String[] ratePer = {"", "Litre of product", "Litre of pure alcohol"};

    Duty() {
        super("tblDuty", "Duty rate", null);
        addColumn("Duty Type", "DutyTypeID", LIST, 120).setList(dutyTypes);
        columns.lastElement().mandatory = true;
        addColumn("ABV From %", "ABVFrom", AMOUNT, 80).mandatory = true;
        columns.lastElement().format = Params.percentageFormat;
        addColumn("ABV To %", "ABVTo", AMOUNT, 80).mandatory = true;
        columns.lastElement().format = Params.percentageFormat;
        addColumn("Rate", "Rate", AMOUNT, 90).mandatory = true;
        columns.lastElement().format = new AmountFieldFormat("###,##0.0000", '.', ',', '-', true, "", false, false);
        addColumn("Rate Per", "RatePer", LIST, 150).setList(ratePer);
        columns.lastElement().mandatory = true;

        JButton updateProductDuty = new JButton("Update product duty");
        updateProductDuty.setToolTipText("Change the case duty of the products");
        updateProductDuty.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                new UpdateProductDutyDialog();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.add(updateProductDuty);
        setupScreen(null, buttonPanel);
    }

    /**
     * The duty on a case of bottlesPerCase bottles of volumeOfLiquid litres at alcoholByVolume %,
     * from the rate of the duty type that covers that strength (the highest band where two meet).
     * It is 0 while the type, strength, volume or bottles are not given.
     */
    public static float getCaseDuty(int dutyTypeIndex, float alcoholByVolume, float volumeOfLiquid, int bottlesPerCase)
            throws Exception {
        if (dutyTypeIndex == 0 || alcoholByVolume <= 0 || volumeOfLiquid <= 0 || bottlesPerCase <= 0) {
            return 0;
        }
        double abv = Params.round(alcoholByVolume, 2);
        double rate = 0;
        int per = 0;
        boolean found = false;
        try {
            PreparedStatement statement = DatabaseManager.prepareStatement("db",
                    " select Rate, RatePer from tblDuty"
                    + " where DutyTypeID = ? and ABVFrom <= ? and ABVTo >= ?"
                    + " order by ABVFrom desc");
            try {
                statement.setInt(1, dutyTypeIndex);
                statement.setDouble(2, abv);
                statement.setDouble(3, abv);
                ResultSet resultSet = statement.executeQuery();
                try {
                    if (resultSet.next()) {
                        found = true;
                        rate = resultSet.getDouble(1);
                        per = resultSet.getInt(2);
                    }
                } finally {
                    resultSet.close();
                }
            } finally {
                statement.close();
            }
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        if (!found) {
            throw new Exception("No " + dutyTypes[dutyTypeIndex].toLowerCase() + " duty rate is set for "
                    + abv + "% alcohol by volume");
        }
        double litres = (double) volumeOfLiquid * bottlesPerCase;
        if (per == ratePer_PURE_ALCOHOL) {
            litres = litres * abv / 100;
        }
        return (float) Params.round(rate * litres, 2);
    }
}
