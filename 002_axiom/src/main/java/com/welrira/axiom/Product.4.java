package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel of pallet measurements, suitability flags and allergen flags for a product. Every input is
 * a field of this class, while the layout is built by the two private methods.
 */
class Product extends JPanel {

  private TextField fullPalletHeight = new TextField(5);
  private AmountField fullPalletWeight = new AmountField(5);
  private AmountField shrinkWrapWeight = new AmountField(5);

  /**
   * These boxes have empty text because their captions are separate JLabels in a parallel grid.
   * All of them start unchecked.
   */
  private JCheckBox vegetarian = new JCheckBox("",false);
  private JCheckBox vegan = new JCheckBox("",false);
  private JCheckBox coeliac = new JCheckBox("",false);
  private JCheckBox lactoseIntolerant = new JCheckBox("",false);
  private JCheckBox nutAllergy = new JCheckBox("",false);
  private JCheckBox sesameAllergy = new JCheckBox("",false);
  private JCheckBox organic = new JCheckBox("",false);
  private JCheckBox kosher = new JCheckBox("",false);

  private JCheckBox containsEgg = new JCheckBox("",false);
  private JCheckBox containsFish = new JCheckBox("",false);
  private JCheckBox containsCrustacean = new JCheckBox("",false);
  private JCheckBox containsMollusc = new JCheckBox("",false);
  private JCheckBox containsMilk = new JCheckBox("",false);
  private JCheckBox containsPeanut = new JCheckBox("",false);
  private JCheckBox containsTreeNut = new JCheckBox("",false);
  private JCheckBox containsSesameSeed = new JCheckBox("",false);
  private JCheckBox containsCelery = new JCheckBox("",false);
  private JCheckBox containsMustard = new JCheckBox("",false);
  private JCheckBox containsSoyabeans = new JCheckBox("",false);
  private JCheckBox containsSulphite = new JCheckBox("",false);
  private JCheckBox containsGluten = new JCheckBox("",false);
  private JCheckBox containsLupin = new JCheckBox("",false);
  private JCheckBox containsWheatRyeBarleyOats = new JCheckBox("",false);
  private JCheckBox containsMaize = new JCheckBox("",false);
  private JCheckBox containsAdditives = new JCheckBox("",false);
  private JCheckBox containsGMAdditives = new JCheckBox("",false);
  private JCheckBox containsArtificialFlavours = new JCheckBox("",false);
  private JCheckBox containsPreservatives = new JCheckBox("",false);
  private JCheckBox containsGlutamates = new JCheckBox("",false);
  private JCheckBox containsMRM = new JCheckBox("",false);
  private JCheckBox containsGMFoodstuffs = new JCheckBox("",false);
  private JCheckBox containsIrradiatedFoodstuffs = new JCheckBox("",false);

  /**
   * Builds the titled Pallet section: three captions in one grid and three fields with units in
   * another, placed side by side.
   */
  private JPanel palletPanel()
  {
    JPanel fullPalletHeightPanel = new JPanel();
    // Zero gaps keep the unit label directly after its field.
    fullPalletHeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    fullPalletHeightPanel.add(fullPalletHeight);
    fullPalletHeightPanel.add(new JLabel(" m"));

    JPanel fullPalletWeightPanel = new JPanel();
    fullPalletWeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    fullPalletWeightPanel.add(fullPalletWeight);
    fullPalletWeightPanel.add(new JLabel(" Kg"));

    JPanel shrinkWrapWeightPanel = new JPanel();
    shrinkWrapWeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    shrinkWrapWeightPanel.add(shrinkWrapWeight);
    shrinkWrapWeightPanel.add(new JLabel(" gr"));

    JPanel labelsPanel = new JPanel();
    // The label gap of 7 against the field gap of 3 makes up for the text fields being taller than
    // the labels, so each caption stays level with its field.
    labelsPanel.setLayout(new GridLayout(3,0,0,7));
    labelsPanel.add(new JLabel("Full pallet height (cases & pallet): "));
    labelsPanel.add(new JLabel("Full pallet weight: "));
    labelsPanel.add(new JLabel("Shrinkwrap weight: "));

    JPanel fieldsPanel = new JPanel();
    fieldsPanel.setLayout(new GridLayout(3,0,0,3));
    fieldsPanel.add(fullPalletHeightPanel);
    fieldsPanel.add(fullPalletWeightPanel);
    fieldsPanel.add(shrinkWrapWeightPanel);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    detailsPanel.add(labelsPanel);
    detailsPanel.add(fieldsPanel);

    TitledBorder casePanelBorder = new TitledBorder(" Pallet ");
    casePanelBorder.setTitleColor(Params.titleColour);
    casePanelBorder.setTitleFont(Params.titleFont);
    // The title font is taken from Params.titleFont first so its family and style carry over. Only
    // the size is then changed, to 12 points.
    casePanelBorder.setTitleFont(casePanelBorder.getTitleFont().deriveFont(12.0f));

    JPanel palletPanel = new JPanel();
    palletPanel.setLayout(new BorderLayout());
    // NORTH keeps the details at their preferred height at the top rather than stretched to fill
    // the panel.
    palletPanel.add(detailsPanel,BorderLayout.NORTH);
    // The titled border sits outside and a 5-pixel empty border inside, so the fields keep clear
    // of the title line and frame.
    palletPanel.setBorder(new CompoundBorder(casePanelBorder,new EmptyBorder(5,5,5,5)));

    return palletPanel;

  }

