package com.welrira.axiom;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.TextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

//USE: To create a GUI to take in various data related to the product
class Product extends JPanel
{
	/**
	 * These input fields are created once per Product and shared by the builder methods below. A
	 * Swing component can have only one parent, so calling a builder twice moves these fields into
	 * the newer panel and leaves the earlier one without them.
	 */
	private TextField bottleHeight = new TextField(5);
	private TextField bottleDepth = new TextField(5);
	private TextField bottleLength = new TextField(5);
	private AmountField totalFullWeightBottle = new AmountField(5);
	private AmountField totalEmptyWeightBottle = new AmountField(5);
	private AmountField glassWeightBottle = new AmountField(5);
	private AmountField labelWeightBottle = new AmountField(5);
	private AmountField corkWeightBottle = new AmountField(5);
	private AmountField metalCapsuleWeightBottle = new AmountField(5);
	private AmountField plasticCapsuleWeightBottle = new AmountField(5);
	private AmountField capWeightBottle = new AmountField(5);
	private TextField closureType = new TextField(15);
	private TextField frontLabelHeight = new TextField(5);
	private TextField frontLabelWidth = new TextField(5);
	private TextField backLabelWidth = new TextField(5);
	private TextField lotNoPosition = new TextField(15);
	private JCheckBox julianFormatLotNo = new JCheckBox("Is the lot number format Julian L-YY-DDD-TT:TT?", false);
	private JCheckBox pregnancyLogo = new JCheckBox("Label include preganancy logo?", false);
	private JCheckBox drinkResponsiblyMessage = new JCheckBox("Label include 'drink responsibly' message?", false);
	private JCheckBox governmentGuidelines = new JCheckBox("Label include UK Government guidelines on the consumption of alcohol?", false);
	private TextField giftBoxWidth = new TextField(5);
	private TextField giftBoxHeight = new TextField(5);
	private TextField giftBoxLength = new TextField(5);
	private AmountField giftBoxCardboardWeight = new AmountField(5);
	private AmountField giftBoxWoodWeight = new AmountField(5);

	private TextField caseWidth = new TextField(5);
	private TextField caseHeight = new TextField(5);
	private TextField caseLength = new TextField(5);
	private TextField totalCaseVolume = new TextField(5);
	private AmountField grossCaseWeight = new AmountField(5);
	private AmountField cartonWeight = new AmountField(5);
	private AmountField woodenBoxWeight = new AmountField(5);

	private TextField fullPalletHeight = new TextField(5);

	/**
	 * Puts the bottle panel on the left and a right column on its right, with gift box above case
	 * and then the pallet panel below. Each call builds new containers around the same shared
	 * fields.
	 */
	private JPanel setupPackagingPanel()
	{
		JPanel rightTopPanel = new JPanel();
		rightTopPanel.setLayout(new BorderLayout(0, 10));
		rightTopPanel.add(giftBoxPanel(), BorderLayout.NORTH);
		rightTopPanel.add(casePanel(), BorderLayout.SOUTH);
		
		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout(0, 10));
		rightPanel.add(rightTopPanel, BorderLayout.NORTH);
		rightPanel.add(palletPanel(), BorderLayout.SOUTH);
		// Adds 60 px of empty space below the right column; the outer FlowLayout sizes the column
		// to its preferred height, so this inset makes it taller.
		rightPanel.setBorder(new EmptyBorder(0, 0, 60, 0));
		
