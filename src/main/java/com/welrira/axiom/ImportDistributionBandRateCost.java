/*
 * Lets the user pick a workbook in a modal chooser, then opens a modal progress dialog whose
 * opening starts a worker thread that loads cost bands through the "db" connection. The worker
 * reads each data row of the first sheet and validates it. The first time it meets a band rate it
 * replaces that band rate's existing cost rows, then it inserts the new row and posts progress
 * back to the event dispatch thread. The worker writes numberOfLines and lineCount, and
 * setProgress takes a snapshot of them. Any row error or a cancel rolls back everything; only a
 * full pass commits, after which finish closes the dialog and reports the count.
 */
package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Title:		ImportDistributionBandRateCost
 * Description:	File > Database > Import data > Distribution band rate cost: reads the first sheet of
 *				an Excel workbook into tblDistributionBandRateCost. Row 1 holds headings; each later row
 *				holds the band rate (its number), Litres or Cases (the word or 1 / 2), value from, value
 *				to and distribution cost. The cost bands of each band rate in the sheet replace the ones
 *				it had. The band rates must exist. Nothing is kept unless the whole sheet is read.
 */
public class ImportDistributionBandRateCost {
	private static final String title = "Importing Distribution Band Rate Cost";

	/**
	 * Set only by the chooser's Okay button; it stays null when the chooser is cancelled or
	 * closed, and then the progress dialog and import never start.
	 */
	private String dataFilename = null;

	/**
	 * Created when the progress dialog opens; the listeners test for null because a cancel or
	 * close can come before that.
	 */
	private ImportThread importThread = null;

	private EscapeDialog dialog;
	private JProgressBar progressBar;
	private JLabel progressLabel;
	private JButton cancelButton;
	/**
	 * Number of data rows (sheet rows after the heading row), set by the worker before its loop;
	 * with lineCount it drives the progress bar and label.
	 */
	private int numberOfLines = 0;
	private int lineCount = 0;

	/**
	 * The chooser dialog is modal, so chooseFilename returns only after it closes, and by then
	 * dataFilename shows whether a file was picked.
	 */
	public ImportDistributionBandRateCost() {
		chooseFilename();

		if (dataFilename != null)
			progressDialog();
	}

