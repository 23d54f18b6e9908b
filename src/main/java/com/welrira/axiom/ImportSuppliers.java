/*
 * Lets the user pick a spreadsheet, then imports its rows as suppliers, contacts and product links
 * into the database on a background thread. A modal progress dialog shows a percentage, a line
 * count and a text log while this runs. The constructor runs the file chooser first, then opens
 * the progress dialog; the dialog's windowOpened handler starts the worker thread, so work begins
 * only once the dialog is showing. The worker reads the first sheet from its third row onward and
 * issues inserts and updates, committing every 100 rows and again at the end. The worker and the
 * Swing thread share lineCount, numberOfLines and the log, and a volatile flag that the loop
 * checks after each row.
 */
package com.welrira.axiom;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextArea;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ImportSuppliers
{
	/**
	 * Null until the Okay button stores the chosen path; the constructor treats null as "no file
	 * chosen" and imports nothing.
	 */
	private String				suppliersFilename		= null;
	private File				suppliersFile			= null;
	/**
	 * Created only when the progress dialog opens, which is why every cancel path checks it for
	 * null first.
	 */
	private ImportSuppliersThread	importSuppliersThread	= null;

	/**
	 * The progress dialog only; chooseFilename builds its chooser in a local variable of the same
	 * name that hides this field.
	 */
	private EscapeDialog		dialog;
	private JProgressBar		progressBar;
	private JLabel				progressLabel;
	/**
	 * Collects per-row warnings from updateProduct (currency or product not found, bad price) by
	 * appending to its existing text; these warnings do not stop the import.
	 */
	private TextArea			log						= new TextArea(10,5);
	private JButton				cancelButton;

	/**
	 * Set by the worker's init to the number of rows from index 2 to the last row, and used as the
	 * denominator of the progress percentage.
	 */
	private int					numberOfLines			= 0;
	/**
	 * Counts rows handled so far, including skipped empty rows, and is also used to turn the loop
	 * position into a spreadsheet line number for error messages.
	 */
	private int					lineCount				= 0;
	/**
	 * With commitCount this gives batched commits: the counter is reset to 0 each time it reaches
	 * 100.
	 */
	private int					commitRate				= 100;
	private int					commitCount				= 0;

	/**
	 * loadCompleted opens this file with the desktop's default handler when it is non-null.
	 */
	private File				exceptionFile			= null;



	/**
	 * Both dialogs are modal, so this constructor blocks first in the chooser and then in the
	 * progress dialog, and it returns only after the progress dialog has closed. Any exception
	 * from init or importSupplierData is passed on unchanged to the caller.
	 */
	public ImportSuppliers() throws Exception
	{
		chooseFilename();

		// Stays null when the user cancels the chooser, so no progress dialog is shown.
		if (suppliersFilename != null)
		{
			// The worker's init builds this File again from the same path before reading it.
			suppliersFile	= new File(suppliersFilename);

			try
			{
				init();

				importSupplierData();
			}
			catch (Exception ex)
			{
				throw(ex);
			}
		}
	}



	/**
	 * Embeds a JFileChooser in a modal dialog, with Okay and Cancel buttons in a column on its
	 * right. It returns only once the dialog has been disposed, leaving the chosen path in
	 * suppliersFilename or null.
	 */
	private void chooseFilename()
	{
		// Reset first so that anything other than a successful Okay yields null.
		suppliersFilename	= null;

		final EscapeDialog		dialog		= new EscapeDialog(Params.frame, "Import Suppliers", true);
		// The chooser starts in the Docs folder under the process's working directory.
		final File				directory	= new File(System.getProperty("user.dir"), "Docs");
		final JFileChooser		fc			= new JFileChooser();

		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		// The chooser's own approve and cancel buttons are hidden; the Okay and Cancel buttons
		// below take their place.
		fc.setControlButtonsAreShown(false);
		fc.setCurrentDirectory(directory);

		JButton	okay	= new JButton("Okay");
		okay.setMnemonic('O');
		okay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				File	selectedFile	= fc.getSelectedFile();
				// Okay with nothing selected shows an error and returns without disposing, so the
				// dialog stays open for another try.
				if (selectedFile == null)
				{
					JOptionPane.showMessageDialog(Params.frame, "Please select a data file", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				suppliersFilename	= fc.getSelectedFile().getPath();

				dialog.dispose();
			}
		});

    	JButton	cancel	= new JButton("Cancel");
  		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				dialog.dispose();
			}
		});

		JPanel	buttonPanel	= new JPanel();
		// Two rows and any number of columns stacks the two buttons vertically at equal size, with
		// 10 pixel gaps.
		buttonPanel.setLayout(new GridLayout(2, 0, 10, 10));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);

		JPanel	buttonDetailPanel	= new JPanel();
		buttonDetailPanel.setLayout(new BorderLayout());
		// Placed at NORTH so the buttons keep their natural height at the top instead of
		// stretching down the dialog.
		buttonDetailPanel.add(buttonPanel, BorderLayout.NORTH);
		buttonDetailPanel.setBorder(new EmptyBorder(12, 0, 0, 0));

		JPanel	dialogPanel	= new JPanel();
		dialogPanel.setLayout(new BorderLayout());
		dialogPanel.add(fc, BorderLayout.CENTER);
		dialogPanel.add(buttonDetailPanel, BorderLayout.EAST);
		dialogPanel.setBorder(new EmptyBorder(0, 0, 0, 10));

		// Both handlers are empty; whatever closes the window, suppliersFilename is set only by
		// the Okay handler.
		dialog.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
				}

				public void windowClosing(WindowEvent e)
				{
					// do nothing
				}
			} );

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);

		dialog.pack();
		final Dimension	screenSize	= Toolkit.getDefaultToolkit().getScreenSize();
		// getSize returns a copy, so the clamping below changes only the centring arithmetic, not
		// the dialog's real size. Example: a 700x500 dialog on a 1920x1080 screen is placed at
		// (610, 290); a 1200 pixel tall dialog is treated as 540 tall, giving y = 270.
		final Dimension	dialogSize	= dialog.getSize();
		if (dialogSize.height > screenSize.height)
			dialogSize.height	= screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width	= screenSize.width;
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		// Blocks here until Okay or Cancel disposes the modal dialog.
		dialog.setVisible(true);
	}



	private void init() throws Exception
	{
	}



	private void importSupplierData()
	{
		// This only shows the progress dialog; the import itself starts from the dialog's
		// windowOpened event and runs until the dialog is closed.
		progressDialog();
	}



	/**
	 * Runs on the worker thread once the import finishes without being cancelled. If opening the
	 * file fails, the exception's message is shown in an error box.
	 */
	private void loadCompleted()
	{
		if (exceptionFile != null)
		{
			try
			{
				Desktop.getDesktop().open(exceptionFile);
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}



	/**
	 * Builds the modal progress dialog. The final setVisible blocks the calling thread until the
	 * dialog is disposed, while the worker thread it starts updates the bar, the label and the
	 * log.
	 */
	private void progressDialog()
	{
		dialog	= new EscapeDialog(Params.frame, "Importing Suppliers", true);
		
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// The worker is started only after the dialog is showing, so the progress
				// components already exist when it first updates them.
				importSuppliersThread	= new ImportSuppliersThread();
				importSuppliersThread.start();
			}

			// Closing and closed both only set the worker's stop flag; the row in progress still
			// finishes.
			public void windowClosing(WindowEvent e)
			{
				if (importSuppliersThread != null)
				{
					importSuppliersThread.cancel();
				}
			}

			public void windowClosed(WindowEvent e)
			{
				if (importSuppliersThread != null)
				{
					importSuppliersThread.cancel();
				}
			}
		});

		// The range 0 to 100 matches the whole-number percentage that setProgress computes.
		progressBar	= new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(600, 25));
		progressBar.setStringPainted(true);
		// A single space rather than an empty string gives the label a line of height when the
		// dialog is packed.
		progressLabel	= new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

		cancelButton	= new JButton("Cancel");
		cancelButton.setMnemonic('C');
		cancelButton.setToolTipText("Cancel the importing of the file");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				// Cancel only asks the worker to stop after its current row; it does not close the
				// dialog.
				if (importSuppliersThread != null)
				{
					importSuppliersThread.cancel();
				}
			}
		});

		JPanel	progressPanel	= new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);
		progressPanel.add(cancelButton);

		JPanel	labelPanel	= new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);

		// Progress bar and Cancel on one row, a 10 pixel gap, then the status label; this stack
		// sits at NORTH above the log, which fills the rest of the dialog.
		Box	detailBox		= Box.createVerticalBox();
		Box	progressBox		= Box.createHorizontalBox();
		Box	labelBox		= Box.createHorizontalBox();

		progressBox.add(progressPanel);
		labelBox.add(labelPanel);

		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);

		JPanel		logPanel	= new JPanel();
		logPanel.setLayout(new BorderLayout(0, 0));
		logPanel.add(new JScrollPane(log), BorderLayout.CENTER);
		logPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().setLayout(new BorderLayout(0, 0));
		dialog.getContentPane().add(detailBox, BorderLayout.NORTH);
		dialog.getContentPane().add(logPanel, BorderLayout.CENTER);

		dialog.pack();
		final Dimension	screenSize	= Toolkit.getDefaultToolkit().getScreenSize();
		final Dimension	dialogSize	= dialog.getSize();
		if (dialogSize.height > screenSize.height)
			dialogSize.height	= screenSize.height / 2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width	= screenSize.width;
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		dialog.setVisible(true);
	}



	/**
	 * Called from the worker thread after each row. It computes the values there and posts the
	 * widget updates to the event thread through invokeLater, capturing them in final locals so
	 * later changes to the counters do not affect the posted update.
	 */
	private void setProgress()
	{
		// Example: lineCount 37 of numberOfLines 150 gives 0.2467 * 100 = 24.67, rounded to 25,
		// shown as "25%". It is called only inside the row loop, so numberOfLines is at least 1
		// here.
		Double		progressPct	= new Double(Math.round(((double)lineCount / numberOfLines) * 100));
		final int	progress	= progressPct.intValue();

		NumberFormat	numberFormat	= NumberFormat.getInstance();
		// NumberFormat.getInstance groups digits in the default locale, so 1234 prints as "1,234"
		// where the comma is the grouping mark.
		final String	labelText		= "    " + numberFormat.format(lineCount) + " lines processed [out of " + numberFormat.format(numberOfLines) + "]";
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				progressBar.setValue(progress);
				progressBar.setString(progress + "%");
				progressLabel.setText(labelText);
			}
		});
	}



	private void setProgressLabel(String label)
	{
		progressLabel.setText(label);
	}



	/**
	 * Posted to the event thread. Disposing the progress dialog fires its windowClosed handler,
	 * which sets the stop flag, and it also releases the blocked setVisible call before the error
	 * box appears.
	 */
	private void loadException(final String exceptionMessage, final String exceptionTitle)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				dialog.dispose();
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
			}
		});
	}


	/**
	 * Worker that loads the workbook, walks its rows, and writes suppliers, contacts and product
	 * links through DatabaseManager, reporting progress and errors back to the dialog.
	 */
	class ImportSuppliersThread extends Thread
	{
		/**
		 * Volatile so a cancel set on the event thread is seen by the loop running on this thread.
		 */
		private volatile boolean	keepRunning		= true;

		private Workbook		workBook		= null;
		private Sheet			workSheet		= null;
		private FormulaEvaluator evaluator		= null;

		/**
		 * Holds the ID of the supplier most recently created by createSupplier, and starts at 0.
		 * createContact and updateProduct link to it, so a row with a contact or product but no
		 * company name attaches to the previous row's supplier.
		 */
		private long			supplierID;


		/**
		 * init reports its own failures and leaves workSheet null, so the import runs only when a
		 * sheet was actually loaded.
		 */
		public void run()
		{
			try
			{
				// The worker's own init, not the empty outer one.
				init();

				if (workSheet != null)
					importSuppliers();
			}
			catch (Exception ex)
			{
				// Cancel is disabled because nothing remains to stop once the import has failed.
				cancelButton.setEnabled(false);
				loadException(ex.getMessage(), "Importing Suppliers");
			}

			if (keepRunning)
				loadCompleted();
		}



		public void cancel()
		{
			keepRunning	= false;
		}



		/**
		 * Reads the whole workbook into memory, closing the stream in finally even if parsing
		 * fails. It prepares a formula evaluator for getCellContents and takes only the first
		 * sheet. Every failure is shown through loadException and not rethrown.
		 */
		private void init() throws Exception
		{
			try
			{
				suppliersFile			= new File(suppliersFilename);

				FileInputStream			inputStream		= new FileInputStream(suppliersFile);
				try
				{
					workBook			= WorkbookFactory.create(inputStream);
				}
				finally
				{
					inputStream.close();
				}
				evaluator				= workBook.getCreationHelper().createFormulaEvaluator();
				workSheet				= workBook.getSheetAt(0);

				// Zero-based, so the first two spreadsheet rows are skipped. Example:
				// getLastRowNum 51 gives lastRowNumber 52 and numberOfLines 50, covering rows 2 to
				// 51.
				int						firstRowNumber	= 2;
				int						lastRowNumber	= workSheet.getLastRowNum() + 1;

				numberOfLines	= lastRowNumber - firstRowNumber;
			}
			catch (FileNotFoundException fe)
			{
				loadException(fe.getMessage(), Params.applicationTitle + " - Importing Suppliers");
			}
			catch (IOException ioe)
			{
				loadException(ioe.getMessage(), Params.applicationTitle + " - Importing Suppliers");
			}
			catch (InvalidFormatException ife)
			{
				loadException(ife.getMessage(), Params.applicationTitle + " - Importing Suppliers");
			}
			catch (Exception ex)
			{
				loadException(ex.getMessage(), Params.applicationTitle + " - Importing Suppliers");
			}
		}



		/**
		 * Rows are imported in order inside one open transaction that is committed in batches. The
		 * first row that throws rolls back the uncommitted batch and ends the import, while
		 * earlier batches stay committed.
		 */
		private void importSuppliers() throws Exception
		{
			int		firstRowNumber	= 2;
			int		lastRowNumber	= workSheet.getLastRowNum() + 1;
			Row		supplierDetails	= null;

			for (int row=firstRowNumber; row<lastRowNumber; row++)
			{
				// getRow returns null for a row with no cells; importSupplierData ignores it, but
				// it still counts as a processed line.
				supplierDetails	= workSheet.getRow(row);

				try
				{
					importSupplierData(supplierDetails);
				}
				catch (Exception e)
				{
					// Rollback failures are ignored so that the row's own error is the one
					// reported.
					try
					{
						DatabaseManager.rollback("db");
					}
					catch (Exception e1)
					{
					}

					// Converts the loop position to a one-based spreadsheet line. Example: failing
					// on the third data row (index 4) has lineCount 2, giving 2 + 2 + 1 = 5.
					loadException("Error on line " + (lineCount + firstRowNumber + 1) + " - " + e.getMessage(), Params.applicationTitle + " - Import Suppliers");

					return;
				}

				// Checked after the row has been written, so a cancel still keeps that row, and
				// the break falls through to the final commit below.
				if (!keepRunning)
				{
					break;
				}

				commitCount++;
				// Commits after the 100th, 200th and later rows; the remaining partial batch is
				// committed after the loop.
				if (commitCount == commitRate)
				{
					DatabaseManager.commit("db");
					commitCount	= 0;
				}

				lineCount++;

				setProgress();

				// A brief pause after each row between database writes.
				sleep(0, 1);
			}

			try
			{
				// Commits the rows written since the last batch commit, including those written
				// before a cancel.
				DatabaseManager.commit("db");
			}
			catch (SQLException ex)
			{
				try
				{
					DatabaseManager.rollback("db");
				}
				catch (Exception e1)
				{
				}

				loadException("Could not commit\n"+ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), Params.applicationTitle + " - Import Suppliers");

				return;
			}

			// The completion step runs only when the import was not cancelled.
			if (keepRunning)
			{
				loadCompleted();
			}
		}



		/**
		 * Reads the row's cells by column index (0 to 20) into named fields, skips rows where
		 * every field is blank, and hands the rest to loadSupplier. Exceptions from the database
		 * work propagate up to importSuppliers.
		 */
		private void importSupplierData(Row supplierDetails) throws Exception
		{
			if (supplierDetails == null)
			{
				return;
			}

			Cell	cell					= null;

			String	companyName				= null;
			String	addressLine1			= null;
			String	addressLine2			= null;
			String	addressLine3			= null;
			String	addressTown				= null;
			String	addressCounty			= null;
			String	addressPostcode			= null;
			String	addressCountry			= null;
			String	phoneNumber				= null;
			String	faxNumber				= null;
			String	emailAddress			= null;
			String	website					= null;
			String	contactForenames		= null;
			String	contactSurname			= null;
			String	contactTelephone		= null;
			String	contactMobile			= null;
			String	contactEmailAddress		= null;
			String	productCode				= null;
			String	currencyCode			= null;
			String	purchasePrice			= null;
			String	paymentTerms			= null;

			// getLastCellNum is one past the last cell index, so < covers every cell; cells beyond
			// column 20 are read but ignored.
			for (short column=supplierDetails.getFirstCellNum(); column<supplierDetails.getLastCellNum(); column++)
			{
				cell	= supplierDetails.getCell(column);

				if (cell != null)
				{
					if (column == 0)
					{
						// Trimming is used only to detect blank cells, which become null;
						// non-blank values keep their surrounding spaces.
						companyName	= getCellContents(cell, column + 1);	// always string value
						if (companyName.trim().equals(""))
						{
							companyName	= null;
						}
					}
					if (column == 1)
					{
						addressLine1	= getCellContents(cell, column + 1);	// always string value
						if (addressLine1.trim().equals(""))
						{
							addressLine1	= null;
						}
					}
					if (column == 2)
					{
						addressLine2	= getCellContents(cell, column + 1);	// always string value
						if (addressLine2.trim().equals(""))
						{
							addressLine2	= null;
						}
					}
					if (column == 3)
					{
						addressLine3	= getCellContents(cell, column + 1);	// always string value
						if (addressLine3.trim().equals(""))
						{
							addressLine3	= null;
						}
					}
					if (column == 4)
					{
						addressTown		= getCellContents(cell, column + 1);	// always string value
						if (addressTown.trim().equals(""))
						{
							addressTown	= null;
						}
					}
					if (column == 5)
					{
						addressCounty	= getCellContents(cell, column + 1);	// always string value
						if (addressCounty.trim().equals(""))
						{
							addressCounty	= null;
						}
					}
					if (column == 6)
					{
						addressPostcode	= getCellContents(cell, column + 1);	// always string value
						if (addressPostcode.trim().equals(""))
						{
							addressPostcode	= null;
						}
					}
					if (column == 7)
					{
						addressCountry	= getCellContents(cell, column + 1);	// always string value
						if (addressCountry.trim().equals(""))
						{
							addressCountry	= null;
						}
					}
					if (column == 8)
					{
						phoneNumber		= getCellContents(cell, column + 1);	// always string value
						if (phoneNumber.trim().equals(""))
						{
							phoneNumber	= null;
						}
					}
					if (column == 9)
					{
						faxNumber		= getCellContents(cell, column + 1);	// always string value
						if (faxNumber.trim().equals(""))
						{
							faxNumber	= null;
						}
					}
					if (column == 10)
					{
						emailAddress	= getCellContents(cell, column + 1);	// always string value
						if (emailAddress.trim().equals(""))
						{
							emailAddress	= null;
						}
					}
					if (column == 11)
					{
						website			= getCellContents(cell, column + 1);	// always string value
						if (website.trim().equals(""))
						{
							website	= null;
						}
					}
					if (column == 12)
					{
						contactForenames		= getCellContents(cell, column + 1);	// always string value
						if (contactForenames.trim().equals(""))
						{
							contactForenames	= null;
						}
					}
					if (column == 13)
					{
						contactSurname			= getCellContents(cell, column + 1);	// always string value
						if (contactSurname.trim().equals(""))
						{
							contactSurname	= null;
						}
					}
					if (column == 14)
					{
						contactTelephone		= getCellContents(cell, column + 1);	// always string value
						if (contactTelephone.trim().equals(""))
						{
							contactTelephone	= null;
						}
					}
					if (column == 15)
					{
						contactMobile			= getCellContents(cell, column + 1);	// always string value
						if (contactMobile.trim().equals(""))
						{
							contactMobile	= null;
						}
					}
					if (column == 16)
					{
						contactEmailAddress		= getCellContents(cell, column + 1);	// always string value
						if (contactEmailAddress.trim().equals(""))
						{
							contactEmailAddress	= null;
						}
					}
					if (column == 17)
					{
						productCode				= getCellContents(cell, column + 1);	// always string value
						if (productCode.trim().equals(""))
						{
							productCode	= null;
						}
					}
					if (column == 18)
					{
						currencyCode			= getCellContents(cell, column + 1);	// always string value
						if (currencyCode.trim().equals(""))
						{
							currencyCode	= null;
						}
					}
					if (column == 19)
					{
						purchasePrice			= getCellContents(cell, column + 1);	// always string value
						if (purchasePrice.trim().equals(""))
						{
							purchasePrice	= null;
						}
					}
					if (column == 20)
					{
						paymentTerms			= getCellContents(cell, column + 1);	// always string value
						if (paymentTerms.trim().equals(""))
						{
							paymentTerms	= null;
						}
					}
				}
			}

			// A row whose every recognised column is blank causes no database work but is still
			// counted in lineCount by the caller.
			if (companyName == null && addressLine1 == null && addressLine2 == null && addressLine3 == null && addressTown == null			&&
				addressCounty == null && addressPostcode == null && addressCountry == null && phoneNumber == null && faxNumber == null		&&
				emailAddress == null && website == null && contactForenames == null && contactSurname == null && contactTelephone == null	&&
				contactMobile == null && contactEmailAddress == null && productCode == null && currencyCode == null && purchasePrice == null	&&
				paymentTerms == null)
			{
				return;
			}

			try
			{
				// getRowNum is zero-based; adding 1 gives the spreadsheet line used in log
				// messages.
				loadSupplier(supplierDetails.getRowNum() + 1, companyName, addressLine1, addressLine2, addressLine3, addressTown, addressCounty, addressPostcode, addressCountry, phoneNumber, faxNumber, emailAddress, website, contactForenames, contactSurname, contactTelephone, contactMobile, contactEmailAddress, productCode, currencyCode, purchasePrice, paymentTerms);
			}
			catch (Exception ex)
			{
				throw(ex);
			}
		}



		/**
		 * Runs three independent steps, each keyed on its own field: a company name creates a
		 * supplier, either contact name creates a contact, and a product code updates a product.
		 * The supplier step runs first because it sets supplierID, which the other two steps use.
		 */
		private void loadSupplier(int rowNumber, String companyName, String addressLine1, String addressLine2, String addressLine3, String addressTown, String addressCounty, String addressPostcode, String addressCountry, String phoneNumber, String faxNumber, String emailAddress, String website, String contactForenames, String contactSurname, String contactTelephone, String contactMobile, String contactEmailAddress, String productCode, String currencyCode, String purchasePrice, String paymentTerms) throws Exception
		{
			if (companyName != null && !companyName.equals(""))
			{
				createSupplier(rowNumber, companyName, addressLine1, addressLine2, addressLine3, addressTown, addressCounty, addressPostcode, addressCountry, phoneNumber, faxNumber, emailAddress, website, paymentTerms);
			}

			if ((contactForenames != null && !contactForenames.equals("")) || (contactSurname != null && !contactSurname.equals("")))
			{
				createContact(rowNumber, contactForenames, contactSurname, contactTelephone, contactMobile, contactEmailAddress);
			}

			if (productCode != null && !productCode.equals(""))
			{
				updateProduct(rowNumber, productCode, purchasePrice, currencyCode);
			}
		}



		/**
		 * Each non-empty value is passed through SQLStringFormat and wrapped in single quotes. A
		 * null value is left as null, and string concatenation turns it into the text null, so the
		 * column receives SQL NULL.
		 */
		private void createSupplier(int rowNumber, String companyName, String addressLine1, String addressLine2, String addressLine3, String addressTown, String addressCounty, String addressPostcode, String addressCountry, String phoneNumber, String faxNumber, String emailAddress, String website, String paymentTerms) throws Exception
		{
			String		saveStatement				= "";

			if (companyName != null && !companyName.equals(""))
			{
				companyName	= "'" + StringManager.SQLStringFormat(companyName) + "'";
			}
			if (addressLine1 != null && !addressLine1.equals(""))
			{
				addressLine1	= "'" + StringManager.SQLStringFormat(addressLine1) + "'";
			}
			if (addressLine2 != null && !addressLine2.equals(""))
			{
				addressLine2	= "'" + StringManager.SQLStringFormat(addressLine2) + "'";
			}
			if (addressLine3 != null && !addressLine3.equals(""))
			{
				addressLine3	= "'" + StringManager.SQLStringFormat(addressLine3) + "'";
			}
			if (addressTown != null && !addressTown.equals(""))
			{
				addressTown		= "'" + StringManager.SQLStringFormat(addressTown) + "'";
			}
			if (addressCounty != null && !addressCounty.equals(""))
			{
				addressCounty	= "'" + StringManager.SQLStringFormat(addressCounty) + "'";
			}
			if (addressPostcode != null && !addressPostcode.equals(""))
			{
				addressPostcode	= "'" + StringManager.SQLStringFormat(addressPostcode) + "'";
			}
			if (addressCountry != null && !addressCountry.equals(""))
			{
				addressCountry	= "'" + StringManager.SQLStringFormat(addressCountry) + "'";
			}
			if (phoneNumber != null && !phoneNumber.equals(""))
			{
				phoneNumber	= "'" + StringManager.SQLStringFormat(phoneNumber) + "'";
			}
			if (faxNumber != null && !faxNumber.equals(""))
			{
				faxNumber	= "'" + StringManager.SQLStringFormat(faxNumber) + "'";
			}
			if (emailAddress != null && !emailAddress.equals(""))
			{
				emailAddress	= "'" + StringManager.SQLStringFormat(emailAddress) + "'";
			}
			if (website != null && !website.equals(""))
			{
				website	= "'" + StringManager.SQLStringFormat(website) + "'";
			}
			if (paymentTerms != null && !paymentTerms.equals(""))
			{
				paymentTerms	= "'" + StringManager.SQLStringFormat(paymentTerms) + "'";
			}

			// now create the supplier

			supplierID	= IDGenerator.getID("tblSupplier", "ID");

			// first create the address

			long	addressID	= IDGenerator.getID("tblAddress", "ID");

			// The address is inserted first so the supplier row can refer to it through addressID.
			saveStatement	= " insert into tblAddress  " +
							  " (ID,    Line1,    Line2,    Line3,    Town,    County,    Postcode,    Country) values (" +
							  addressID + "," + addressLine1 + "," + addressLine2 + "," + addressLine3 + "," + addressTown + "," + addressCounty + "," + addressPostcode + "," + addressCountry + ")";
			try
			{
				DatabaseManager.executeUpdate("db_statement", saveStatement);
			}
			catch (SQLException ex)
			{
				// SQLExceptions are rewrapped with their SQL state and error code so that
				// importSuppliers can show them, roll back and stop.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// The supplier is created with CurrencyID 0; updateProduct may set it later when the
			// same row carries a product and a matching currency code. The null locals below
			// become SQL NULLs.
			int			currencyID				= 0;
			String		emailPurchaseOrderTo	= null;
			String		emailPurchaseOrderCC	= null;
			String		emailPurchaseOrderBCC	= null;
			String		emailedPurchaseOrderDirectory	= null;
			String		notes					= null;

			// The tab characters in these literals act only as whitespace in the SQL text.
			saveStatement	= " insert into tblSupplier\t" +
							  "(ID,\t Name,\t SupplierType,\t AddressTypeID,\t AddressID,\t Telephone,\t Fax,\t EmailAddress,\t Website, " +
							  "   PaymentTerms,\t CurrencyID,\t DutyPaid,\t Inactive, " +
							  "   EmailPurchaseOrderTo, " +
							  "   EmailPurchaseOrderCC, " +
							  "   EmailPurchaseOrderBCC, " +
							  "   EmailedPurchaseOrderDirectory," +
							  "\t Notes" +
							  ") values (" + supplierID  + "," + companyName + "," + Supplier.supplierType_PRODUCTS + "," + 0 + "," + addressID  + "," + phoneNumber + "," + faxNumber + "," + emailAddress + "," + website +
							  "," + paymentTerms + "," + currencyID + ",'F','F'," + emailPurchaseOrderTo + "," + emailPurchaseOrderCC + "," + emailPurchaseOrderBCC + "," + emailedPurchaseOrderDirectory + "," + notes + ")";

			try
			{
				DatabaseManager.executeUpdate("db_statement", saveStatement);
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}



		/**
		 * Inserts the contact with ParentID set to the current supplierID and ParentType marking a
		 * supplier, then a tblSupplierContact row linking the two with position 0. Values are
		 * quoted in the same way as in createSupplier.
		 */
		private void createContact(int rowNumber, String contactForenames, String contactSurname, String contactTelephone, String contactMobile, String contactEmailAddress) throws Exception
		{
			String		saveStatement				= "";

			if (contactForenames != null && !contactForenames.equals(""))
			{
				contactForenames	= "'" + StringManager.SQLStringFormat(contactForenames) + "'";
			}
			if (contactSurname != null && !contactSurname.equals(""))
			{
				contactSurname		= "'" + StringManager.SQLStringFormat(contactSurname) + "'";
			}
			if (contactTelephone != null && !contactTelephone.equals(""))
			{
				contactTelephone	= "'" + StringManager.SQLStringFormat(contactTelephone) + "'";
			}
			if (contactMobile != null && !contactMobile.equals(""))
			{
				contactMobile	= "'" + StringManager.SQLStringFormat(contactMobile) + "'";
			}
			if (contactEmailAddress != null && !contactEmailAddress.equals(""))
			{
				contactEmailAddress	= "'" + StringManager.SQLStringFormat(contactEmailAddress) + "'";
			}

			long	contactID	= IDGenerator.getID("tblContact", "ID");

			saveStatement	= " insert into tblContact  " +
							  " (ID,    ParentID,    ParentType,    Forenames,    Surname,     Telephone,    Mobile,    EmailAddress) values (" +
							  contactID + "," + supplierID  + "," + Params.entity_SUPPLIER + "," + contactForenames + "," + contactSurname + "," + contactTelephone + "," + contactMobile +
							  "," + contactEmailAddress + ")";
			try
			{
				DatabaseManager.executeUpdate("db_statement", saveStatement);
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// This link uses the same supplierID as the contact's ParentID, so the two inserts
			// always point at the same supplier.
			saveStatement	= " insert into tblSupplierContact  " +
							  " (SupplierID,    ContactID,    ContactPositionID) values (" +
							  supplierID + "," + contactID + "," + 0 + ")";
			try
			{
				DatabaseManager.executeUpdate("db_statement", saveStatement);
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}



		/**
		 * Looks up the currency by code and, if found, sets it on the current supplier; then finds
		 * the product by code, sets its supplier and case price, and links the supplier to the
		 * product's brand. Lookup misses only add a line to the log; only SQLExceptions are
		 * thrown.
		 */
		private void updateProduct(int rowNumber, String productCode, String purchasePrice, String currencyCode) throws Exception
		{
			long					productID			= 0;
			long					brandID				= 0;
			float					casePurchasePrice	= 0;
			int						currencyID			= 0;
			String					query				= " select ID from " +
														  "  tblCurrency " +
														  "where " +
														  " Code = '" + StringManager.SQLStringFormat(currencyCode) + "'";

			try
			{
				ResultSet	resultSet	= DatabaseManager.executeQuery("db_statement", query);

				// Only the first matching currency is used; currencyID stays 0 when none matches,
				// and 0 is read as "not found".
				if (resultSet.next())
				{
					currencyID	= resultSet.getInt(1);
				}

				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			if (currencyID == 0)
			{
				// Uses the one-based spreadsheet row passed in from importSupplierData.
				log.setText(log.getText() + "Error on row:" + rowNumber + " - " + "No matching currency found for code:" + currencyCode + "\n");
			}
			else
			{
				String						saveStatement	 = " update tblSupplier set " +
															   "   CurrencyID = " + currencyID +
															   " where " +
															   " ID = " + supplierID;
				try
				{
					DatabaseManager.executeUpdate("db_statement", saveStatement);
				}
				catch (SQLException ex)
				{
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}

			query		= " select ID," +
						  "        BrandID " +
						  "from " +
						  "  tblProduct " +
						  "where " +
						  " ProductCode = '" + StringManager.SQLStringFormat(productCode) + "'";

			try
			{
				ResultSet	resultSet	= DatabaseManager.executeQuery("db_statement", query);

				if (resultSet.next())
				{
					productID	= resultSet.getLong(1);
					brandID		= resultSet.getLong(2);
				}

				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// A productID of 0 means no product has this code.
			if (productID == 0)
			{
				log.setText(log.getText() + "Error on row:" + rowNumber + " - " + "No matching product found for code:" + productCode + "\n");
			}
			else
			{
				if (purchasePrice != null && !purchasePrice.equals(""))
				{
					// Drops the currency marker and anything before it. Example: "AU$ 12.50"
					// becomes "12.50", and "Cost US$9" becomes "9".
					int		idx	= purchasePrice.indexOf("AU$");
					if (idx >= 0)
					{
						purchasePrice	= purchasePrice.substring(idx + 3).trim();
					}

					idx	= purchasePrice.indexOf("US$");
					if (idx >= 0)
					{
						purchasePrice	= purchasePrice.substring(idx + 3).trim();
					}

					try
					{
						// If parsing fails, the problem is logged and casePurchasePrice stays 0.
						// The update below still runs, so the product's price is set to 0, as it
						// also is when no price was given.
						casePurchasePrice	= Float.parseFloat(purchasePrice);
					}
					catch (Exception ex)
					{
						log.setText(log.getText() + "Error on row:" + rowNumber + " - " + "Invalid value for purchase price:" + purchasePrice + "\n");
					}
				}

				String		saveStatement	= " update tblProduct set " +
											  "   SupplierID = " + supplierID + "," +
											  "        CasePurchasePrice = " + casePurchasePrice +
											  " where " +
											  " ID = " + productID;
				try
				{
					DatabaseManager.executeUpdate("db_statement", saveStatement);
				}
				catch (SQLException ex)
				{
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}

				// A brandID of 0 means the product has no brand, so no supplier-brand link is
				// made.
				if (brandID != 0)
				{
					// Checks for an existing link first so that several products of the same brand
					// from one supplier add only one tblSupplierBrand row.
					boolean	exists		= false;
					query				= " select 0 from " +
										  "  tblSupplierBrand " +
										  "where " +
										  " SupplierID = " + supplierID + " and " +
										  "   BrandID = " + brandID;
					try
					{
						ResultSet	resultSet	= DatabaseManager.executeQuery("db_statement", query);
						if (resultSet.next())
						{
							exists	= true;
						}
						resultSet.close();
					}
					catch (SQLException ex)
					{
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}

					if (!exists)
					{
						saveStatement	= " insert into tblSupplierBrand  " +
										  " (SupplierID,    BrandID) values (" +
										  supplierID + "," + brandID + ")";
						try
						{
							DatabaseManager.executeUpdate("db_statement", saveStatement);
						}
						catch (SQLException ex)
						{
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
						}
					}
				}
			}
		}



		/**
		 * Turns a cell into text according to its type. Formula cells are evaluated first, string
		 * cells are returned as they are, and numeric cells become either a date in the
		 * application's display format or a formatted amount. Any other type, such as blank or
		 * boolean, gives "".
		 */
		private String getCellContents(Cell cell, int column)
		{
			String			cellContents	= "";
			LightDateField	date			= new LightDateField();

			date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

			LightAmountField	amount	= new LightAmountField();
			AmountFieldFormat	format	= new AmountFieldFormat();

			// These are separate ifs rather than else branches, but a cell has only one type, so
			// at most one of the three blocks sets cellContents.
			if (cell.getCellType() == Cell.CELL_TYPE_FORMULA)
			{
				CellValue	cellValue	= evaluator.evaluate(cell);

				if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC)
				{
					amount.setAmount(cellValue.getNumberValue());
					// Formula results that are numbers use the pattern "#", whereas plain numeric
					// cells below use "#.##".
					format.setFormatPattern("#");
					amount.setAmountFormat(format);
					cellContents	= amount.getText();
				}
			   if (cellValue.getCellType() == Cell.CELL_TYPE_STRING)
			   {
					cellContents	= cellValue.getStringValue();
			   }
			}

			if (cell.getCellType() == Cell.CELL_TYPE_STRING)
			{
				cellContents	= cell.getRichStringCellValue().getString();
			}

			if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
			{
				// A number is treated as a date only if the cell has a date format and the value
				// is a valid Excel date; otherwise it is formatted as an amount.
				if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue()))
				{
					date.setDate(DateUtil.getJavaDate(cell.getNumericCellValue()));
					cellContents	= date.getText();
				}
				else
				{
					amount.setAmount(cell.getNumericCellValue());
					format.setFormatPattern("#.##");
					amount.setAmountFormat(format);
					cellContents	= amount.getText();
				}
			}

			return(cellContents);
		}
	}
}
