/*
 * Imports suppliers and their contacts from the first sheet of a spreadsheet into the database,
 * and shows progress in a modal dialog. The constructor first shows a modal file chooser. If a
 * file was picked, it opens the progress dialog, whose windowOpened handler starts an
 * ImportSuppliersThread. That thread loads the workbook and walks the rows after the header,
 * turning each row's cells into text. For each row it inserts an address and supplier record, a
 * contact with its supplier link, or both, and commits every commitRate rows and once more at the
 * end. Progress and errors reach the Swing event thread through EventQueue.invokeLater, and
 * closing the dialog or pressing Cancel clears the thread's keepRunning flag.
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

public class ImportPOSSuppliers {

   /**
    * Path picked in the chooser; it stays null when the chooser is cancelled, and the worker's
    * init reopens the file from this path.
    */
   private String suppliersFilename = null;
   private File suppliersFile = null;
   /**
    * The running worker; it is null until the progress dialog opens, so every cancel handler
    * checks it first.
    */
   private ImportSuppliersThread importSuppliersThread = null;
   private EscapeDialog dialog;
   private JProgressBar progressBar;
   private JLabel progressLabel;
   private TextArea log = new TextArea(10,5);
   private JButton cancelButton;

   /**
    * Number of data rows below the header, set by the worker's init and used as the divisor for
    * the progress percentage.
    */
   private int numberOfLines = 0;
   /**
    * Rows the loop has finished, blank ones included; it is written by the worker thread and read
    * by setProgress on the event thread.
    */
   private int lineCount = 0;

   /**
    * Rows between intermediate commits; rows after the last full batch are committed by the final
    * commit in importSuppliers.
    */
   private int commitRate = 100;
   /**
    * Rows counted since the last intermediate commit, reset to zero each time a batch is
    * committed.
    */
   private int commitCount = 0;

   /**
    * When non-null, loadCompleted opens this file with the desktop's default application.
    */
   private File exceptionFile = null;

  /**
   * Both dialogs are modal, so each setVisible(true) call blocks. The constructor therefore
   * returns only after the chooser and then the progress dialog have been closed. A cancelled
   * chooser leaves the filename null and nothing is imported.
   */
  public ImportPOSSuppliers() throws Exception {

     chooseFilename();
     if (suppliersFilename != null) {
        suppliersFile = new File(suppliersFilename);
        try {
           init();
           importSupplierData();
        }
        catch(Exception ex) {
           throw ex;
        }
     }
  }

  private void chooseFilename() {

     suppliersFilename = null;
     // A local modal dialog, separate from the progress dialog field, that holds the file chooser.
     final EscapeDialog dialog = new EscapeDialog(Params.frame, "Import POS Suppliers", true);

     // The chooser starts in a Docs folder under the working directory.
     File directory = new File(System.getProperty("user.dir"), "Docs");

     final JFileChooser fc = new JFileChooser();
     fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
     fc.setMultiSelectionEnabled(false);
     // The chooser's own approve and cancel buttons are hidden; the Okay and Cancel buttons below
     // take their place.
     fc.setControlButtonsAreShown(false);
     fc.setCurrentDirectory(directory);

     JButton okay = new JButton("Okay");
     okay.setMnemonic('O');
     okay.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent ae) {

           File selectedFile = fc.getSelectedFile();
           // Pressing Okay with nothing selected shows an error and leaves the chooser open, so
           // the filename is only ever set to a real selection.
           if(selectedFile == null) {
              JOptionPane.showMessageDialog(Params.frame, "Please select a data file", "Error", JOptionPane.ERROR_MESSAGE);
              return;
           }
           suppliersFilename = fc.getSelectedFile().getPath();
           dialog.dispose();

        }
     });

     JButton cancel = new JButton("Cancel");
     cancel.setMnemonic('C');
     cancel.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent ae) {

           // Closes the chooser without setting a path, so the constructor skips the import.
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

     dialog.addWindowListener(new WindowAdapter() {
        public void windowOpened(WindowEvent e) {
        }
        public void windowClosing(WindowEvent e) {
        }
    });

     dialog.getContentPane().setLayout(new BorderLayout());
     dialog.getContentPane().add(dialogPanel, BorderLayout.CENTER);
     dialog.pack();
     Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
     Dimension dialogSize = dialog.getSize();
     // The size is clamped only to work out the centred position: a dialog taller than the screen
     // is placed as if it were half the screen's height.
     if(dialogSize.height > screenSize.height)
        dialogSize.height = screenSize.height / 2;
     if(dialogSize.width > screenSize.width)
        dialogSize.width = screenSize.width;
     dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
     dialog.setVisible(true);
  }

  private void init() throws Exception {

  }

  private void importSupplierData() {

     progressDialog();
  }

  private void loadCompleted() {

     if (exceptionFile != null) {
        try {
           Desktop.getDesktop().open(exceptionFile);
        }
        catch(Exception ex) {
           JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
     }
  }

  private void progressDialog() {

     // Assigned to the field so that loadException can dispose this dialog from the worker.
     dialog = new EscapeDialog(Params.frame, "Importing POS Suppliers", true);
     dialog.addWindowListener(new WindowAdapter() {

        // The worker starts only once the modal dialog is on screen, because setVisible(true)
        // below blocks the calling thread until the dialog closes.
        public void windowOpened(WindowEvent e) {

           importSuppliersThread = new ImportSuppliersThread();
           importSuppliersThread.start();
        }

        // Closing the window by either route only asks the worker to stop; a row already being
        // imported still finishes first.
        public void windowClosing(WindowEvent e) {

           if (importSuppliersThread != null) {
              importSuppliersThread.cancel();
           }
        }

        public void windowClosed(WindowEvent e) {

           if (importSuppliersThread != null) {
              importSuppliersThread.cancel();
           }
        }

     });

     // Horizontal bar running from 0 to 100, so setProgress can pass the percentage straight in.
     progressBar = new JProgressBar ( 0 , 0 , 100 );
     progressBar.setPreferredSize(new Dimension(600,25));
     progressBar.setStringPainted(true);

	 progressLabel = new JLabel(" ");
	 progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
     progressLabel.setForeground(Color.black);

     cancelButton = new JButton("Cancel");
     cancelButton.setMnemonic('C');
     cancelButton.setToolTipText("Cancel the importing of the file");
     cancelButton.addActionListener(new ActionListener() {

       // Cancel only clears the worker's flag. The loop stops after its current row, and the rows
       // already processed are still committed by the final commit.
       public void actionPerformed(ActionEvent ae) {

          if (importSuppliersThread != null) {
             importSuppliersThread.cancel();
          }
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
	 Box progressBox = Box.createHorizontalBox();
	 Box labelBox = Box.createHorizontalBox();

	 progressBox.add(progressPanel);
     labelBox.add(labelPanel);

	 detailBox.add(progressBox);
     detailBox.add(Box.createVerticalStrut(10));
     detailBox.add(labelBox);

     JPanel logPanel = new JPanel();
     logPanel.setLayout(new BorderLayout(0, 0));
     logPanel.add(new JScrollPane(log), BorderLayout.CENTER);
     logPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

     dialog.getContentPane().setLayout(new BorderLayout(0, 0));
     dialog.getContentPane().add(detailBox, BorderLayout.NORTH);
     dialog.getContentPane().add(logPanel, BorderLayout.CENTER);

     dialog.pack();
     Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
     Dimension dialogSize = dialog.getSize();
     if(dialogSize.height > screenSize.height)
        dialogSize.height = screenSize.height / 2;
     if(dialogSize.width > screenSize.width)
        dialogSize.width = screenSize.width;
     dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
     dialog.setVisible(true);
  }


  /**
   * Runs on the event thread through invokeLater. It divides rows done by total rows and rounds to
   * a whole percent. For example, 250 of 1000 rows gives 0.25 × 100 = 25, so the bar shows 25% and
   * the label reads 250 lines processed out of 1,000. With an empty sheet the loop never runs, so
   * this is never called.
   */
  private void setProgress() {

     Double progressPct = new Double(java.lang.Math.round((double)lineCount / numberOfLines * 100));
     int progress = progressPct.intValue();
     progressBar.setValue(progress);
     progressBar.setString(progress + "%");
     NumberFormat numberFormat = NumberFormat.getInstance();
     progressLabel.setText("    " + numberFormat.format(lineCount) + " lines processed [out of " + numberFormat.format(numberOfLines) + "]");

  }

  private void setProgressLabel(String label) {

     progressLabel.setText(label);
  }

  /**
   * Both arguments are captured by the Runnable, which runs later on the event thread. Disposing
   * the dialog ends the modal wait in progressDialog and fires windowClosed, which calls cancel on
   * the worker. The error message is then shown on the main frame.
   */
  private void loadException(String exceptionMessage, String exceptionTitle) {

     EventQueue.invokeLater(new Runnable() {

         public void run() {

           dialog.dispose();
           JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
         }
     });
  }

  class ImportSuppliersThread extends Thread {

     /**
      * Volatile because the flag is cleared on the event thread and read by the worker thread
      * between rows.
      */
     private volatile boolean keepRunning = true;
     private Workbook workBook = null;
     private Sheet workSheet = null;
     private FormulaEvaluator evaluator = null;
     /**
      * Key of the supplier most recently inserted by createSupplier. createContact links each
      * contact to it, so the value carries over from one row to the next.
      */
     private long supplierID;

     public void run() {

   	    // init reports its own failures through loadException and returns with workSheet still
   	    // null, so the null check skips the row loop after a failed load.
   	    try {
           init();
		   if (workSheet != null) {
		      importSuppliers();
		   }
	    }
        catch(Exception ex) {
           // For errors escaping the row loop, such as an interrupted sleep, the Cancel button is
           // disabled before the error dialog is queued.
           cancelButton.setEnabled(false);
           loadException(ex.getMessage(), "Importing POS Suppliers");

        }
        // A run that has not been cancelled finishes with loadCompleted.
        if (keepRunning) {
           loadCompleted();
        }
     }

     public void cancel() {

        keepRunning = false;
     }

     private void init() throws Exception {

        FileInputStream inputStream = null;
        try {
           // The file is rebuilt from the chosen path because the worker thread loads the workbook
           // itself.
           suppliersFile = new File(suppliersFilename);
           inputStream = new FileInputStream(suppliersFile);
           workBook = WorkbookFactory.create(inputStream);
           evaluator = workBook.getCreationHelper().createFormulaEvaluator();
           workSheet = workBook.getSheetAt(0);
           // Row 0 is treated as a header. getLastRowNum is the zero-based index of the last row,
           // so for rows 0 to 250 the count is 251 - 1 = 250 data rows.
           int firstRowNumber = 1;
           int lastRowNumber = workSheet.getLastRowNum()+1;
           numberOfLines = lastRowNumber - firstRowNumber;
        }
        catch(FileNotFoundException fe) {
           // Each failure is shown to the user and the method returns normally, leaving workSheet
           // null.
           loadException(fe.getMessage(), Params.applicationTitle + " - Importing POS Suppliers");
           return;
        }
        catch(IOException ioe) {
           loadException(ioe.getMessage(), Params.applicationTitle + " - Importing POS Suppliers");
           return;
	    }
        catch(InvalidFormatException ife) {
           loadException(ife.getMessage(), Params.applicationTitle + " - Importing POS Suppliers");
           return;
        }
        catch(Exception ex) {
           loadException(ex.getMessage(), Params.applicationTitle + " - Importing POS Suppliers");
           return;
        }
        finally {
           // The stream is closed on every path, and any failure while closing is ignored.
           if (inputStream != null) {
              try {
                 inputStream.close();
              }
              catch(IOException e) {
              }
           }
        }
     }

      private void importSuppliers() throws Exception {

         int firstRowNumber = 1;
         int lastRowNumber = workSheet.getLastRowNum()+1;

 	     // Rows 1 to getLastRowNum inclusive are visited. Missing rows come back as null and are
 	     // skipped inside importSupplierData, but they still count toward lineCount and the commit
 	     // batch.
 	     for (int row = firstRowNumber; row < lastRowNumber; row++) {
			 Row supplierDetails = workSheet.getRow(row);
		     try {

			    importSupplierData(supplierDetails);

		     }
			 catch(Exception e) {
				try {
				   // Any failure on a row rolls back the uncommitted batch, so only rows from
				   // earlier committed batches stay in the database.
				   DatabaseManager.rollback("db");
				}
				catch(Exception e1) {
				}
				loadException("Error on line " + (lineCount + firstRowNumber + 1) + " - " + e.getMessage(), Params.applicationTitle + " - Import POS Suppliers");
				return;
		     }

		     // The flag is checked after the row has been imported, so a cancelled run still
		     // includes that row in the final commit.
		     if (!keepRunning) {
		        break;
		     }
		     // Commit every commitRate rows
		     commitCount++;
		     // With commitRate 100, commits happen after rows 100, 200 and so on. For 250 rows,
		     // the last 50 are left for the commit after the loop.
		     if (commitCount == commitRate) {
		        DatabaseManager.commit("db");
		        commitCount = 0;
		     }

			 lineCount++;
			 EventQueue.invokeLater(new Runnable() {
			    public void run() {
			       setProgress();
			    }
			 });
			 // Thread.sleep with zero milliseconds and one nanosecond; an InterruptedException
			 // propagates out to run's catch.
			 sleep(0,1);
		  }
          try {
             // Commits the rows since the last batch, or everything processed before a cancel. A
             // failed commit is rolled back and reported with its SQL state and error code.
             DatabaseManager.commit("db");
		  }
          catch(SQLException ex) {
             try {
                DatabaseManager.rollback("db");
          	}
          	catch(Exception e) {
         	}
             loadException("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState()+ "] Database error code:" + ex.getErrorCode(), Params.applicationTitle + " - Import POS Suppliers");
             return;
          }

          if (keepRunning) {
             loadCompleted();
          }

      }

      private void importSupplierData(Row supplierDetails) throws Exception {

         // A row that does not exist in the sheet is a no-op.
         if (supplierDetails == null) {
            return;
         }

         Cell cell = null;
         String companyName = null;
         String addressLine1 = null;
         String addressLine2 = null;
         String addressLine3 = null;
         String addressTown = null;
         String addressCounty = null;
         String addressPostcode = null;
         String addressCountry = null;
         String phoneNumber = null;
         String faxNumber = null;
         String emailAddress = null;
         String website = null;
         String contactForenames = null;
         String contactSurname = null;
         String contactTelephone = null;
         String contactMobile = null;
         String contactEmailAddress = null;
         String paymentTerms = null;

         // getLastCellNum is one past the last cell, so the loop covers every cell index the row
         // has. Only columns 0 to 16 and 20 are read; columns 17 to 19 and any beyond 20 are
         // ignored. An empty row gives -1 for both bounds and reads nothing.
         for (short column = supplierDetails.getFirstCellNum(); column < supplierDetails.getLastCellNum();column++) {
            cell = supplierDetails.getCell(column);
            if (cell != null) {
         	   if (column == 0) {
         	      companyName = getCellContents(cell, column+1);
         	      // A value that is empty or only whitespace becomes null. Non-blank values keep
         	      // their surrounding spaces, because the trimmed text is only used for the test.
         	      // The same rule applies to each column below.
         	      if (companyName.trim().equals("")) {
         			 companyName = null;
         		  }
            	}
         	   if (column == 1) {
         	      addressLine1 = getCellContents(cell, column+1);
         	      if (addressLine1.trim().equals("")) {
         			 addressLine1 = null;
         		  }
            	}
         	   if (column == 2) {
         	      addressLine2 = getCellContents(cell, column+1);
         	      if (addressLine2.trim().equals("")) {
         			 addressLine2 = null;
         		  }
            	}
         	   if (column == 3) {
         	      addressLine3 = getCellContents(cell, column+1);
         	      if (addressLine3.trim().equals("")) {
         			 addressLine3 = null;
         		  }
            	}
         	   if (column == 4) {
         	      addressTown = getCellContents(cell, column+1);
         	      if (addressTown.trim().equals("")) {
         			 addressTown = null;
         		  }

            	}
         	   if (column == 5) {
         	      addressCounty = getCellContents(cell, column+1);
         	      if (addressCounty.trim().equals("")) {
         			 addressCounty = null;
         		  }
            	}
         	   if (column == 6) {
         	   	  addressPostcode = getCellContents(cell, column+1);
         	      if (addressPostcode.trim().equals("")) {
         			 addressPostcode = null;
         		  }
            	}
         	   if (column == 7) {
         	      addressCountry = getCellContents(cell, column+1);
         	      if (addressCountry.trim().equals("")) {
         			 addressCountry = null;
         		  }
            	}
         	   if (column == 8) {
         	   	  phoneNumber = getCellContents(cell, column+1);
         	      if (phoneNumber.trim().equals("")) {
         			 phoneNumber = null;
         		  }
            	}
         	   if (column == 9) {
         	   	  faxNumber = getCellContents(cell, column+1);
         	      if (faxNumber.trim().equals("")) {
         			 faxNumber = null;
         		  }
            	}
         	   if (column == 10) {
         	   	  emailAddress = getCellContents(cell, column+1);
         	      if (emailAddress.trim().equals("")) {
         			 emailAddress = null;
         		  }
            	}
         	   if (column == 11) {
         	   	  website = getCellContents(cell, column+1);
         	      if (website.trim().equals("")) {
         			 website = null;
         		  }
            	}
         	   if (column == 12) {
         	   	  contactForenames = getCellContents(cell, column+1);
         	      if (contactForenames.trim().equals("")) {
         			 contactForenames = null;
         		  }
            	}
         	   if (column == 13) {
         	   	  contactSurname = getCellContents(cell, column+1);
         	      if (contactSurname.trim().equals("")) {
         			 contactSurname = null;
         		  }
            	}
         	   if (column == 14) {
         	   	  contactTelephone = getCellContents(cell, column+1);
         	      if (contactTelephone.trim().equals("")) {
         			 contactTelephone = null;
         		  }
            	}
         	   if (column == 15) {
         	   	  contactMobile = getCellContents(cell, column+1);
         	      if (contactMobile.trim().equals("")) {
         			 contactMobile = null;
         		  }
            	}
         	   if (column == 16) {
         	   	  contactEmailAddress = getCellContents(cell, column+1);
         	      if (contactEmailAddress.trim().equals("")) {
         			 contactEmailAddress = null;
         		  }
            	}
         	   // Column 20 (the 21st column) holds the payment terms.
         	   if (column == 20) {
         	   	  paymentTerms = getCellContents(cell, column+1);
         	      if (paymentTerms.trim().equals("")) {
         			 paymentTerms = null;
         		  }
            	}
			}
	     }

         // A row where every column read is blank is skipped entirely, so empty rows inside the
         // sheet create nothing.
         if (companyName == null && addressLine1 == null && addressLine2 == null && addressLine3 == null &&
             addressTown == null && addressCounty == null && addressPostcode == null && addressCountry == null &&
             phoneNumber == null && faxNumber == null && emailAddress == null && website == null && contactForenames == null &&
             contactSurname == null && contactTelephone == null && contactMobile == null && contactEmailAddress == null &&
             paymentTerms == null) {
        	 return;
         }

         try {
            // getRowNum is zero-based, so the one-based spreadsheet row number is passed on.
            loadSupplier(supplierDetails.getRowNum()+1, companyName, addressLine1, addressLine2, addressLine3, addressTown, addressCounty,
                         addressPostcode, addressCountry, phoneNumber, faxNumber, emailAddress, website, contactForenames, contactSurname,
                         contactTelephone, contactMobile, contactEmailAddress, paymentTerms);
         }
  		 catch(Exception ex) {
             throw ex;
  		 }
      }

      private void loadSupplier(int rowNumber, String companyName, String addressLine1, String addressLine2, String addressLine3, String addressTown,
                                String addressCounty, String addressPostcode, String addressCountry, String phoneNumber, String faxNumber,
                                String emailAddress, String website, String contactForenames, String contactSurname, String contactTelephone,
                                String contactMobile, String contactEmailAddress, String paymentTerms) throws Exception {

         // A company name creates a supplier, and either name of the contact creates a contact. A
         // row can therefore create a supplier, a contact, both, or neither. A contact on a row
         // without a company name is linked to the supplier from an earlier row in this run, or to
         // 0 if none has been created yet.
         if (companyName != null && !companyName.equals("")) {

        	createSupplier(rowNumber, companyName, addressLine1, addressLine2, addressLine3, addressTown, addressCounty,
                           addressPostcode, addressCountry, phoneNumber, faxNumber, emailAddress, website, paymentTerms);
         }
         if ((contactForenames != null && !contactForenames.equals("")) || (contactSurname != null && !contactSurname.equals(""))) {
            createContact(rowNumber, contactForenames, contactSurname, contactTelephone, contactMobile, contactEmailAddress);
         }
      }

      private void createSupplier(int rowNumber, String companyName, String addressLine1, String addressLine2, String addressLine3, String addressTown,
                                  String addressCounty, String addressPostcode, String addressCountry, String phoneNumber, String faxNumber,
                                  String emailAddress, String website, String paymentTerms) throws Exception {

         String saveStatement = "";

         // Present values are escaped by StringManager.SQLStringFormat and wrapped in single
         // quotes. Values still null are written into the statement as the text null by string
         // concatenation, which the SQL reads as NULL.
         if (companyName != null && !companyName.equals("")) {
            companyName = "'" + StringManager.SQLStringFormat(companyName) + "'";
          }
          if (addressLine1 != null && !addressLine1.equals("")) {
            addressLine1 = "'" + StringManager.SQLStringFormat(addressLine1) + "'";
          }
          if (addressLine2 != null && !addressLine2.equals("")) {
            addressLine2 = "'" + StringManager.SQLStringFormat(addressLine2) + "'";
          }
          if (addressLine3 != null && !addressLine3.equals("")) {
            addressLine3 = "'" + StringManager.SQLStringFormat(addressLine3) + "'";
          }
          if (addressTown != null && !addressTown.equals("")) {
            addressTown = "'" + StringManager.SQLStringFormat(addressTown) + "'";
          }
           if (addressCounty != null && !addressCounty.equals("")) {
              addressCounty = "'" + StringManager.SQLStringFormat(addressCounty) + "'";
          }
           if (addressPostcode != null && !addressPostcode.equals("")) {
              addressPostcode = "'" + StringManager.SQLStringFormat(addressPostcode) + "'";
          }
          if (addressCountry != null && !addressCountry.equals("")) {
              addressCountry = "'" + StringManager.SQLStringFormat(addressCountry) + "'";
          }
          if (phoneNumber != null && !phoneNumber.equals("")) {
              phoneNumber = "'" + StringManager.SQLStringFormat(phoneNumber) + "'";
          }
          if (faxNumber != null && !faxNumber.equals("")) {
              faxNumber = "'" + StringManager.SQLStringFormat(faxNumber) + "'";
          }
          if (emailAddress != null && !emailAddress.equals("")) {
             emailAddress = "'" + StringManager.SQLStringFormat(emailAddress) + "'";
          }
          if (website != null && !website.equals("")) {
              website = "'" + StringManager.SQLStringFormat(website) + "'";
          }
          if (paymentTerms != null && !paymentTerms.equals("")) {
              paymentTerms = "'" + StringManager.SQLStringFormat(paymentTerms) + "'";
          }

          // The supplier ID is stored in the field before the inserts so that createContact can
          // reference it.
          supplierID = IDGenerator.getID("tblSupplier", "ID");

          // The address is inserted first because the supplier row below stores its addressID.
          long addressID = IDGenerator.getID("tblAddress", "ID");
          saveStatement = " insert into tblAddress " +
                             "  " +
                             "(ID, " +
                             "   Line1, " +
                             "   Line2, " +
                             "   Line3, " +
                             "   Town, " +
                             "   County, " +
                             "   Postcode, " +
                             "   Country) values " +
                             "(" + addressID + "," +
                                    addressLine1 + "," +
                                    addressLine2 + "," +
                                    addressLine3 + "," +
                                    addressTown + "," +
                                    addressCounty + "," +
                                    addressPostcode + "," +
                                    addressCountry + ")";
          try {
 		     // Statements run through the db_statement connection, while commits and rollbacks go
 		     // to db. Each SQLException is rethrown with its SQL state and error code so that the
 		     // row loop can report it.
 		     DatabaseManager.executeUpdate("db_statement", saveStatement);
          }
  		  catch(SQLException ex) {
             throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+ "] Database error code:" + ex.getErrorCode());
  		  }

          // The currency, purchase-order email fields and notes are not in the spreadsheet; they
          // are written as 0 and NULL.
          int currencyID = 0;

          String emailPurchaseOrderTo = null;
          String emailPurchaseOrderCC = null;
          String emailPurchaseOrderBCC = null;
          String emailedPurchaseOrderDirectory = null;

          String notes = null;


          // SupplierType 2, AddressTypeID 0, and 'F' for DutyPaid and Inactive are fixed for every
          // imported supplier.
          saveStatement = "" +
          			 " insert into tblSupplier" +
          			 "\t" +
          			 "(ID," +
          			 "\t Name," +
          			 "\t SupplierType," +
          			 "\t AddressTypeID," +
          			 "\t AddressID," +
          			 "\t Telephone," +
          			 "\t Fax," +
          			 "\t EmailAddress," +
          			 "\t Website," +
                     "    PaymentTerms," +
          			 "\t CurrencyID," +
          			 "\t DutyPaid," +
          			 "\t Inactive," +
                     "    EmailPurchaseOrderTo," +
                     "    EmailPurchaseOrderCC," +
                     "    EmailPurchaseOrderBCC," +
                     "    EmailedPurchaseOrderDirectory," +
          			 "\t Notes) values (" +
          			supplierID + "," +
          			companyName + "," +
          			2 + "," +
                    0 + "," +
                    addressID + "," +
          			phoneNumber + "," +
          			faxNumber + "," +
          			emailAddress + "," +
          			website + "," +
          			paymentTerms + "," +
          			currencyID + "," +
          			"'F'," +
          			"'F'," +
          			emailPurchaseOrderTo + "," +
          			emailPurchaseOrderCC + "," +
          			emailPurchaseOrderBCC + "," +
          			emailedPurchaseOrderDirectory + "," +
          			notes +
          			")";

          try {
               DatabaseManager.executeUpdate("db_statement", saveStatement);
          }
          catch(SQLException ex) {
     		  throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+ "] Database error code:" + ex.getErrorCode());
          }
      }

      private void createContact(int rowNumber, String contactForenames, String contactSurname, String contactTelephone, String contactMobile, String contactEmailAddress) throws Exception {

         String saveStatement = "";

         // Quoting works as in createSupplier: present values are escaped and quoted, and nulls
         // become SQL NULL.
         if (contactForenames != null && !contactForenames.equals("")) {
        	contactForenames = "'" + StringManager.SQLStringFormat(contactForenames) + "'";
         }
         if (contactSurname != null && !contactSurname.equals("")) {
            contactSurname = "'" + StringManager.SQLStringFormat(contactSurname) + "'";
  		 }
         if (contactTelephone != null && !contactTelephone.equals("")) {
            contactTelephone = "'" + StringManager.SQLStringFormat(contactTelephone) + "'";
  		 }
         if (contactMobile != null && !contactMobile.equals("")) {
            contactMobile = "'" + StringManager.SQLStringFormat(contactMobile) + "'";
  		 }
         if (contactEmailAddress != null && !contactEmailAddress.equals("")) {
            contactEmailAddress = "'" + StringManager.SQLStringFormat(contactEmailAddress) + "'";
  		 }

         long contactID = IDGenerator.getID("tblContact", "ID");

          // ParentID takes the current supplierID, and ParentType is set to
          // Params.entity_SUPPLIER.
          saveStatement = " insert into tblContact " +
                             "  " +
                             "(ID, " +
                             "   ParentID, " +
                             "   ParentType, " +
                             "   Forenames, " +
                             "   Surname,  " +
                             "   Telephone, " +
                             "   Mobile, " +
                             "   EmailAddress) values " +
                             "(" +
                             contactID + "," +
                             supplierID + "," +
                             Params.entity_SUPPLIER + "," +
                             contactForenames + "," +
                             contactSurname + "," +
                             contactTelephone + "," +
                             contactMobile + "," +
                             contactEmailAddress +
                              ")";
          try {
 		     DatabaseManager.executeUpdate("db_statement", saveStatement);
          }
  		  catch(SQLException ex) {
  			 throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+ "] Database error code:" + ex.getErrorCode());
  		 }

          int contactPositionID = 0;

    	  // Links the new contact to the same supplier in tblSupplierContact, with
    	  // ContactPositionID 0.
    	  saveStatement = " insert into tblSupplierContact " +
    			          "  " +
    			          "(SupplierID, " +
    	                  "   ContactID, " +
    	                  "   ContactPositionID) values " +
    	                  "(" + supplierID + "," + contactID + "," + contactPositionID + ")";
    	  try {
    		 DatabaseManager.executeUpdate("db_statement", saveStatement);
    	 }
    	 catch(SQLException ex) {
		    throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+ "] Database error code:" + ex.getErrorCode());
    	 }
      }

      /**
       * Turns a cell into text, returning an empty string for any cell type other than formula,
       * string or numeric.
       */
      private String getCellContents(Cell cell, int column) {

    	 String cellContents = "";
    	 LightDateField date = new LightDateField();
    	 date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
    	 LightAmountField amount = new LightAmountField();
    	 AmountFieldFormat format = new AmountFieldFormat();

    	 // A formula is evaluated first. A numeric result is formatted with the pattern #, and a
    	 // string result is used as it is.
    	 if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {

            CellValue cellValue = evaluator.evaluate(cell);

    	    if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
    		   amount.setAmount(cellValue.getNumberValue());
    		   format.setFormatPattern("#");
    		   amount.setAmountFormat(format);
    		   cellContents = amount.getText();
    	    }
            if (cellValue.getCellType() == Cell.CELL_TYPE_STRING) {
               cellContents = cellValue.getStringValue();
            }
    	 }

         if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
 		    cellContents = cell.getRichStringCellValue().getString();
         }

    	 if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
    		// A numeric cell in date format that holds a valid Excel date is shown as a date,
    		// using the application's date display format. Any other number is formatted with the
    		// pattern #.##.
    		if (DateUtil.isCellDateFormatted(cell) && DateUtil.isValidExcelDate(cell.getNumericCellValue())) {
    		   date.setDate(DateUtil.getJavaDate(cell.getNumericCellValue()));
    		   cellContents = date.getText();
    		}
    		else {
    		   amount.setAmount(cell.getNumericCellValue());
    		   format.setFormatPattern("#.##");
    		   amount.setAmountFormat(format);
    		   cellContents = amount.getText();
    		}
    	 }
         return cellContents;
      }

   }
}
