/*
 * Builds a non-modal dialog with three auto-complete combos for warehouse, brand and category.
 * getList fills each combo from an ID and Name table and keeps a parallel ID vector. Pressing
 * Start runs startExport, which uses getID to turn each chosen name back into its ID. It joins the
 * non-zero IDs into a where clause and passes it to ExportStockToExcel, then opens the written
 * file with the desktop's default program. The constructor loads all three lists before
 * createDialog builds the window, so the combos hold their data when they first appear.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Title:		ExportStockValuationToExcel
 * Description:	Reports > Stock > Stock valuation. A dialog that takes a warehouse, brand and
 *				category, each optional, and hands the matching stock in hand to ExportStockToExcel,
 *				which values every rotation (cost, transport, RH&D, storage), then opens the file.
 */
public class ExportStockValuationToExcel
{
	private EscapeDialog dialog;
	/**
	 * The combos start with empty data vectors; getList later gives each one its name vector
	 * through setDataList.
	 */
	private AutoCompleteComboBox warehouseParam = new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox brandParam = new AutoCompleteComboBox(new Vector());
	private AutoCompleteComboBox productCategoryParam = new AutoCompleteComboBox(new Vector());
	private JButton start = new JButton("Start");
	private JButton cancel = new JButton("Cancel");
	/**
	 * Each ID vector is parallel to its name vector. Index 0 is a blank entry with ID 0, so combo
	 * index 0 means no filter.
	 */
	private Vector<Integer> warehouseIDs = new Vector<Integer>();
	private Vector<String> warehouseNames = new Vector<String>();
	private Vector<Integer> brandIDs = new Vector<Integer>();
	private Vector<String> brandNames = new Vector<String>();
	private Vector<Integer> productCategoryIDs = new Vector<Integer>();
	private Vector<String> productCategoryNames = new Vector<String>();