  /**
   * Builds the suitability column and two allergen columns, then places them left to right. Every
   * column is a twelve-row grid, so all rows share one height.
   */
  private JPanel setupAllergenPanel()
  {
    JPanel suitableLabelsPanel = new JPanel();
    // Labels and check boxes sit in separate grids, so rows line up only through the gap. The
    // label rows have a 7-pixel gap, or 8 when opSystem is 1 and applicationLF is 3, while the
    // check box grid has none. A change to either gap shifts every label away from its box.
    if ((Params.opSystem==1)&&(Params.applicationLF==3))
      suitableLabelsPanel.setLayout(new GridLayout(12,0,0,8));
    else
      suitableLabelsPanel.setLayout(new GridLayout(12,0,0,7));
    suitableLabelsPanel.add(new JLabel("Vegetarians: "));
    suitableLabelsPanel.add(new JLabel("Vegans: "));
    suitableLabelsPanel.add(new JLabel("Coeliacs: "));
    suitableLabelsPanel.add(new JLabel("Lactose intolerants: "));
    suitableLabelsPanel.add(new JLabel("Nut allergy sufferers: "));
    suitableLabelsPanel.add(new JLabel("Sesame allergy sufferers: "));
    suitableLabelsPanel.add(new JLabel("Is it organic: "));
    suitableLabelsPanel.add(new JLabel("Kosher: "));
    // Four blank labels bring this column to twelve rows, the same as each allergen column. With
    // rows fixed at 12 and columns at 0, GridLayout makes ceil(n / 12) columns, so a thirteenth
    // entry would start a second column.
    suitableLabelsPanel.add(new JLabel(""));
    suitableLabelsPanel.add(new JLabel(""));
    suitableLabelsPanel.add(new JLabel(""));
    suitableLabelsPanel.add(new JLabel(""));

    JPanel suitableFieldsPanel = new JPanel();
    // This grid has no gap, so each row is as tall as a check box. Its row pitch must equal a
    // label row plus the 7 or 8 pixel gap used in the labels grid beside it.
    suitableFieldsPanel.setLayout(new GridLayout(12,0,0,0));
    suitableFieldsPanel.add(vegetarian);
    suitableFieldsPanel.add(vegan);
    suitableFieldsPanel.add(coeliac);
    suitableFieldsPanel.add(lactoseIntolerant);
    suitableFieldsPanel.add(nutAllergy);
    suitableFieldsPanel.add(sesameAllergy);
    suitableFieldsPanel.add(organic);
    suitableFieldsPanel.add(kosher);
    // These blanks pair with the four blank labels. Both grids must keep the same count and order,
    // because row i of one is shown beside row i of the other.
    suitableFieldsPanel.add(new JLabel(""));
    suitableFieldsPanel.add(new JLabel(""));
    suitableFieldsPanel.add(new JLabel(""));
    suitableFieldsPanel.add(new JLabel(""));


    JPanel suitableDetailsPanel = new JPanel();
    suitableDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    suitableDetailsPanel.add(suitableLabelsPanel);
    suitableDetailsPanel.add(suitableFieldsPanel);

    JPanel suitablePanel = new JPanel();
    suitablePanel.setLayout(new BorderLayout(0,5));
    suitablePanel.add(new JLabel("Is this product suitable for:"),BorderLayout.NORTH);
    // SOUTH with no CENTER component gives the grid its preferred height below the heading, with a
    // 5-pixel gap between them.
    suitablePanel.add(suitableDetailsPanel,BorderLayout.SOUTH);
    suitablePanel.setBorder(new EmptyBorder(10,20,0,10));

    // Each allergen box is wrapped in a centred FlowLayout panel with no gaps. The box then keeps
    // its preferred size in the middle of its grid cell instead of being stretched across it.
    JPanel containsEggPanel = new JPanel();
    containsEggPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsEggPanel.add(containsEgg);
    JPanel containsFishPanel = new JPanel();
    containsFishPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsFishPanel.add(containsFish);
    JPanel containsCrustaceanPanel = new JPanel();
    containsCrustaceanPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsCrustaceanPanel.add(containsCrustacean);
    JPanel containsMolluscPanel = new JPanel();
    containsMolluscPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMolluscPanel.add(containsMollusc);
    JPanel containsMilkPanel = new JPanel();
    containsMilkPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMilkPanel.add(containsMilk);
    JPanel containsPeanutPanel = new JPanel();
    containsPeanutPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsPeanutPanel.add(containsPeanut);
    JPanel containsTreeNutPanel = new JPanel();
    containsTreeNutPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsTreeNutPanel.add(containsTreeNut);
    JPanel containsSesameSeedPanel = new JPanel();
    containsSesameSeedPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsSesameSeedPanel.add(containsSesameSeed);
    JPanel containsCeleryPanel = new JPanel();
    containsCeleryPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsCeleryPanel.add(containsCelery);
    JPanel containsMustardPanel = new JPanel();
    containsMustardPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMustardPanel.add(containsMustard);
    JPanel containsSoyabeansPanel = new JPanel();
    containsSoyabeansPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsSoyabeansPanel.add(containsSoyabeans);
    JPanel containsSulphitePanel = new JPanel();
    containsSulphitePanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsSulphitePanel.add(containsSulphite);

    JPanel containsGlutenPanel = new JPanel();
    containsGlutenPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsGlutenPanel.add(containsGluten);
    JPanel containsLupinPanel = new JPanel();
    containsLupinPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsLupinPanel.add(containsLupin);
    JPanel containsWheatRyeBarleyOatsPanel = new JPanel();
    containsWheatRyeBarleyOatsPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsWheatRyeBarleyOatsPanel.add(containsWheatRyeBarleyOats);
    JPanel containsMaizePanel = new JPanel();
    containsMaizePanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMaizePanel.add(containsMaize);
    JPanel containsAdditivesPanel = new JPanel();
    containsAdditivesPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsAdditivesPanel.add(containsAdditives);
    JPanel containsGMAdditivesPanel = new JPanel();
    containsGMAdditivesPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsGMAdditivesPanel.add(containsGMAdditives);
    JPanel containsArtificialFlavoursPanel = new JPanel();
    containsArtificialFlavoursPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsArtificialFlavoursPanel.add(containsArtificialFlavours);
    JPanel containsPreservativesPanel = new JPanel();
    containsPreservativesPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsPreservativesPanel.add(containsPreservatives);
    JPanel containsGlutamatesPanel = new JPanel();
    containsGlutamatesPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsGlutamatesPanel.add(containsGlutamates);
    JPanel containsMRMPanel = new JPanel();
    containsMRMPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsMRMPanel.add(containsMRM);
    JPanel containsGMFoodstuffsPanel = new JPanel();
    containsGMFoodstuffsPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsGMFoodstuffsPanel.add(containsGMFoodstuffs);
    JPanel containsIrradiatedFoodstuffsPanel = new JPanel();
    containsIrradiatedFoodstuffsPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    containsIrradiatedFoodstuffsPanel.add(containsIrradiatedFoodstuffs);

    JPanel allergenLabelsPanel1 = new JPanel();
    if ((Params.opSystem==1)&&(Params.applicationLF==3))
      allergenLabelsPanel1.setLayout(new GridLayout(12,0,0,8));
    else
      allergenLabelsPanel1.setLayout(new GridLayout(12,0,0,7));
    allergenLabelsPanel1.add(new JLabel("Egg or egg derivatives "));
    allergenLabelsPanel1.add(new JLabel("Fish or fish derivatives "));
    allergenLabelsPanel1.add(new JLabel("Crustacean or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Mollusc or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Milk or milk derivatives "));
    allergenLabelsPanel1.add(new JLabel("Peanuts/Groundnuts or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Tree Nuts or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Sesame Seed or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Celery / Celeriac or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Mustard or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Soyabeans or derivatives "));
    allergenLabelsPanel1.add(new JLabel("Sulphite (declare if > 10mg/kg) "));

    JPanel allergenLabelsPanel2 = new JPanel();
    if ((Params.opSystem==1)&&(Params.applicationLF==3))
      allergenLabelsPanel2.setLayout(new GridLayout(12,0,0,8));
    else
      allergenLabelsPanel2.setLayout(new GridLayout(12,0,0,7));
    allergenLabelsPanel2.add(new JLabel("Gluten containing cereals "));
    allergenLabelsPanel2.add(new JLabel("Lupin or derivatives "));
    allergenLabelsPanel2.add(new JLabel("Wheat, rye, barley, oats and derivatives "));
    allergenLabelsPanel2.add(new JLabel("Maize and maize derivatives "));
    allergenLabelsPanel2.add(new JLabel("Additives "));
    allergenLabelsPanel2.add(new JLabel("GM additives/flavourings (including carriers) "));
    allergenLabelsPanel2.add(new JLabel("Artificial flavours "));
    allergenLabelsPanel2.add(new JLabel("Preservatives "));
    allergenLabelsPanel2.add(new JLabel("Added glutamates "));
    allergenLabelsPanel2.add(new JLabel("MRM "));
    allergenLabelsPanel2.add(new JLabel("Declarable GM foodstuffs "));
    allergenLabelsPanel2.add(new JLabel("Irradiated foodstuffs "));

    // The row order here must match the labels in allergenLabelsPanel1: egg first, sulphite
    // twelfth. Reordering only one side puts captions against the wrong boxes.
    JPanel allergenDetailsPanel1 = new JPanel();
    allergenDetailsPanel1.setLayout(new GridLayout(12,0,0,0));
    allergenDetailsPanel1.add(containsEggPanel);
    allergenDetailsPanel1.add(containsFishPanel);
    allergenDetailsPanel1.add(containsCrustaceanPanel);
    allergenDetailsPanel1.add(containsMolluscPanel);
    allergenDetailsPanel1.add(containsMilkPanel);
    allergenDetailsPanel1.add(containsPeanutPanel);
    allergenDetailsPanel1.add(containsTreeNutPanel);
    allergenDetailsPanel1.add(containsSesameSeedPanel);
    allergenDetailsPanel1.add(containsCeleryPanel);
    allergenDetailsPanel1.add(containsMustardPanel);
    allergenDetailsPanel1.add(containsSoyabeansPanel);
    allergenDetailsPanel1.add(containsSulphitePanel);

    // This column is paired row for row with allergenLabelsPanel2, gluten through irradiated
    // foodstuffs, the same way.
    JPanel allergenDetailsPanel2 = new JPanel();
    allergenDetailsPanel2.setLayout(new GridLayout(12,0,0,0));
    allergenDetailsPanel2.add(containsGlutenPanel);
    allergenDetailsPanel2.add(containsLupinPanel);
    allergenDetailsPanel2.add(containsWheatRyeBarleyOatsPanel);
    allergenDetailsPanel2.add(containsMaizePanel);
    allergenDetailsPanel2.add(containsAdditivesPanel);
    allergenDetailsPanel2.add(containsGMAdditivesPanel);
    allergenDetailsPanel2.add(containsArtificialFlavoursPanel);
    allergenDetailsPanel2.add(containsPreservativesPanel);
    allergenDetailsPanel2.add(containsGlutamatesPanel);
    allergenDetailsPanel2.add(containsMRMPanel);
    allergenDetailsPanel2.add(containsGMFoodstuffsPanel);
    allergenDetailsPanel2.add(containsIrradiatedFoodstuffsPanel);

    JPanel allergenDetailsPanel = new JPanel();
    allergenDetailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    allergenDetailsPanel.add(allergenLabelsPanel1);
    allergenDetailsPanel.add(allergenDetailsPanel1);
    // Ten spaces in a label act as a spacer between the two allergen column pairs. Their width
    // follows the label font, not a fixed pixel count.
    allergenDetailsPanel.add(new JLabel("          "));
    allergenDetailsPanel.add(allergenLabelsPanel2);
    allergenDetailsPanel.add(allergenDetailsPanel2);

    JPanel allergenPanel = new JPanel();
    allergenPanel.setLayout(new BorderLayout(0,5));
    allergenPanel.add(new JLabel("Does the product contain any of the below or is it at risk of contamination."),BorderLayout.NORTH);
    allergenPanel.add(allergenDetailsPanel,BorderLayout.SOUTH);
    allergenPanel.setBorder(new EmptyBorder(10,20,0,0));

    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    panel.add(suitablePanel);
    panel.add(allergenPanel);
    // The 5-pixel bottom margin leaves space beneath the allergen rows.
    panel.setBorder(new EmptyBorder(0,0,5,0));
    return panel;
  }

}