	private void chooseFilename() {
		final EscapeDialog dialog = new EscapeDialog(Params.frame, "Import Distribution Band Rate Cost", true);
		File directory = new File(System.getProperty("user.dir"), "Docs");

		final JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		// With the chooser's own buttons hidden, the Okay and Cancel buttons built below are the
		// only way to accept a file or leave.
		fc.setControlButtonsAreShown(false);
		fc.setCurrentDirectory(directory);

		JButton okay = new JButton("Okay");
		okay.setMnemonic('O');
		okay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Pressing Okay with nothing selected keeps the chooser open after the message.
				if (fc.getSelectedFile() == null) {
					JOptionPane.showMessageDialog(Params.frame, "Please select a data file", "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				dataFilename = fc.getSelectedFile().getPath();
				dialog.dispose();
			}
		});

		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic('C');
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(2, 0, 10, 10));
		buttonPanel.add(okay);
		buttonPanel.add(cancel);

		JPanel buttonDetailPanel = new JPanel();
		buttonDetailPanel.setLayout(new BorderLayout());
		buttonDetailPanel.add(buttonPanel, BorderLayout.NORTH);
		buttonDetailPanel.setBorder(new EmptyBorder(12, 0, 0, 0));

		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout());
		dialogPanel.add(fc, BorderLayout.CENTER);
		dialogPanel.add(buttonDetailPanel, BorderLayout.EAST);
		dialogPanel.setBorder(new EmptyBorder(0, 0, 0, 10));

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
		showCentred(dialog);
	}

	/**
	 * Packs first so the size is known, then centres on the screen; Math.max keeps the top-left
	 * corner on screen when the dialog is larger than the screen. For the modal dialogs this class
	 * builds, setVisible blocks until they close.
	 */
	private void showCentred(EscapeDialog dialog) {
		dialog.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		dialog.setLocation(Math.max(0, (screenSize.width - dialogSize.width) / 2),
				Math.max(0, (screenSize.height - dialogSize.height) / 2));
		dialog.setVisible(true);
	}

	private void progressDialog() {
		dialog = new EscapeDialog(Params.frame, title, true);

		dialog.addWindowListener(new WindowAdapter() {
			// Starting the worker only once the window is open means its progress updates and its
			// final dispose act on a dialog that is already showing.
			public void windowOpened(WindowEvent e) {
				importThread = new ImportThread();
				importThread.start();
			}

			public void windowClosing(WindowEvent e) {
				if (importThread != null)
					importThread.cancel();
			}

			// finish disposes this dialog, so this also fires after a normal end; by then the
			// worker has already chosen its message, and cancel only sets its flag.
			public void windowClosed(WindowEvent e) {
				if (importThread != null)
					importThread.cancel();
			}
		});

		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(600, 25));
		progressBar.setStringPainted(true);

		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

		cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('C');
		cancelButton.setToolTipText("Cancel the importing of the file");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (importThread != null)
					importThread.cancel();
			}
		});

		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);
		progressPanel.add(cancelButton);

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);

		Box detailBox = Box.createVerticalBox();
		detailBox.add(progressPanel);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelPanel);
		detailBox.setBorder(new EmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().setLayout(new BorderLayout(0, 0));
		dialog.getContentPane().add(detailBox, BorderLayout.NORTH);
		showCentred(dialog);
	}

	private void setProgress() {
		// The counts are copied into finals before queuing, so the event thread shows the values
		// at this moment rather than whatever the worker has reached when the runnable runs.
		final int lines = lineCount;
		final int total = numberOfLines;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// For example 3 of 8 lines gives 37.5, which rounds to 38%; total is at least 1
				// here because this is only called from inside the row loop.
				int progress = (int) Math.round((double) lines / (double) total * 100);
				progressBar.setValue(progress);
				progressBar.setString(progress + "%");

				NumberFormat numberFormat = NumberFormat.getInstance();
				progressLabel.setText("    " + numberFormat.format(lines) + " lines processed [out of "
						+ numberFormat.format(total) + "]");
			}
		});
	}

	/**
	 * Closes the progress dialog, then shows the message.
	 */
	private void finish(final String message, final String messageTitle, final int messageType) {
		// Queued on the event dispatch thread because the worker calls it; disposing first means
		// the message appears after the progress window is gone.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dialog.dispose();
				JOptionPane.showMessageDialog(Params.frame, message, messageTitle, messageType);
			}
		});
	}

	class ImportThread extends Thread {
		/**
		 * Volatile so a cancel set on the event thread is seen by the worker at its next check,
		 * which comes after each row.
		 */
		private volatile boolean keepRunning = true;
		/**
		 * Created in importCosts before any row is read; getNumber needs it to evaluate formula
		 * cells.
		 */
		private FormulaEvaluator evaluator = null;
		/**
		 * The band rates whose old cost bands have been deleted.
		 */
		private Vector<Long> bandRates = new Vector<Long>();
		/**
		 * Counts rows inserted in this run, for the closing message.
		 */
		private int costsCreated = 0;

		public void run() {
			try {
				importCosts();
			} catch (Exception ex) {
				// Any exception from importCosts undoes all uncommitted work, and nothing is
				// committed until every row is read; a failing rollback is ignored so the original
				// message still reaches the user.
				try {
					DatabaseManager.rollback("db");
				} catch (Exception e) {
				}
				finish(ex.getMessage(), Params.applicationTitle + " - " + title, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A cancel makes importCosts return normally after its own rollback, so the flag, not
			// an exception, tells the two endings apart.
			if (keepRunning) {
				finish(costsCreated + " distribution band rate cost(s) imported", title,
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				finish("Import cancelled", title, JOptionPane.INFORMATION_MESSAGE);
			}
		}

		public void cancel() {
			keepRunning = false;
		}

		private void importCosts() throws Exception {
			Workbook workBook;
			// The stream is closed once the workbook is built; WorkbookFactory.create accepts both
			// .xls and .xlsx workbooks.
			InputStream in = new FileInputStream(new File(dataFilename));
			try {
				workBook = WorkbookFactory.create(in);
			} finally {
				in.close();
			}
			evaluator = workBook.getCreationHelper().createFormulaEvaluator();
			Sheet workSheet = workBook.getSheetAt(0);
			final int firstRowNumber = 1;
			final int lastRowNumber = workSheet.getLastRowNum() + 1;
			numberOfLines = lastRowNumber - firstRowNumber;

			for (int row = firstRowNumber; row < lastRowNumber; row++) {
				try {
					importCost(workSheet.getRow(row));
				} catch (Exception e) {
					// row + 1 turns the zero-based index into the line number Excel shows;
					// rethrowing stops the whole import at the first bad row.
					throw new Exception("Error on line " + (row + 1) + " - " + e.getMessage());
				}

				// Cancel is checked only between rows, so the row in hand is finished first; its
				// insert is undone here along with the rest.
				if (!keepRunning) {
					DatabaseManager.rollback("db");
					return;
				}
				lineCount++;
				setProgress();
				// A near-zero pause after each row gives other threads, including the event
				// thread, a chance to run.
				sleep(0, 1);
			}

			try {
				// The single commit makes the sheet all-or-nothing; a commit failure is reported
				// with its SQL state and vendor error code.
				DatabaseManager.commit("db");
			} catch (SQLException ex) {
				throw new Exception("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState()
						+ "] Database error code:" + ex.getErrorCode());
			}
		}

		private void importCost(Row costDetails) throws Exception {
			// A row never created in the sheet comes back null and is passed over.
			if (costDetails == null)
				return;

			Double bandRate = getNumber(costDetails.getCell(0));
			Double litresOrCases = null;
			Cell cell = costDetails.getCell(1);
			// Text in column B is first matched, ignoring case, against
			// DistributionBandRate.litresOrCases from index 1 on, and the matching index becomes
			// the code; non-empty text that matches no entry is parsed as a number, so "2" gives 2
			// and any other word fails in getNumber.
			if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {
				String text = cell.getRichStringCellValue().getString().trim();
				for (int i = 1; i < DistributionBandRate.litresOrCases.length; i++) {
					if (DistributionBandRate.litresOrCases[i].equalsIgnoreCase(text))
						litresOrCases = new Double(i);
				}
				if (litresOrCases == null && !text.equals(""))
					litresOrCases = getNumber(cell);
			} else {
				litresOrCases = getNumber(cell);
			}
			Double valueFrom = getNumber(costDetails.getCell(2));
			Double valueTo = getNumber(costDetails.getCell(3));
			Double distributionCost = getNumber(costDetails.getCell(4));

			// A blank line is passed over.
			if (bandRate == null && litresOrCases == null && valueFrom == null && valueTo == null
					&& distributionCost == null)
				return;
			// Litres or cases is left out of this test so that the next test can give its own
			// message.
			if (bandRate == null || valueFrom == null || valueTo == null || distributionCost == null)
				throw new Exception("Band rate, value from, value to and distribution cost are needed");
			// intValue truncates, so 1.7 passes as 1; a value that truncates to neither 1 nor 2 is
			// refused.
			if (litresOrCases == null || (litresOrCases.intValue() != 1 && litresOrCases.intValue() != 2))
				throw new Exception("Litres or cases must be Litres (1) or Cases (2)");

			// The band rate number is truncated the same way, so 12.9 names band rate 12.
			Long bandRateID = new Long(bandRate.longValue());
			PreparedStatement statement = null;
			ResultSet resultSet = null;
			try {
				// Only the first row for a band rate checks that it exists and deletes its old
				// cost bands. Recording it afterwards stops later rows for the same band rate from
				// deleting the rows just inserted.
				if (!bandRates.contains(bandRateID)) {
					statement = DatabaseManager.prepareStatement("db",
							" select 0 from tblDistributionBandRate where ID = ?");
					statement.setLong(1, bandRateID.longValue());
					resultSet = statement.executeQuery();
					boolean found = resultSet.next();
					resultSet.close();
					statement.close();
					if (!found)
						throw new Exception("No distribution band rate " + bandRateID);

					statement = DatabaseManager.prepareStatement("db",
							" delete from tblDistributionBandRateCost where BandRateID = ?");
					statement.setLong(1, bandRateID.longValue());
					statement.executeUpdate();
					statement.close();
					bandRates.addElement(bandRateID);
				}

				statement = DatabaseManager.prepareStatement("db",
						" insert into tblDistributionBandRateCost"
						+ "  (BandRateID, ID, LitresOrCases, ValueFrom, ValueTo, DistributionCost)"
						+ " values (?, ?, ?, ?, ?, ?)");
				statement.setLong(1, bandRateID.longValue());
				// Each cost row gets a fresh ID from IDGenerator for this table and column.
				statement.setLong(2, IDGenerator.getID("tblDistributionBandRateCost", "ID"));
				statement.setInt(3, litresOrCases.intValue());
				statement.setDouble(4, valueFrom.doubleValue());
				statement.setDouble(5, valueTo.doubleValue());
				statement.setDouble(6, distributionCost.doubleValue());
				statement.executeUpdate();
				statement.close();
				costsCreated++;
			} catch (SQLException ex) {
				// SQL errors are rethrown with their state and vendor code; importCosts then adds
				// the line number in front.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
						+ ex.getErrorCode());
			} finally {
				// These closes handle whatever the try left open when it failed part-way; closing
				// a JDBC object that is already closed has no effect.
				try {
					if (resultSet != null)
						resultSet.close();
				} catch (SQLException e) {
				}
				try {
					if (statement != null)
						statement.close();
				} catch (SQLException e) {
				}
			}
		}

		/**
		 * The number in a cell, or null for an empty one.
		 */
		private Double getNumber(Cell cell) throws Exception {
			if (cell == null)
				return null;
			if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
				return new Double(cell.getNumericCellValue());
			// A formula is evaluated and a numeric result returned; any other result falls to the
			// checks below, which see the cell's own type, formula, and so reach the error at the
			// end.
			if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
				CellValue cellValue = evaluator.evaluate(cell);
				if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC)
					return new Double(cellValue.getNumberValue());
			}
			if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
				String text = cell.getRichStringCellValue().getString().trim();
				if (text.equals(""))
					return null;
				try {
					// Thousands separators are stripped first, so " 1,250.5 " gives 1250.5.
					return new Double(Double.parseDouble(text.replace(",", "")));
				} catch (NumberFormatException e) {
					throw new Exception("'" + text + "' in column " + (cell.getColumnIndex() + 1) + " is not a number");
				}
			}
			if (cell.getCellType() == Cell.CELL_TYPE_BLANK)
				return null;
			// Boolean, error and non-numeric formula cells all end here.
			throw new Exception("Column " + (cell.getColumnIndex() + 1) + " does not hold a number");
		}
	}
}