		JPanel panel = new JPanel();
		// Left-aligned with a 5 px gap between the two columns and no vertical gap. FlowLayout
		// keeps each child at its preferred size, so neither column stretches with the window.
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		panel.add(bottlePanel());
		panel.add(rightPanel);
		
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		return panel;
	}

	/*
	 * USE: TO CREATE THE PANEL THAT DEALS WITH BOTTLE DETAILS
	 */
	private JPanel bottlePanel()
	{
		// The case volume and pallet height fields are right-aligned here rather than where they
		// are placed, so their alignment depends on this method running.
		bottleHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		bottleDepth.setHorizontalAlignment(SwingConstants.RIGHT);
		bottleLength.setHorizontalAlignment(SwingConstants.RIGHT);
		
		frontLabelHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		frontLabelWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		backLabelWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		
		totalCaseVolume.setHorizontalAlignment(SwingConstants.RIGHT);
		
		fullPalletHeight.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel bottleHeightPanel = new JPanel();
		// FlowLayout(0, ...) is FlowLayout.LEFT; the zero gaps put the unit label directly after
		// the field, and the leading space in " cm" is the only separation.
		bottleHeightPanel.setLayout(new FlowLayout(0, 0, 0));
		bottleHeightPanel.add(bottleHeight);
		bottleHeightPanel.add(new JLabel(" cm"));

		JPanel bottleDepthPanel = new JPanel();
		bottleDepthPanel.setLayout(new FlowLayout(0, 0, 0));
		bottleDepthPanel.add(bottleDepth);
		bottleDepthPanel.add(new JLabel(" cm"));

		JPanel bottleLengthPanel = new JPanel();
		bottleLengthPanel.setLayout(new FlowLayout(0, 0, 0));
		bottleLengthPanel.add(bottleLength);
		bottleLengthPanel.add(new JLabel(" cm"));

		JPanel closureTypePanel = new JPanel();
		closureTypePanel.setLayout(new FlowLayout(0, 0, 0));
		closureTypePanel.add(closureType);

		JPanel totalFullWeightBottlePanel = new JPanel();
		totalFullWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		totalFullWeightBottlePanel.add(totalFullWeightBottle);
		totalFullWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel totalEmptyWeightBottlePanel = new JPanel();
		totalEmptyWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		totalEmptyWeightBottlePanel.add(totalEmptyWeightBottle);
		totalEmptyWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel labelWeightBottlePanel = new JPanel();
		labelWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		labelWeightBottlePanel.add(labelWeightBottle);
		labelWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel corkWeightBottlePanel = new JPanel();
		corkWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		corkWeightBottlePanel.add(corkWeightBottle);
		corkWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel glassWeightBottlePanel = new JPanel();
		glassWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		glassWeightBottlePanel.add(glassWeightBottle);
		glassWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel metalCapsuleWeightBottlePanel = new JPanel();
		metalCapsuleWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		metalCapsuleWeightBottlePanel.add(metalCapsuleWeightBottle);
		metalCapsuleWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel plasticCapsuleWeightBottlePanel = new JPanel();
		plasticCapsuleWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		plasticCapsuleWeightBottlePanel.add(plasticCapsuleWeightBottle);
		plasticCapsuleWeightBottlePanel.add(new JLabel(" gr"));
		
		JPanel capWeightBottlePanel = new JPanel();
		capWeightBottlePanel.setLayout(new FlowLayout(0, 0, 0));
		capWeightBottlePanel.add(capWeightBottle);
		capWeightBottlePanel.add(new JLabel(" gr"));

		JPanel frontLabelHeightPanel = new JPanel();
		frontLabelHeightPanel.setLayout(new FlowLayout(0, 0, 0));
		frontLabelHeightPanel.add(frontLabelHeight);
		frontLabelHeightPanel.add(new JLabel(" mm"));

		JPanel frontLabelWidthPanel = new JPanel();
		frontLabelWidthPanel.setLayout(new FlowLayout(0, 0, 0));
		frontLabelWidthPanel.add(frontLabelWidth);
		frontLabelWidthPanel.add(new JLabel(" mm"));

		JPanel backLabelWidthPanel = new JPanel();
		backLabelWidthPanel.setLayout(new FlowLayout(0, 0, 0));
		backLabelWidthPanel.add(backLabelWidth);
		backLabelWidthPanel.add(new JLabel(" mm"));

		JPanel lotNoPositionPanel = new JPanel();
		lotNoPositionPanel.setLayout(new FlowLayout(0, 0, 0));
		lotNoPositionPanel.add(lotNoPosition);

		JPanel labelsPanel = new JPanel();
		// Labels and fields sit in two separate grids and line up row by row only because both
		// have 16 rows. Their vertical gaps are set in pairs (10 with 0, or 7 with 3) to make up
		// for the field rows being taller than the label rows. A row added to one grid needs a
		// matching row at the same position in the other, and both row counts raised.
		if(Params.opSystem == 1 && Params.applicationLF == 3)
		{
			// With rows fixed at 16 and columns 0, GridLayout works out the column count from the
			// components added; 16 components give one column.
			labelsPanel.setLayout(new GridLayout(16, 0, 0, 10));
		}
		else
		{
			labelsPanel.setLayout(new GridLayout(16, 0, 0, 7));
		}
		labelsPanel.add(new JLabel("Height: "));
		labelsPanel.add(new JLabel("Depth: "));
		labelsPanel.add(new JLabel("Length: "));
		labelsPanel.add(new JLabel("Closure type: "));
		labelsPanel.add(new JLabel("Total weight - full: "));
		labelsPanel.add(new JLabel("Total weight - empty: "));
		labelsPanel.add(new JLabel("Label weight (front, back & neck): "));
		labelsPanel.add(new JLabel("Cork weight: "));
		labelsPanel.add(new JLabel("Glass weight: "));
		labelsPanel.add(new JLabel("Metal capsule weight: "));
		labelsPanel.add(new JLabel("Plastic capsule weight: "));
		labelsPanel.add(new JLabel("Stelvin / Screwcap weight: "));
		labelsPanel.add(new JLabel("Front label height: "));
		labelsPanel.add(new JLabel("Front label width: "));
		labelsPanel.add(new JLabel("Back label width: "));
		labelsPanel.add(new JLabel("Position of Lot No.: "));

		JPanel fieldsPanel = new JPanel();
		if(Params.opSystem == 1 && Params.applicationLF == 3)
		{
			fieldsPanel.setLayout(new GridLayout(16, 0, 0, 0));
		}
		else
		{
			fieldsPanel.setLayout(new GridLayout(16, 0, 0, 3));
		}
		// The order must mirror the labels above, from Height down to Position of Lot No.
		fieldsPanel.add(bottleHeightPanel);
		fieldsPanel.add(bottleDepthPanel);
		fieldsPanel.add(bottleLengthPanel);
		fieldsPanel.add(closureTypePanel);
		fieldsPanel.add(totalFullWeightBottlePanel);
		fieldsPanel.add(totalEmptyWeightBottlePanel);
		fieldsPanel.add(labelWeightBottlePanel);
		fieldsPanel.add(corkWeightBottlePanel);
		fieldsPanel.add(glassWeightBottlePanel);
		fieldsPanel.add(metalCapsuleWeightBottlePanel);
		fieldsPanel.add(plasticCapsuleWeightBottlePanel);
		fieldsPanel.add(capWeightBottlePanel);
		fieldsPanel.add(frontLabelHeightPanel);
		fieldsPanel.add(frontLabelWidthPanel);
		fieldsPanel.add(backLabelWidthPanel);
		fieldsPanel.add(lotNoPositionPanel);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(0, 5, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);

		JPanel checkBoxPanel = new JPanel();
		// One column of four check boxes, one per row.
		checkBoxPanel.setLayout(new GridLayout(4, 0, 0, 0));
		checkBoxPanel.add(julianFormatLotNo);
		checkBoxPanel.add(pregnancyLogo);
		checkBoxPanel.add(drinkResponsiblyMessage);
		checkBoxPanel.add(governmentGuidelines);
		
		TitledBorder bottlePanelBorder = new TitledBorder(" Bottle ");
		bottlePanelBorder.setTitleColor(Params.titleColour);
		bottlePanelBorder.setTitleFont(Params.titleFont);
		// The font is first set from Params and then resized to 12 pt, because deriveFont works on
		// the font just stored. Swapping the two calls would resize the old font and then
		// overwrite it.
		bottlePanelBorder.setTitleFont(bottlePanelBorder.getTitleFont().deriveFont(12f));

		//Bottle Features
		JPanel bottlePanel = new JPanel();
		bottlePanel.setLayout(new BorderLayout());
		// NORTH and SOUTH keep each part at its preferred height; any extra height is left empty
		// between them.
		bottlePanel.add(detailsPanel, BorderLayout.NORTH);
		bottlePanel.add(checkBoxPanel, BorderLayout.SOUTH);
		// The titled border is on the outside, and the 5 px empty border pads the content inside
		// the title frame.
		bottlePanel.setBorder(new CompoundBorder(bottlePanelBorder, new EmptyBorder(5, 5, 5, 5)));

		return bottlePanel;
	}
	
	/*
	 * USE: TO CREATE THE PANEL THAT DEALS WITH THE GIFT BOX
	 */
	private JPanel giftBoxPanel()
	{
		giftBoxWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		giftBoxHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		giftBoxLength.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel giftBoxWidthPanel = new JPanel();
		giftBoxWidthPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxWidthPanel.add(giftBoxWidth);
		giftBoxWidthPanel.add(new JLabel(" cm"));

		JPanel giftBoxHeightPanel = new JPanel();
		giftBoxHeightPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxHeightPanel.add(giftBoxHeight);
		giftBoxHeightPanel.add(new JLabel(" cm"));

		JPanel giftBoxLengthPanel = new JPanel();
		giftBoxLengthPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxLengthPanel.add(giftBoxLength);
		giftBoxLengthPanel.add(new JLabel(" cm"));

		JPanel giftBoxCardboardWeightPanel = new JPanel();
		giftBoxCardboardWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxCardboardWeightPanel.add(giftBoxCardboardWeight);
		giftBoxCardboardWeightPanel.add(new JLabel(" gr"));

		JPanel giftBoxWoodWeightPanel = new JPanel();
		giftBoxWoodWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		giftBoxWoodWeightPanel.add(giftBoxWoodWeight);
		giftBoxWoodWeightPanel.add(new JLabel(" gr"));

		//Labels on the left
		JPanel labelsPanel = new JPanel();
		// These use the same paired gaps as the bottle panel; both grids here must keep the same
		// five rows.
		if(Params.opSystem == 1 && Params.applicationLF == 3)
		{
			labelsPanel.setLayout(new GridLayout(5, 0, 0, 10));
		}
		else
		{
			labelsPanel.setLayout(new GridLayout(5, 0, 0, 7));
		}
		labelsPanel.add(new JLabel("Width: "));
		labelsPanel.add(new JLabel("Height: "));
		labelsPanel.add(new JLabel("Length: "));
		labelsPanel.add(new JLabel("Cardboard weight: "));
		labelsPanel.add(new JLabel("Wood weight: "));

		// The 80 px right inset widens the label column and pushes the fields to the right. The
		// width depends on the label texts, so changing a label may need the inset retuned.
		labelsPanel.setBorder(new EmptyBorder(0, 0, 0, 80));

		//Fields
		JPanel fieldsPanel = new JPanel();
		if(Params.opSystem == 1 && Params.applicationLF == 3)
		{
			fieldsPanel.setLayout(new GridLayout(5, 0, 0, 0));
		}
		else
		{
			fieldsPanel.setLayout(new GridLayout(5, 0, 0, 3));
		}
		fieldsPanel.add(giftBoxWidthPanel);
		fieldsPanel.add(giftBoxHeightPanel);
		fieldsPanel.add(giftBoxLengthPanel);
		fieldsPanel.add(giftBoxCardboardWeightPanel);
		fieldsPanel.add(giftBoxWoodWeightPanel);

		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(0, 5, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);

		TitledBorder giftBoxPanelBorder = new TitledBorder(" Gift Box ");
		giftBoxPanelBorder.setTitleColor(Params.titleColour);
		giftBoxPanelBorder.setTitleFont(Params.titleFont);
		giftBoxPanelBorder.setTitleFont(giftBoxPanelBorder.getTitleFont().deriveFont(12f));
		
		//Gift Box
		JPanel giftBoxPanel = new JPanel();
		giftBoxPanel.setLayout(new BorderLayout());
		giftBoxPanel.add(detailsPanel, BorderLayout.NORTH);
		giftBoxPanel.setBorder(new CompoundBorder(giftBoxPanelBorder, new EmptyBorder(5, 5, 5, 5)));

		return giftBoxPanel;
	}

	/*
	 * USE: TO CREATE THE PANEL THAT DEALS WITH THE CASE
	 */
	private JPanel casePanel()
	{
		caseWidth.setHorizontalAlignment(SwingConstants.RIGHT);
		caseHeight.setHorizontalAlignment(SwingConstants.RIGHT);
		caseLength.setHorizontalAlignment(SwingConstants.RIGHT);

		JPanel caseWidthPanel = new JPanel();
		caseWidthPanel.setLayout(new FlowLayout(0, 0, 0));
		caseWidthPanel.add(caseWidth);
		caseWidthPanel.add(new JLabel(" cm"));

		JPanel caseHeightPanel = new JPanel();
		caseHeightPanel.setLayout(new FlowLayout(0, 0, 0));
		caseHeightPanel.add(caseHeight);
		caseHeightPanel.add(new JLabel(" cm"));

		JPanel caseLengthPanel = new JPanel();
		caseLengthPanel.setLayout(new FlowLayout(0, 0, 0));
		caseLengthPanel.add(caseLength);
		caseLengthPanel.add(new JLabel(" cm"));

		JPanel totalCaseVolumePanel = new JPanel();
		totalCaseVolumePanel.setLayout(new FlowLayout(0, 0, 0));
		totalCaseVolumePanel.add(totalCaseVolume);
		totalCaseVolumePanel.add(new JLabel(" m3"));

		JPanel grossCaseWeightPanel = new JPanel();
		grossCaseWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		grossCaseWeightPanel.add(grossCaseWeight);
		// Gross case weight is entered in Kg, while every other weight on this screen is in grams.
		grossCaseWeightPanel.add(new JLabel(" Kg"));

		JPanel cartonWeightPanel = new JPanel();
		cartonWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		cartonWeightPanel.add(cartonWeight);
		cartonWeightPanel.add(new JLabel(" gr"));

		JPanel woodenBoxWeightPanel = new JPanel();
		woodenBoxWeightPanel.setLayout(new FlowLayout(0, 0, 0));
		woodenBoxWeightPanel.add(woodenBoxWeight);
		woodenBoxWeightPanel.add(new JLabel(" gr"));

		//Labels on the left
		JPanel labelsPanel = new JPanel();
		if(Params.opSystem == 1 && Params.applicationLF == 3)
		{
			labelsPanel.setLayout(new GridLayout(5, 0, 0, 10));
		}
		else
		{
			labelsPanel.setLayout(new GridLayout(5, 0, 0, 7));
		}
		labelsPanel.add(new JLabel("Width: "));
		labelsPanel.add(new JLabel("Height: "));
		labelsPanel.add(new JLabel("Length: "));
		labelsPanel.add(new JLabel("Case weight (Gross): "));
		labelsPanel.add(new JLabel("Outer case cardboard weight: "));

		// This inset is smaller than the gift box's 80 px because these label texts differ in
		// length; it is tuned to them in the same way.
		labelsPanel.setBorder(new EmptyBorder(0, 0, 0, 20));

		//Fields
		JPanel fieldsPanel = new JPanel();
		if(Params.opSystem == 1 && Params.applicationLF == 3)
		{
			fieldsPanel.setLayout(new GridLayout(5, 0, 0, 0));
		}
		else
		{
			fieldsPanel.setLayout(new GridLayout(5, 0, 0, 3));
		}
		// The fields follow the label order, so grossCaseWeight sits beside "Case weight (Gross)"
		// and cartonWeight beside "Outer case cardboard weight".
		fieldsPanel.add(caseWidthPanel);
		fieldsPanel.add(caseHeightPanel);
		fieldsPanel.add(caseLengthPanel);
		fieldsPanel.add(grossCaseWeightPanel);
		fieldsPanel.add(cartonWeightPanel);
		
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new FlowLayout(0, 5, 0));
		detailsPanel.add(labelsPanel);
		detailsPanel.add(fieldsPanel);

		TitledBorder casePanelBorder = new TitledBorder(" Case ");
		casePanelBorder.setTitleColor(Params.titleColour);
		casePanelBorder.setTitleFont(Params.titleFont);
		casePanelBorder.setTitleFont(casePanelBorder.getTitleFont().deriveFont(12f));
		
		//Case
		JPanel casePanel = new JPanel();
		casePanel.setLayout(new BorderLayout());
		casePanel.add(detailsPanel, BorderLayout.NORTH);
		casePanel.setBorder(new CompoundBorder(casePanelBorder, new EmptyBorder(5, 5, 5, 5)));	

	return casePanel;
	}

}
