package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Product detail panel: brand, strength, packing, duty, pricing and coded attributes. Some values
 * are recalculated from others as the user edits.
 */
class Product extends JPanel {

    private JFrame parentFrame;

    private AutoCompleteComboBox brand = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox productCategory = new AutoCompleteComboBox(new Vector());
    private AmountField alcoholByVolume = new AmountField(5);
    private AmountField alcoholByVolumeOnLabel = new AmountField(5);
    private AmountField volumeOfLiquid = new AmountField(5);
    private NumberField bottlesPerCase = new NumberField(5);
    private NumberField casesPerLayer = new NumberField(5);
    private NumberField layersPerPallet = new NumberField(5);
    private NumberField casesPerPallet = new NumberField(5);
    private AutoCompleteComboBox dutyStatus = new AutoCompleteComboBox(Arrays.asList(dutyStatuses));
    /**
     * The list is built from Duty.dutyTypes, so the selected index is passed unchanged to
     * Duty.getCaseDuty as the duty type. The item order must match that array.
     */
    private AutoCompleteComboBox dutyType = new AutoCompleteComboBox(Arrays.asList(Duty.dutyTypes));
    private AmountField caseDuty = new AmountField(7);
    /**
     * This is the only row label held in a field. All the others are created inline and cannot be
     * reached after layout.
     */
    private JLabel casePurchasePriceLabel = new JLabel("Case purchase price: ");
    private AmountField casePurchasePrice = new AmountField(7);
    private AmountField recommendedRetailPrice = new AmountField(7);
    private AmountField wholesaleSellingPriceDP = new AmountField(7);
    private AmountField averageTransportPerCase = new AmountField(7);
    private AmountField averageStoragePerCase = new AmountField(7);
    private AmountField averageDistributionPerCase = new AmountField(7);
    private AmountField additionalCostsPerCase = new AmountField(7);
    private AmountField customsClearanceTax = new AmountField(7);
    private AmountField retroAmount = new AmountField(7);
    private AutoCompleteComboBox vatType = new AutoCompleteComboBox(Arrays.asList(vatTypes));
    private TextField countryOrRegion = new TextField(25);
    private TextField grapeVariety = new TextField(25);
    private TextField vintage = new TextField(25);
    private TextField specifiedQuality = new TextField(25);
    private TextField minOrderQuantity = new TextField(25);
    private TextField orderMultiple = new TextField(25);
    private TextField commodityCode = new TextField(25);
    private TextField bottleBarcode = new TextField(25);
    private TextField caseBarcode = new TextField(25);
    private TextField supplierCode = new TextField(25);
    private TextField taxTypeCode = new TextField(25);
    private TextField shelfLifeUnopened = new TextField(25);
    private TextField shelfLifeOpened = new TextField(25);
    /**
     * This is the last duty type index that triggered a recalculation. It starts at 0, so choosing
     * index 0 before any other entry leaves case duty untouched.
     */
    private int currentDutyTypeIndex = 0;
    /**
     * While this is true, changing the duty type does not recalculate case duty. The ABV and
     * volume focus listeners do not check it.
     */
    private boolean finding = false;

