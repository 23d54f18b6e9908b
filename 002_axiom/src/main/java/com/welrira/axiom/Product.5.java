package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Editing panel for one product's details. Save and record navigation are handed to the owning
 * object by reflection, so that object needs public no-argument actionSave, previousRecord and
 * nextRecord methods.
 */
class Product extends JPanel {

    /**
     * Held as a plain Object and reached only through reflection, so renaming those parent methods
     * fails at run time, not at compile time.
     */
    private Object parent;
    private JFrame parentFrame;

    private TextField productCode = new TextField(8);
    private AutoCompleteComboBox supplier = new AutoCompleteComboBox(new Vector<String>());
    private AmountField leadTimeInWeeks = new AmountField(5);

    /**
     * Set only by showProduct when it receives a non-empty list; otherwise it keeps its previous
     * value.
     */
    private long parentProductID;
    private TextField parentProductCode = new TextField(8);
    private JButton chooseParentProduct = new JButton("Choose");
    private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector<String>());
    private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector<String>());
    private AmountField casePurchasePrice = new AmountField(7);

    private AmountField energyKCal = new AmountField(5);
    private AmountField energyKJ = new AmountField(5);
    private AmountField totalFat = new AmountField(5);
    private AmountField saturatedFat = new AmountField(5);
    private AmountField carbohydrates = new AmountField(5);
    private AmountField totalSugars = new AmountField(5);
    private AmountField sodium = new AmountField(5);
    private AmountField protein = new AmountField(5);
    private AmountField fibre = new AmountField(5);
    private AmountField salt = new AmountField(5);

    private JCheckBox hasAllocations = new JCheckBox(" Has allocations", false);
    private JCheckBox hasBottleNumbers = new JCheckBox(" Has bottle numbers", false);
    private JCheckBox firstComeFirstServed = new JCheckBox(" First come, first served", false);

    private TextArea webInformation = new TextArea(5, 5);
    private TextArea distilleryInformation = new TextArea(5, 5);
    private TextArea productDescription = new TextArea(5, 5);
    private TextArea productionDescription = new TextArea(5, 5);
    private TextArea tastingNotesPrimary = new TextArea(5, 5);
    private TextArea tastingNotesSecondary = new TextArea(5, 5);
    private TextArea recentAwards = new TextArea(5, 5);
    private TextArea pressQuote = new TextArea(5, 5);
    private TextArea foodPairing = new TextArea(5, 5);
    private TextArea serveSuggestion = new TextArea(5, 5);

    private ProductAllocation allocations;
    private CustomerAllocationCustomerShare allocationCustomerShare;

    /**
     * Each ID vector runs parallel to its name vector: index i of one matches index i of the
     * other, and index 0 is always the blank entry with ID 0. Any add or remove must touch both
     * vectors together.
     */
    private Vector<Integer> supplierIDs = new Vector<Integer>();
    private Vector<String> supplierNames = new Vector<String>();
    private Vector<Integer> brandIDs = new Vector<Integer>();
    private Vector<String> brandNames = new Vector<String>();
    private Vector<Integer> productCategoryIDs = new Vector<Integer>();
    private Vector<String> productCategoryNames = new Vector<String>();

    private ChooseProduct chooseProduct;



    private JPanel setupNutritionalPanel() {

        JPanel labelsPanel = new JPanel();
        // Label rows and field rows use different vertical gaps so the ten labels line up with the
        // ten fields. The pair of gaps changes for this Params combination.
        if (Params.opSystem == 1 && Params.applicationLF == 3) {
            // Ten rows with columns set to 0 lets GridLayout work out the columns from the count,
            // so the ten labels form one column.
            labelsPanel.setLayout(new GridLayout(10, 0, 0, 10));
        } else {
            labelsPanel.setLayout(new GridLayout(10, 0, 0, 7));
        }
        // The label order must match the field order below row for row, or labels will sit beside
        // the wrong values.
        labelsPanel.add(new JLabel("Energy (kcal): "));
        labelsPanel.add(new JLabel("Energy (kj): "));
        labelsPanel.add(new JLabel("Total fat (g): "));
        labelsPanel.add(new JLabel("Saturated fat (g): "));
        labelsPanel.add(new JLabel("Carbohydrates (g): "));
        labelsPanel.add(new JLabel("Total sugars (g): "));
        labelsPanel.add(new JLabel("Sodium (g): "));
        labelsPanel.add(new JLabel("Protein (g): "));
        labelsPanel.add(new JLabel("Fibre (g): "));
        labelsPanel.add(new JLabel("Salt (g): "));

        JPanel fieldsPanel = new JPanel();
        if (Params.opSystem == 1 && Params.applicationLF == 3) {
            fieldsPanel.setLayout(new GridLayout(10, 0, 0, 0));
        } else {
            fieldsPanel.setLayout(new GridLayout(10, 0, 0, 3));
        }
        fieldsPanel.add(energyKCal);
        fieldsPanel.add(energyKJ);
        fieldsPanel.add(totalFat);
        fieldsPanel.add(saturatedFat);
        fieldsPanel.add(carbohydrates);
        fieldsPanel.add(totalSugars);
        fieldsPanel.add(sodium);
        fieldsPanel.add(protein);
        fieldsPanel.add(fibre);
        fieldsPanel.add(salt);

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel.add(labelsPanel);
        detailsPanel.add(fieldsPanel);

        JPanel nutritionalDetailsPanel = new JPanel();
        nutritionalDetailsPanel.setLayout(new BorderLayout(0, 5));
        // All the values entered here are per 100ml, as this heading tells the user.
        nutritionalDetailsPanel.add(new JLabel("Product nutritional typical values per 100ml"), BorderLayout.NORTH);
        nutritionalDetailsPanel.add(detailsPanel, BorderLayout.SOUTH);

        JPanel nutritionalPanel = new JPanel();
        nutritionalPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        nutritionalPanel.add(nutritionalDetailsPanel);
        nutritionalPanel.setBorder(new EmptyBorder(10, 10, 0, 0));

        return nutritionalPanel;
    }



    private JPanel setupAllocationsPanel() {

        JPanel hasPanel = new JPanel();
        hasPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        hasPanel.add(hasAllocations);
        hasPanel.add(new JLabel("     "));
        hasPanel.add(hasBottleNumbers);
        hasPanel.add(new JLabel("     "));
        hasPanel.add(firstComeFirstServed);

        JTabbedPane allocationsPane = new JTabbedPane();
        // allocations and allocationCustomerShare must be assigned before this method runs,
        // because the tabs take the current field values.
        allocationsPane.add("Allocations", allocations);
        allocationsPane.add("Customer Share", allocationCustomerShare);

        JPanel allocationsPanel = new JPanel();
        allocationsPanel.setLayout(new BorderLayout(0, 10));
        allocationsPanel.add(hasPanel, BorderLayout.NORTH);
        allocationsPanel.add(allocationsPane, BorderLayout.CENTER);
        allocationsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return allocationsPanel;
    }



    private JPanel setupWebInformationPanel() {

        // Wrapping at word boundaries keeps long text inside the scroll pane's width, so only
        // vertical scrolling is needed.
        webInformation.setWrapStyleWord(true);
        webInformation.setLineWrap(true);

        JPanel webInformationPanel = new JPanel();
        webInformationPanel.setLayout(new BorderLayout(0, 0));
        webInformationPanel.add(new JScrollPane(webInformation), BorderLayout.CENTER);
        webInformationPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return webInformationPanel;
    }



    private JPanel setupDistilleryInformationPanel() {

        distilleryInformation.setWrapStyleWord(true);
        distilleryInformation.setLineWrap(true);

        JPanel distilleryInformationPanel = new JPanel();
        distilleryInformationPanel.setLayout(new BorderLayout(0, 0));
        distilleryInformationPanel.add(new JScrollPane(distilleryInformation), BorderLayout.CENTER);
        distilleryInformationPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return distilleryInformationPanel;
    }



    private JPanel setupProductDescriptionPanel() {

        productDescription.setWrapStyleWord(true);
        productDescription.setLineWrap(true);

        JPanel productDescriptionPanel = new JPanel();
        productDescriptionPanel.setLayout(new BorderLayout(0, 0));
        productDescriptionPanel.add(new JScrollPane(productDescription), BorderLayout.CENTER);
        productDescriptionPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return productDescriptionPanel;
    }



    private JPanel setupProductionDescriptionPanel() {

        productionDescription.setWrapStyleWord(true);
        productionDescription.setLineWrap(true);

        JPanel productionDescriptionPanel = new JPanel();
        productionDescriptionPanel.setLayout(new BorderLayout(0, 0));
        productionDescriptionPanel.add(new JScrollPane(productionDescription), BorderLayout.CENTER);
        productionDescriptionPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return productionDescriptionPanel;
    }



    private JPanel setupTastingNotesPanel() {

        tastingNotesPrimary.setWrapStyleWord(true);
        tastingNotesPrimary.setLineWrap(true);
        tastingNotesSecondary.setWrapStyleWord(true);
        tastingNotesSecondary.setLineWrap(true);

        JPanel tastingNotesPrimaryPanel = new JPanel();
        // Primary and secondary notes are stacked in two rows of equal height.
        tastingNotesPrimaryPanel.setLayout(new GridLayout(2, 0, 0, 10));
        tastingNotesPrimaryPanel.add(new JScrollPane(tastingNotesPrimary));
        tastingNotesPrimaryPanel.add(new JScrollPane(tastingNotesSecondary));
        tastingNotesPrimaryPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return tastingNotesPrimaryPanel;
    }



    private JPanel setupRecentAwardsPanel() {

        recentAwards.setWrapStyleWord(true);
        recentAwards.setLineWrap(true);

        JPanel recentAwardsPanel = new JPanel();
        recentAwardsPanel.setLayout(new BorderLayout(0, 0));
        recentAwardsPanel.add(new JScrollPane(recentAwards), BorderLayout.CENTER);
        recentAwardsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return recentAwardsPanel;
    }



    private JPanel setupPressQuotePanel() {

        pressQuote.setWrapStyleWord(true);
        pressQuote.setLineWrap(true);

        JPanel pressQuotePanel = new JPanel();
        pressQuotePanel.setLayout(new BorderLayout(0, 0));
        pressQuotePanel.add(new JScrollPane(pressQuote), BorderLayout.CENTER);
        pressQuotePanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return pressQuotePanel;
    }



    private JPanel setupFoodPairingPanel() {

        foodPairing.setWrapStyleWord(true);
        foodPairing.setLineWrap(true);

        JPanel foodPairingPanel = new JPanel();
        foodPairingPanel.setLayout(new BorderLayout(0, 0));
        foodPairingPanel.add(new JScrollPane(foodPairing), BorderLayout.CENTER);
        foodPairingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return foodPairingPanel;
    }



    private JPanel setupServeSuggestionPanel() {

        serveSuggestion.setWrapStyleWord(true);
        serveSuggestion.setLineWrap(true);

        JPanel serveSuggestionPanel = new JPanel();
        serveSuggestionPanel.setLayout(new BorderLayout(0, 0));
        serveSuggestionPanel.add(new JScrollPane(serveSuggestion), BorderLayout.CENTER);
        serveSuggestionPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        return serveSuggestionPanel;
    }



    /**
     * Returns null when the ID is not in the list. The int is boxed, so indexOf matches by value.
     */
    private String getSupplierName(int supplierID) {

        String supplierName = null;
        int i = supplierIDs.indexOf(supplierID);
        if (i >= 0) {
            supplierName = supplierNames.elementAt(i);
        }
        return supplierName;
    }



    /**
     * Returns 0 when the name is not in the list, matching the blank row. With duplicate names the
     * first match wins, which is the earliest in name order.
     */
    private int getSupplierID(String supplierName) {

        Integer supplierID = new Integer(0);
        int i = supplierNames.indexOf(supplierName);
        if (i >= 0) {
            supplierID = supplierIDs.elementAt(i);
        }
        return supplierID;
    }



    /*
       Get the list of suppliers and insert them into the supplier combo box.
    */
    private void getSuppliers() throws Exception {

        // Clears both vectors before refilling so repeated calls do not add the same entries
        // twice.
        supplierIDs.removeAllElements();
        supplierNames.removeAllElements();

        // set the 0 row to be a non-supplier
        supplierIDs.addElement(new Integer(0));
        // The blank name at index 0 lets the combo show no supplier, and it maps back to ID 0.
        supplierNames.addElement("");

        // Only suppliers of type 1 are listed, sorted by name so the combo is alphabetical.
        String query = " select ID,\t" +
                       " Name from\t" +
                       " tblSupplier where " +
                       " SupplierType = 1 order by Name";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while (resultSet.next()) {

                int supplierID = resultSet.getInt(1);
                String supplierName = resultSet.getString(2);

                // Null names are kept as null and still added, so the two vectors stay the same
                // length.
                if (supplierName != null) {
                    supplierName = supplierName.trim();
                }

                supplierIDs.addElement(new Integer(supplierID));
                supplierNames.addElement(supplierName);
            }

            resultSet.close();

        } catch (SQLException ex) {
            // Adds the SQL state and vendor error code to the message. In that case the combo's
            // list is not replaced, while the vectors may already hold a partial load.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        supplier.setDataList(supplierNames);
        // Fixed preferred width, wider than the brand and category combos.
        supplier.setPreferredSize(new Dimension(500, 20));
    }



    private String getBrandName(int brandID) {

        String brandName = null;
        int i = brandIDs.indexOf(brandID);
        if (i >= 0) {
            brandName = brandNames.elementAt(i);
        }
        return brandName;
    }



    private int getBrandID(String brandName) {

        Integer brandID = new Integer(0);
        int i = brandNames.indexOf(brandName);
        if (i >= 0) {
            brandID = brandIDs.elementAt(i);
        }
        return brandID;
    }



    /*
       Get the list of brands and insert them into the brand combo box.
    */
    private void getBrands() throws Exception {

        brandIDs.removeAllElements();
        brandNames.removeAllElements();

        // set the 0 row to be a non-brand
        brandIDs.addElement(new Integer(0));
        brandNames.addElement("");

        String query = " select ID,\t" +
                       " Name from\t" +
                       " tblBrand order by Name";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while (resultSet.next()) {

                int brandID = resultSet.getInt(1);
                String brandName = resultSet.getString(2);

                if (brandName != null) {
                    brandName = brandName.trim();
                }

                brandIDs.addElement(new Integer(brandID));
                brandNames.addElement(brandName);
            }

            resultSet.close();

        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        brand.setDataList(brandNames);
        brand.setPreferredSize(new Dimension(202, 20));
    }



    private String getProductCategoryName(int productCategoryID) {

        String productCategoryName = null;
        int i = productCategoryIDs.indexOf(productCategoryID);
        if (i >= 0) {
            productCategoryName = productCategoryNames.elementAt(i);
        }
        return productCategoryName;
    }



    private int getProductCategoryID(String productCategoryName) {

        Integer productCategoryID = new Integer(0);
        int i = productCategoryNames.indexOf(productCategoryName);
        if (i >= 0) {
            productCategoryID = productCategoryIDs.elementAt(i);
        }
        return productCategoryID;
    }



    /*
       Get the list of product categories and insert them into the product category combo box.
    */
    private void getProductCategories() throws Exception {

        productCategoryIDs.removeAllElements();
        productCategoryNames.removeAllElements();

        // set the 0 row to be a non-category
        productCategoryIDs.addElement(new Integer(0));
        productCategoryNames.addElement("");

        String query = " select ID,\t" +
                       " Name from\t" +
                       " tblProductCategory order by Name";

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while (resultSet.next()) {

                int productCategoryID = resultSet.getInt(1);
                String productCategoryName = resultSet.getString(2);

                if (productCategoryName != null) {
                    productCategoryName = productCategoryName.trim();
                }

                productCategoryIDs.addElement(new Integer(productCategoryID));
                productCategoryNames.addElement(productCategoryName);
            }

            resultSet.close();

        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        productCategory.setDataList(productCategoryNames);
        productCategory.setPreferredSize(new Dimension(202, 20));
    }



    /**
     * If no supplier row matches, the lead time is left as it was and the currency symbol becomes
     * empty. The left join returns a null symbol for a supplier without a currency, and that is
     * turned into an empty string.
     */
    private void setSupplier(long supplierID) throws Exception {

        String supplierCurrencySymbol = "";

        String query = " select tblSupplier.LeadTimeInWeeks," +
                       "        tblCurrency.Symbol from" +
                       "   tblSupplier left join tblCurrency on" +
                       "     tblCurrency.ID = tblSupplier.CurrencyID where " +
                       " tblSupplier.ID = " + supplierID;

        try {

            ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

            while (resultSet.next()) {
                leadTimeInWeeks.setAmount(resultSet.getFloat(1));
                supplierCurrencySymbol = resultSet.getString(2);
                if ( supplierCurrencySymbol != null ) {
                    supplierCurrencySymbol = supplierCurrencySymbol.trim();
                }
                else {
                    supplierCurrencySymbol = "";
                }
            }

            resultSet.close();

        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Set the supplier's currency.
        casePurchasePrice.getAmountFormat().setCurrencySymbol(supplierCurrencySymbol);
        // Setting the same amount again reformats the displayed text with the new currency symbol.
        casePurchasePrice.setAmount(casePurchasePrice.getAmount());  // reset value to the right currency symbol
    }



    /**
     * Open a window to choose a parent product.
     */
    private void chooseParentProduct() {

        // Close any open chooser.
        if (chooseProduct != null) {
            // Closes the previous chooser first so only one chooser is open and its results belong
            // to this panel.
            chooseProduct.close();
        }

        // Filters come from the current combo selections; a blank or unmatched name maps to ID 0,
        // the same as the blank row.
        chooseProduct = new ChooseProduct(
                this,
                parentFrame,
                7,
                getSupplierID((String) supplier.getSelectedItem()),
                getBrandID((String) brand.getSelectedItem()),
                0L,
                getProductCategoryID((String) productCategory.getSelectedItem()));
    }



    /**
     * Show the product code of the first chosen product as the parent product.
     */
    public void showProduct(Vector<Long> productIDs) throws Exception {
        // An empty list leaves the parent product unchanged; with several products only the first
        // is used. If no row matches, the ID is still updated but the code field keeps its old
        // text.
        if (!productIDs.isEmpty()) {
            parentProductID = productIDs.elementAt(0);

            String query = " select ProductCode from" +
                           "   tblProduct where " +
                           " ID = " + parentProductID;

            try {

                ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);

                if (resultSet.next()) {
                    parentProductCode.setText(resultSet.getString(1));
                }

                resultSet.close();

            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }
    }



    /**
     * Call actionSave() on the parent by reflection.
     */
    private void actionSave() throws Exception {
        try {
            // Null parameter types and null arguments select and call the no-argument overload.
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
            actionSaveMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see the parent method's own exception
            // rather than InvocationTargetException.
            throw (Exception) e.getCause();
        }
    }



    private void previousRecord() throws Exception {
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method previousRecordMethod = parent.getClass().getMethod("previousRecord", parameterTypes);
            previousRecordMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }



    /*
       Move to the next record in the list.
    */
    private void nextRecord() throws Exception {
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method nextRecordMethod = parent.getClass().getMethod("nextRecord", parameterTypes);
            nextRecordMethod.invoke(parent, arguments);
        } catch (NoSuchMethodException e) {
            throw e;
        } catch (IllegalAccessException e) {
            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }



    /**
     * Check the mandatory fields.
     * Throws an Exception if a mandatory field is empty.
     */
    public void checkMand() throws Exception {

        // Only the product code is mandatory. Text that is exactly empty fails, while spaces count
        // as entered. Focus moves to the field before the throw so the user lands on it.
        if (productCode.getText().equals("")) {
            productCode.requestFocus();
            throw new Exception("Enter a product code");
        }
    }
}