	public ExportStockValuationToExcel()
	{
		try
		{
			// The last argument is the combo's preferred width in pixels, so the warehouse combo
			// is 300 wide and the other two are 200.
			getList("tblWarehouse", warehouseIDs, warehouseNames, warehouseParam, 300);
			getList("tblBrand", brandIDs, brandNames, brandParam, 200);
			getList("tblProductCategory", productCategoryIDs, productCategoryNames, productCategoryParam, 200);
		}
		catch (Exception ex)
		{
			// All three loads share one try, so a failure skips the lists after it. Those combos
			// keep their empty data, and the dialog is still built below.
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		createDialog();
	}

	private void createDialog()
	{
		// Non-modal, so setVisible in this method returns at once and the constructor ends while
		// the window stays open.
		dialog = new EscapeDialog(Params.frame, "Stock Valuation", false);
		start.setMnemonic('S');
		start.setPreferredSize(new Dimension(80, 25));
		start.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				startExport();
			}
		});
		cancel.setMnemonic('C');
		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});

		JPanel labelsPanel = new JPanel();
		// Three rows with any number of columns, so each label sits beside the matching combo row
		// of fieldsPanel.
		labelsPanel.setLayout(new GridLayout(3, 0, 0, 7));
		labelsPanel.add(new JLabel("Warehouse: "));
		labelsPanel.add(new JLabel("Brand: "));
		labelsPanel.add(new JLabel("Category: "));
		labelsPanel.setBorder(new EmptyBorder(0, 5, 0, 0));
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(3, 0, 0, 3));
		AutoCompleteComboBox[] params = {warehouseParam, brandParam, productCategoryParam};
		for (int i = 0; i < params.length; i++)
		{
			params[i].setEditable(true);
			params[i].setBackground(Color.white);
			params[i].setStrict(true);
			// Each combo gets its own left-aligned FlowLayout panel so it keeps its preferred
			// width instead of being stretched to fill the grid cell.
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			panel.add(params[i]);
			fieldsPanel.add(panel);
		}
		JPanel paramsPanel = new JPanel();
		paramsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		paramsPanel.add(labelsPanel);
		paramsPanel.add(fieldsPanel);

		Box detailBox = Box.createVerticalBox();
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(paramsPanel);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 0, 0, 10));
		buttonPanel.add(start);
		buttonPanel.add(cancel);
		JPanel dialogPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		dialogPanel.setLayout(layout);
		// The same constraints object is reused, so the NORTH anchor also applies to buttonPanel,
		// which additionally gets 10 px of space above and to its left.
		constraints.anchor = GridBagConstraints.NORTH;
		layout.setConstraints(detailBox, constraints);
		dialogPanel.add(detailBox);
		constraints.insets = new Insets(10, 10, 0, 0);
		layout.setConstraints(buttonPanel, constraints);
		dialogPanel.add(buttonPanel);
		dialogPanel.setBorder(new EmptyBorder(0, 5, 10, 10));
		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(dialogPanel);
		dialog.pack();
		// Centres the packed dialog; on a 1920x1080 screen a 400x150 dialog is placed at (760,
		// 465).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		dialog.setVisible(true);
	}

	/**
	 * Fills a combo with the names of an ID + Name table, after a blank "all" entry with ID 0
	 * (also ExportStockForecastToExcel's).
	 */
	static void getList(String table, Vector<Integer> ids, Vector<String> names, AutoCompleteComboBox param, int width) throws Exception
	{
		// Clearing first means a repeat call replaces the lists instead of appending to them. The
		// blank entry goes in before the sorted names, so it is always index 0.
		ids.removeAllElements();
		names.removeAllElements();
		ids.addElement(new Integer(0));
		names.addElement("");
		try
		{
			// The rows are ordered by name, and each row appends to both vectors, so a combo index
			// equals the same index in ids and names.
			ResultSet resultSet = DatabaseManager.executeQuery("db_statement", " select ID, Name from " + table + " order by Name");
			while (resultSet.next())
			{
				String name = resultSet.getString(2);
				ids.addElement(new Integer(resultSet.getInt(1)));
				// A null name becomes "" and other names are trimmed, so getID's indexOf compares
				// against the same text that the combo shows.
				names.addElement(name == null ? "" : name.trim());
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			// The SQL state and vendor code are folded into a plain Exception; setDataList is then
			// never reached, so the combo keeps its old data.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		param.setDataList(names);
		param.setPreferredSize(new Dimension(width, 20));
	}

	/**
	 * The ID of the chosen name, or 0 when the blank entry (no filter) is chosen.
	 */
	static int getID(AutoCompleteComboBox param, Vector<Integer> ids, Vector<String> names)
	{
		// An index of 0 is the blank entry and -1 means nothing is selected; both mean no filter.
		if (param.getSelectedIndex() <= 0)
			return 0;
		// Looks the ID up by name; with two rows both named "Main", indexOf finds the first, so
		// either choice gives the first row's ID.
		int i = names.indexOf(param.getSelectedItem());
		return (i < 0) ? 0 : ids.elementAt(i).intValue();
	}

	/**
	 * The where clause goes to ExportStockToExcel, whose query joins tblWarehouse and tblProduct;
	 * the values are IDs from the lists above. Finished rotations are left out, so only stock in
	 * hand is valued.
	 */
	private void startExport()
	{
		// Stays null when no filter is chosen. With warehouse 3 and category 7 it becomes " where
		// tblWarehouse.ID = 3 and    tblProduct.ProductCategoryID = 7".
		String whereClause = null;
		String[] columns = {"tblWarehouse.ID", "tblProduct.BrandID", "tblProduct.ProductCategoryID"};
		int[] values = {getID(warehouseParam, warehouseIDs, warehouseNames),
						getID(brandParam, brandIDs, brandNames),
						getID(productCategoryParam, productCategoryIDs, productCategoryNames)};
		for (int i = 0; i < columns.length; i++)
		{
			if (values[i] != 0)
				whereClause = (whereClause == null ? " where  " : whereClause + " and    ") + columns[i] + " = " + values[i];
		}
		try
		{
			// If the export throws, the dialog stays open for another try. The dialog is disposed
			// only after the file is written, and a null file means nothing is opened.
			File exportFile = new ExportStockToExcel(Params.frame, whereClause, 0, "asc", false).writeToFile();
			dialog.dispose();
			if (exportFile != null)
				Desktop.getDesktop().open(exportFile);
		}
		catch (Exception ex)
		{
			// This also reports a failure of Desktop.open, which happens after the dialog is
			// already gone.
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