    /**
     * Configures the fields, wires the pallet and case duty recalculation listeners, and builds a
     * two-column label and field layout. Every call adds listeners again to the same field
     * instances.
     */
    private JPanel setupDetailsPanel() {

        brand.setEditable(true);
        brand.setBackground(Color.white);
        // The editable combo boxes get a plain copy of their font, so their text matches the plain
        // labels and text fields.
        brand.setFont(brand.getFont().deriveFont(Font.PLAIN));
        brand.setStrict(true);

        productCategory.setEditable(true);
        productCategory.setBackground(Color.white);
        productCategory.setFont(productCategory.getFont().deriveFont(Font.PLAIN));
        productCategory.setStrict(true);

        bottlesPerCase.setHorizontalAlignment(SwingConstants.RIGHT);
        casesPerLayer.setHorizontalAlignment(SwingConstants.RIGHT);
        layersPerPallet.setHorizontalAlignment(SwingConstants.RIGHT);
        casesPerPallet.setHorizontalAlignment(SwingConstants.RIGHT);

        // This listener and the one on layers per pallet use the same rule, so the product is
        // refreshed whichever of the two fields is left last.
        casesPerLayer.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                if (!casesPerLayer.getText().equals("") &&
                        casesPerLayer.getNumber() > 0 &&
                        !layersPerPallet.getText().equals("") &&
                        layersPerPallet.getNumber() > 0) {
                    // Cases per pallet is derived only when both inputs are non-blank and
                    // positive, for example 12 cases per layer times 5 layers gives 60. Otherwise
                    // the field keeps whatever value it already had, typed or earlier derived.
                    casesPerPallet.setNumber(casesPerLayer.getNumber() * layersPerPallet.getNumber());
                }
            }
        });

        layersPerPallet.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                if (!casesPerLayer.getText().equals("") &&
                        casesPerLayer.getNumber() > 0 &&
                        !layersPerPallet.getText().equals("") &&
                        layersPerPallet.getNumber() > 0) {
                    casesPerPallet.setNumber(casesPerLayer.getNumber() * layersPerPallet.getNumber());
                }
            }
        });

        alcoholByVolume.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                try {
                    // Case duty depends on duty type, ABV, bottle volume and bottles per case, and
                    // it is recalculated whenever ABV loses focus. Any exception is shown to the
                    // user, and caseDuty keeps its previous amount because setAmount is never
                    // reached.
                    caseDuty.setAmount(Duty.getCaseDuty(
                                               dutyType.getSelectedIndex(),
                                               (float) alcoholByVolume.getAmount(),
                                               (float) volumeOfLiquid.getAmount(),
                                               bottlesPerCase.getNumber()));
                } catch (Exception ex) {
                    // The exception message is shown as it is, so it must read sensibly to the
                    // user.
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Same recalculation as for ABV, run when the bottle volume loses focus.
        volumeOfLiquid.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent fe) {
                try {
                    caseDuty.setAmount(Duty.getCaseDuty(
                                               dutyType.getSelectedIndex(),
                                               (float) alcoholByVolume.getAmount(),
                                               (float) volumeOfLiquid.getAmount(),
                                               bottlesPerCase.getNumber()));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        dutyStatus.setEditable(true);
        dutyStatus.setBackground(Color.white);
        dutyStatus.setFont(dutyStatus.getFont().deriveFont(Font.PLAIN));
        dutyStatus.setStrict(true);
        // Fixed preferred sizes give the duty and VAT combo boxes set widths, independent of their
        // longest entry.
        dutyStatus.setPreferredSize(new Dimension(70, 20));

        dutyType.setEditable(true);
        dutyType.setBackground(Color.white);
        dutyType.setFont(dutyType.getFont().deriveFont(Font.PLAIN));
        dutyType.setStrict(true);
        dutyType.setPreferredSize(new Dimension(120, 20));
        dutyType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (!finding) {
                    // This action listener and the item listener below can both fire for one
                    // selection. Whichever runs first stores the new index, so the other sees no
                    // change and the duty is calculated only once per change.
                    if (dutyType.getSelectedIndex() != currentDutyTypeIndex) {
                        currentDutyTypeIndex = dutyType.getSelectedIndex();
                        try {
                            caseDuty.setAmount(Duty.getCaseDuty(
                                                       dutyType.getSelectedIndex(),
                                                       (float) alcoholByVolume.getAmount(),
                                                       (float) volumeOfLiquid.getAmount(),
                                                       bottlesPerCase.getNumber()));
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });

        // Only SELECTED events count. Changing the selection also fires a DESELECTED event for the
        // old item, and acting on it would read the index in the middle of the change.
        dutyType.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Same guard as the action listener: skip while finding is set, and skip when the
                // index equals the one last handled.
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    if (!finding) {
                        if (dutyType.getSelectedIndex() != currentDutyTypeIndex) {
                            currentDutyTypeIndex = dutyType.getSelectedIndex();
                            try {
                                caseDuty.setAmount(Duty.getCaseDuty(
                                                           dutyType.getSelectedIndex(),
                                                           (float) alcoholByVolume.getAmount(),
                                                           (float) volumeOfLiquid.getAmount(),
                                                           bottlesPerCase.getNumber()));
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }
                }
            }
        });

        vatType.setEditable(true);
        vatType.setBackground(Color.white);
        vatType.setFont(vatType.getFont().deriveFont(Font.PLAIN));
        vatType.setStrict(true);
        vatType.setPreferredSize(new Dimension(80, 20));

        // Each field sits in its own left-aligned FlowLayout panel. A GridLayout cell then
        // stretches the wrapper, not the field, and the field keeps its preferred width.
        JPanel brandPanel = new JPanel();
        brandPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        brandPanel.add(brand);
        JPanel productCategoryPanel = new JPanel();
        productCategoryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        productCategoryPanel.add(productCategory);
        JPanel alcoholByVolumePanel = new JPanel();
        alcoholByVolumePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        alcoholByVolumePanel.add(alcoholByVolume);
        alcoholByVolumePanel.add(new JLabel(" %"));
        JPanel alcoholByVolumeOnLabelPanel = new JPanel();
        alcoholByVolumeOnLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        alcoholByVolumeOnLabelPanel.add(alcoholByVolumeOnLabel);
        alcoholByVolumeOnLabelPanel.add(new JLabel(" %"));
        JPanel volumeOfLiquidPanel = new JPanel();
        volumeOfLiquidPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        volumeOfLiquidPanel.add(volumeOfLiquid);
        volumeOfLiquidPanel.add(new JLabel(" Ltr"));
        JPanel bottlesPerCasePanel = new JPanel();
        bottlesPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bottlesPerCasePanel.add(bottlesPerCase);
        JPanel casesPerLayerPanel = new JPanel();
        casesPerLayerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        casesPerLayerPanel.add(casesPerLayer);
        JPanel layersPerPalletPanel = new JPanel();
        layersPerPalletPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        layersPerPalletPanel.add(layersPerPallet);
        JPanel casesPerPalletPanel = new JPanel();
        casesPerPalletPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        casesPerPalletPanel.add(casesPerPallet);
        JPanel dutyStatusPanel = new JPanel();
        dutyStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dutyStatusPanel.add(dutyStatus);
        JPanel dutyTypePanel = new JPanel();
        dutyTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dutyTypePanel.add(dutyType);
        JPanel caseDutyPanel = new JPanel();
        caseDutyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        caseDutyPanel.add(caseDuty);
        JPanel casePurchasePricePanel = new JPanel();
        casePurchasePricePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        casePurchasePricePanel.add(casePurchasePrice);
        JPanel recommendedRetailPricePanel = new JPanel();
        recommendedRetailPricePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        recommendedRetailPricePanel.add(recommendedRetailPrice);
        JPanel wholesaleSellingPriceDPPanel = new JPanel();
        wholesaleSellingPriceDPPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        wholesaleSellingPriceDPPanel.add(wholesaleSellingPriceDP);
        JPanel averageTransportPerCasePanel = new JPanel();
        averageTransportPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        averageTransportPerCasePanel.add(averageTransportPerCase);
        JPanel averageStoragePerCasePanel = new JPanel();
        averageStoragePerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        averageStoragePerCasePanel.add(averageStoragePerCase);
        JPanel averageDistributionPerCasePanel = new JPanel();
        averageDistributionPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        averageDistributionPerCasePanel.add(averageDistributionPerCase);
        JPanel additionalCostsPerCasePanel = new JPanel();
        additionalCostsPerCasePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        additionalCostsPerCasePanel.add(additionalCostsPerCase);
        JPanel customsClearanceTaxPanel = new JPanel();
        customsClearanceTaxPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        customsClearanceTaxPanel.add(customsClearanceTax);
        JPanel retroAmountPanel = new JPanel();
        retroAmountPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        retroAmountPanel.add(retroAmount);
        JPanel vatTypePanel = new JPanel();
        vatTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        vatTypePanel.add(vatType);
        JPanel countryOrRegionPanel = new JPanel();
        // With FlowLayout the 5-pixel horizontal gap also falls before the first component, so
        // these text fields sit slightly right of the amount and number fields.
        countryOrRegionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        countryOrRegionPanel.add(countryOrRegion);
        JPanel grapeVarietyPanel = new JPanel();
        grapeVarietyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        grapeVarietyPanel.add(grapeVariety);
        JPanel vintagePanel = new JPanel();
        vintagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        vintagePanel.add(vintage);
        JPanel specifiedQualityPanel = new JPanel();
        specifiedQualityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        specifiedQualityPanel.add(specifiedQuality);
        JPanel minOrderQuantityPanel = new JPanel();
        minOrderQuantityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        minOrderQuantityPanel.add(minOrderQuantity);
        JPanel orderMultiplePanel = new JPanel();
        orderMultiplePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        orderMultiplePanel.add(orderMultiple);
        JPanel commodityCodePanel = new JPanel();
        commodityCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        commodityCodePanel.add(commodityCode);
        JPanel bottleBarcodePanel = new JPanel();
        bottleBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        bottleBarcodePanel.add(bottleBarcode);
        JPanel caseBarcodePanel = new JPanel();
        caseBarcodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        caseBarcodePanel.add(caseBarcode);
        JPanel supplierCodePanel = new JPanel();
        supplierCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        supplierCodePanel.add(supplierCode);
        JPanel taxTypeCodePanel = new JPanel();
        taxTypeCodePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        taxTypeCodePanel.add(taxTypeCode);
        JPanel shelfLifeUnopenedPanel = new JPanel();
        shelfLifeUnopenedPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        shelfLifeUnopenedPanel.add(shelfLifeUnopened);
        JPanel shelfLifeOpenedPanel = new JPanel();
        shelfLifeOpenedPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        shelfLifeOpenedPanel.add(shelfLifeOpened);

        JPanel labelsPanel1 = new JPanel();
        if ((Params.opSystem == 1) && (Params.applicationLF == 3)) {
            // Each label grid and field grid has 23 rows and column count 0. The row's label and
            // field line up only if both grids keep the same row count and the same order. The
            // label grid's larger vertical gap offsets taller field rows. The pair of gaps used
            // depends on the Params combination tested here.
            labelsPanel1.setLayout(new GridLayout(23, 0, 0, 10));
        }
        else {
            labelsPanel1.setLayout(new GridLayout(23, 0, 0, 7));
        }
        labelsPanel1.add(new JLabel("Brand: "));
        labelsPanel1.add(new JLabel("Category: "));
        labelsPanel1.add(new JLabel("Actual ABV: "));
        labelsPanel1.add(new JLabel("Label ABV: "));
        labelsPanel1.add(new JLabel("Bottle volume: "));
        labelsPanel1.add(new JLabel("Bottles per case: "));
        labelsPanel1.add(new JLabel("Cases per layer: "));
        labelsPanel1.add(new JLabel("Layers per pallet: "));
        labelsPanel1.add(new JLabel("Cases per pallet: "));
        // This blank row is matched by the blank JLabel in fieldsPanel1. Together they form a
        // spacer between the pallet rows and VAT type.
        labelsPanel1.add(new JLabel());
        labelsPanel1.add(new JLabel("VAT type: "));
        labelsPanel1.add(new JLabel("Duty status: "));
        labelsPanel1.add(new JLabel("Duty type: "));
        labelsPanel1.add(new JLabel("Case duty: "));
        labelsPanel1.add(casePurchasePriceLabel);
        labelsPanel1.add(new JLabel("RRP: "));
        labelsPanel1.add(new JLabel("Wholesale selling price DP: "));
        labelsPanel1.add(new JLabel("Avg transport (from supplier) per case: "));
        labelsPanel1.add(new JLabel("Avg storage per case: "));
        labelsPanel1.add(new JLabel("Avg distribution (to customer) per case: "));
        labelsPanel1.add(new JLabel("Additional costs per case: "));
        labelsPanel1.add(new JLabel("Customs clearance tax: "));
        labelsPanel1.add(new JLabel("Retro: "));

        JPanel fieldsPanel1 = new JPanel();
        if ((Params.opSystem == 1) && (Params.applicationLF == 3)) {
            // The gaps here must stay paired with those of labelsPanel1: 0 with 10, 3 with 7.
            // Changing one side alone moves the labels out of line with their fields.
            fieldsPanel1.setLayout(new GridLayout(23, 0, 0, 0));
        }
        else {
            fieldsPanel1.setLayout(new GridLayout(23, 0, 0, 3));
        }
        fieldsPanel1.add(brandPanel);
        fieldsPanel1.add(productCategoryPanel);
        fieldsPanel1.add(alcoholByVolumePanel);
        fieldsPanel1.add(alcoholByVolumeOnLabelPanel);
        fieldsPanel1.add(volumeOfLiquidPanel);
        fieldsPanel1.add(bottlesPerCasePanel);
        fieldsPanel1.add(casesPerLayerPanel);
        fieldsPanel1.add(layersPerPalletPanel);
        fieldsPanel1.add(casesPerPalletPanel);
        fieldsPanel1.add(new JLabel());
        fieldsPanel1.add(vatTypePanel);
        fieldsPanel1.add(dutyStatusPanel);
        fieldsPanel1.add(dutyTypePanel);
        fieldsPanel1.add(caseDutyPanel);
        fieldsPanel1.add(casePurchasePricePanel);
        fieldsPanel1.add(recommendedRetailPricePanel);
        fieldsPanel1.add(wholesaleSellingPriceDPPanel);
        fieldsPanel1.add(averageTransportPerCasePanel);
        fieldsPanel1.add(averageStoragePerCasePanel);
        fieldsPanel1.add(averageDistributionPerCasePanel);
        fieldsPanel1.add(additionalCostsPerCasePanel);
        fieldsPanel1.add(customsClearanceTaxPanel);
        fieldsPanel1.add(retroAmountPanel);

        JPanel detailsPanel1 = new JPanel();
        detailsPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel1.add(labelsPanel1);
        detailsPanel1.add(fieldsPanel1);

        JPanel labelsPanel2 = new JPanel();
        if ((Params.opSystem == 1) && (Params.applicationLF == 3)) {
            labelsPanel2.setLayout(new GridLayout(23, 0, 0, 10));
        }
        else {
            labelsPanel2.setLayout(new GridLayout(23, 0, 0, 7));
        }
        labelsPanel2.add(new JLabel("Country / region: "));
        labelsPanel2.add(new JLabel("Grape variety: "));
        labelsPanel2.add(new JLabel("Vintage: "));
        labelsPanel2.add(new JLabel("Specified quality: "));
        labelsPanel2.add(new JLabel("Min order quantity: "));
        labelsPanel2.add(new JLabel("Order multiple: "));
        labelsPanel2.add(new JLabel("Commodity code: "));
        labelsPanel2.add(new JLabel("Bottle barcode: "));
        labelsPanel2.add(new JLabel("Case barcode: "));
        labelsPanel2.add(new JLabel("Supplier code: "));
        labelsPanel2.add(new JLabel("Tax type code: "));
        labelsPanel2.add(new JLabel("Shelf life un-opened: "));
        labelsPanel2.add(new JLabel("Shelf life opened: "));
        // These blank labels fill the right-hand grid to 23 rows, the same as the left one.
        // GridLayout sizes rows by dividing the height, so fewer rows would spread these fields
        // out differently from the left column.
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());
        labelsPanel2.add(new JLabel());

        JPanel fieldsPanel2 = new JPanel();
        if ((Params.opSystem == 1) && (Params.applicationLF == 3)) {
            fieldsPanel2.setLayout(new GridLayout(23, 0, 0, 0));
        }
        else {
            fieldsPanel2.setLayout(new GridLayout(23, 0, 0, 3));
        }
        fieldsPanel2.add(countryOrRegionPanel);
        fieldsPanel2.add(grapeVarietyPanel);
        fieldsPanel2.add(vintagePanel);
        fieldsPanel2.add(specifiedQualityPanel);
        fieldsPanel2.add(minOrderQuantityPanel);
        fieldsPanel2.add(orderMultiplePanel);
        fieldsPanel2.add(commodityCodePanel);
        fieldsPanel2.add(bottleBarcodePanel);
        fieldsPanel2.add(caseBarcodePanel);
        fieldsPanel2.add(supplierCodePanel);
        fieldsPanel2.add(taxTypeCodePanel);
        fieldsPanel2.add(shelfLifeUnopenedPanel);
        fieldsPanel2.add(shelfLifeOpenedPanel);
        // Ten blanks here match the ten in labelsPanel2: 13 fields plus 10 blanks makes 23 rows.
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());
        fieldsPanel2.add(new JLabel());

        JPanel detailsPanel2 = new JPanel();
        detailsPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel2.add(labelsPanel2);
        detailsPanel2.add(fieldsPanel2);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BorderLayout(0, 0));
        // In NORTH of a BorderLayout the details grid keeps its preferred height instead of
        // stretching to fill the panel.
        leftPanel.add(detailsPanel1, BorderLayout.NORTH);

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout(0, 0));
        rightPanel.add(detailsPanel2, BorderLayout.NORTH);
        // The 30-pixel left inset is the only horizontal space between the left and right columns,
        // because detailsPanel uses zero gaps.
        rightPanel.setBorder(new EmptyBorder(0, 30, 0, 0));

        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailsPanel.add(leftPanel);
        detailsPanel.add(rightPanel);
        detailsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        return detailsPanel;
    }

}
