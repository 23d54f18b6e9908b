/*
 * Shows a Swing dialog that collects what is needed to import product market value data from an
 * Excel workbook: the file, the worksheet, the first and last data rows, and the columns holding
 * product code, effective date and bottle value. The constructor builds the widgets, lays them
 * out, resets the progress display and then shows the dialog. Choosing a file, or leaving the
 * filename field, opens the workbook with Apache POI to fill the worksheet list. Import validates
 * the mandatory inputs, hands the selections to a new ImportProductMarketValueData and calls its
 * start method. That object reports back through the public progress, stage, log, message and
 * completion methods, and Cancel or closing the window forwards to its cancel method.
 */
package com.welrira.axiom;

import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.TextArea;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.ExcelFileFilter;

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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Owns the import dialog and its widgets, and serves as the callback target for the
 * ImportProductMarketValueData instance it creates, which receives this object in its constructor.
 */
class ImportProductMarketValueDataDialog
  {

    /**
     * Created in createDialog, and every other widget is placed inside it by setupPanel.
     */
    private EscapeDialog importDialog;

    // input fields

    private JTextField filename;
    private JButton getFilename;
    private JButton viewFile;
    /**
     * After getWorksheets runs, its first entry is always a blank item, followed by the sheet
     * names, so the blank item stays selected until the user picks a sheet.
     */
    private JComboBox applicableWorksheet;
    private LightNumberField firstRow;
    private LightNumberField lastRow;
    /**
     * The three column pickers share ImportProductMarketValueData.columns. checkMand treats index
     * 0 as "nothing chosen", and startImport passes the selected index itself as the column
     * number.
     */
    private JComboBox productCodeColumn;
    private JComboBox effectiveDateColumn;
    private JComboBox bottleValueColumn;
    private TextArea importLog;

    private JButton startImport;
    private JButton cancelImport;
    private JLabel stageLabel;
    private JProgressBar progressBar;
    private JLabel progressLabel;

    /**
     * Stays null until the first import starts. The window-closing handler checks for null, and
     * the Cancel button that reaches stopLoad is only enabled after startImport assigns this
     * field.
     */
    private ImportProductMarketValueData importProductMarketValueData = null;

//  Constructor

    ImportProductMarketValueDataDialog()
      {
        filename = new JTextField(30);
        getFilename = new JButton(Images.moreIcon);
        viewFile = new JButton(Images.openIcon);
        applicableWorksheet = new JComboBox();
        firstRow = new LightNumberField(5);
        lastRow = new LightNumberField(5);
        productCodeColumn = new JComboBox(ImportProductMarketValueData.columns);
        effectiveDateColumn = new JComboBox(ImportProductMarketValueData.columns);
        bottleValueColumn = new JComboBox(ImportProductMarketValueData.columns);
        importLog = new TextArea(8, 54);

        // The order matters: createDialog builds progressBar and importLog through setupPanel, and
        // init uses both. setVisible comes last so the dialog is complete before it appears.
        createDialog();
        init();
        importDialog.setVisible(true);
      }

//  Create the import Dialog

    private void createDialog()
      {
        importDialog = new EscapeDialog(Params.frame, Params.applicationTitle + " - Import Product Market Value Data", true);
        importDialog.addWindowListener
          (
            new WindowAdapter()
              {
                // Puts the cursor in the filename field first, because every other input depends
                // on the chosen file.
                public void windowOpened(WindowEvent e)
                  {
                    filename.requestFocus();
                  }

                // Closing the window also stops any import that has been started, so work is not
                // left running behind a closed dialog.
                public void windowClosing(WindowEvent e)
                  {
                    if (importProductMarketValueData != null)
                        importProductMarketValueData.cancel();
                  }
              }
          );

        importDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        importDialog.getContentPane().add(setupPanel());
        importDialog.pack();

        // Centres the dialog on the screen. The clamped sizes are only used to work out the
        // location; the dialog is never resized. For example, a 1200-pixel-tall dialog on a
        // 1080-pixel screen is treated as 540 high, giving y = (1080 - 540) / 2 = 270.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = importDialog.getSize();
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height / 2;
        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;
        importDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
      }

//  Set up the panel

    private JPanel setupPanel()
      {
        // Re-reads the worksheet list every time focus leaves the field, so a typed path fills the
        // list. Any earlier worksheet choice is cleared each time this happens.
        filename.addFocusListener
          (
            new FocusAdapter()
              {
                public void focusLost(FocusEvent fe)
                  {
                    getWorksheets();
                  }
              }
          );
        getFilename.setPreferredSize(new Dimension(25, 22));
        getFilename.setToolTipText("Select a file to import");
        getFilename.addActionListener
          (
            new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    chooseFilename();
                  }
              }
          );
        viewFile.setPreferredSize(new Dimension(25, 22));
        viewFile.setToolTipText("Open the file");
        viewFile.addActionListener
          (
            new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    // Opens the file in the desktop's default application for that file type.
                    // Failures, such as a missing file or no associated program, are shown as an
                    // error message instead of being thrown.
                    if (!filename.getText().equals(""))
                      {
                        try
                          {
                            File dataFile = new File(filename.getText().trim());
                            Desktop.getDesktop().open(dataFile);
                          }
                            catch (Exception ex)
                              {
                                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                              }
                      }
                  }
              }
          );
        applicableWorksheet.setEditable(false);
        applicableWorksheet.setPreferredSize(new Dimension(150, 22));
        applicableWorksheet.setBackground(Color.white);
        applicableWorksheet.setFont(applicableWorksheet.getFont().deriveFont(Font.PLAIN));
        startImport = new JButton("Import");
        startImport.setPreferredSize(new Dimension(75, 25));
        startImport.setToolTipText("Import the selected file");
        startImport.setMnemonic('I');
        startImport.addActionListener
          (
            new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    startImport();
                  }
              }
          );
        cancelImport = new JButton("Cancel");
        cancelImport.setPreferredSize(new Dimension(75, 25));
        cancelImport.setToolTipText("Cancel the import of the selected file");
        cancelImport.setMnemonic('C');
        // Disabled until startImport begins a run. loadCompleted disables it again when the run
        // ends.
        cancelImport.setEnabled(false);
        cancelImport.addActionListener
          (
            new ActionListener()
              {
                public void actionPerformed(ActionEvent e)
                  {
                    stopLoad();
                  }
              }
          );
        stageLabel = new JLabel(" ");
        stageLabel.setFont(stageLabel.getFont().deriveFont(Font.PLAIN));
        stageLabel.setForeground(Color.black);
        productCodeColumn.setEditable(false);
        productCodeColumn.setPreferredSize(new Dimension(42, 22));
        productCodeColumn.setBackground(Color.white);
        productCodeColumn.setFont(productCodeColumn.getFont().deriveFont(Font.PLAIN));
        effectiveDateColumn.setEditable(false);
        effectiveDateColumn.setPreferredSize(new Dimension(42, 22));
        effectiveDateColumn.setBackground(Color.white);
        effectiveDateColumn.setFont(effectiveDateColumn.getFont().deriveFont(Font.PLAIN));
        bottleValueColumn.setEditable(false);
        bottleValueColumn.setPreferredSize(new Dimension(42, 22));
        bottleValueColumn.setBackground(Color.white);
        bottleValueColumn.setFont(bottleValueColumn.getFont().deriveFont(Font.PLAIN));
        // The range 0 to 100 matches the whole-number percentage that setProgress works out. The
        // painted string is replaced with that percentage on each update.
        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(520, 25));
        progressBar.setStringPainted(true);
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);
        // The log is read-only and wraps at word boundaries, so long entries fit the fixed
        // 54-column width without needing a horizontal scroll.
        importLog.setEditable(false);
        importLog.setBackground(Params.noEditColour);
        importLog.setLineWrap(true);
        importLog.setWrapStyleWord(true);
        JScrollPane logPane = new JScrollPane(importLog);
        logPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        JPanel labelPanel1 = new JPanel();
        labelPanel1.setLayout(new GridLayout(3, 0, 0, 8));
        labelPanel1.add(new JLabel("Filename: "));
        labelPanel1.add(new JLabel("Worksheet: "));
        labelPanel1.add(new JLabel("First data row: "));
        labelPanel1.setBorder(new EmptyBorder(0, 0, 0, 28));
        JPanel labelPanel2 = new JPanel();
        labelPanel2.setLayout(new GridLayout(3, 0, 0, 9));
        labelPanel2.add(new JLabel("Product code: "));
        labelPanel2.add(new JLabel("Effective date: "));
        labelPanel2.add(new JLabel("Bottle value: "));
        labelPanel2.setBorder(new EmptyBorder(0, 0, 0, 25));
        JPanel fieldPanel1 = new JPanel();
        fieldPanel1.setLayout(new GridLayout(3, 0, 0, 2));
        JPanel filenamePanel = new JPanel();
        filenamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        filenamePanel.add(filename);
        filenamePanel.add(new JLabel("  "));
        filenamePanel.add(getFilename);
        filenamePanel.add(new JLabel("  "));
        filenamePanel.add(viewFile);
        fieldPanel1.add(filenamePanel);
        JPanel applicableWorksheetPanel = new JPanel();
        applicableWorksheetPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        applicableWorksheetPanel.add(applicableWorksheet);
        fieldPanel1.add(applicableWorksheetPanel);
        JPanel dataRowPanel = new JPanel();
        dataRowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dataRowPanel.add(firstRow);
        dataRowPanel.add(new JLabel("      Last data row: "));
        dataRowPanel.add(lastRow);
        fieldPanel1.add(dataRowPanel);
        JPanel fieldPanel2 = new JPanel();
        fieldPanel2.setLayout(new GridLayout(3, 0, 0, 3));
        JPanel productCodeColumnPanel = new JPanel();
        productCodeColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        productCodeColumnPanel.add(productCodeColumn);
        fieldPanel2.add(productCodeColumnPanel);
        JPanel effectiveDateColumnPanel = new JPanel();
        effectiveDateColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        effectiveDateColumnPanel.add(effectiveDateColumn);
        fieldPanel2.add(effectiveDateColumnPanel);
        JPanel bottleValueColumnPanel = new JPanel();
        bottleValueColumnPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bottleValueColumnPanel.add(bottleValueColumn);
        fieldPanel2.add(bottleValueColumnPanel);
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        topPanel.add(labelPanel1);
        topPanel.add(fieldPanel1);
        topPanel.setBorder(new EmptyBorder(0, 10, 5, 0));
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        bottomPanel.add(labelPanel2);
        bottomPanel.add(fieldPanel2);
        bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BorderLayout());
        filterPanel.add(topPanel, BorderLayout.NORTH);
        filterPanel.add(bottomPanel, BorderLayout.CENTER);
        filterPanel.setBorder(new EmptyBorder(5, 5, 0, 0));
        JPanel stageLabelPanel = new JPanel();
        stageLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
        stageLabelPanel.add(stageLabel);
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
        progressPanel.add(progressBar);
        JPanel progressLabelPanel = new JPanel();
        progressLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 0));
        progressLabelPanel.add(progressLabel);
        Box detailBox = Box.createVerticalBox();
        Box filterBox = Box.createHorizontalBox();
        Box stageBox = Box.createHorizontalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();
        stageBox.add(stageLabelPanel);
        filterBox.add(filterPanel);
        progressBox.add(progressPanel);
        labelBox.add(progressLabelPanel);
        detailBox.add(filterBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(stageBox);
        detailBox.add(Box.createVerticalStrut(5));
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(3));
        detailBox.add(labelBox);
        detailBox.add(Box.createVerticalStrut(7));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
        buttonPanel.add(startImport);
        buttonPanel.add(cancelImport);
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout());
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        // The 140-pixel top margin pushes the Import and Cancel buttons down beside the progress
        // area instead of beside the filename row.
        controlPanel.setBorder(new EmptyBorder(140, 0, 0, 0));
        JPanel detailPanel = new JPanel();
        detailPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        detailPanel.add(detailBox);
        detailPanel.add(controlPanel);
        JPanel logPanel = new JPanel();
        logPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        logPanel.add(logPane);
        logPanel.setBorder(new TitledBorder("Import Log"));
        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        Box dialogBox = Box.createVerticalBox();
        dialogBox.add(detailPanel);
        dialogBox.add(logPanel);
        dialogPanel.add(dialogBox);
        return dialogPanel;
      }

    /**
     * Called once at construction and again before each import, so every run starts with an empty
     * log and the progress bar at zero.
     */
    private void init()
      {
        progressBar.setValue(0);
        importLog.setText("");
      }

    private void chooseFilename()
      {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose An Excel File");
        fc.setApproveButtonMnemonic('O');
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        fc.setFileFilter(new ExcelFileFilter());
        // The chooser starts in the JVM's working directory and shows only files accepted by
        // ExcelFileFilter.
        fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
        if (fc.showDialog(importDialog, "Ok") == JFileChooser.APPROVE_OPTION)
          {
            filename.setText(fc.getSelectedFile().getPath());
            // Refreshes the sheet list straight away, because picking through the chooser may not
            // move focus out of the filename field.
            getWorksheets();
          }
      }

    /**
     * Rebuilds the worksheet list from the file named in the text field, keeping sheets in
     * workbook order behind a leading blank item. For example, a workbook with sheets "Prices" and
     * "Notes" gives the list "", "Prices", "Notes". Any failure, such as an empty or missing path
     * or a file that is not a workbook, is swallowed and leaves only the blank item. The
     * try-with-resources closes the input stream after the sheets have been read.
     */
    private void getWorksheets()
      {
        applicableWorksheet.removeAllItems();
        applicableWorksheet.addItem("");
        try
          {
            File dataFile = new File(filename.getText().trim());
            try (FileInputStream inputStream = new FileInputStream(dataFile))
              {
                Workbook workBook = WorkbookFactory.create(inputStream);
                for (int i = 0; i < workBook.getNumberOfSheets(); i++)
                  {
                    String sheetName = workBook.getSheetName(i);
                    applicableWorksheet.addItem(sheetName);
                  }
              }
          }
            catch (Exception ex)
              {
              }
      }

    /**
     * Checks the required inputs in order: the filename, that the file exists, is a regular file
     * and can be read, then each of the three columns. The first failure moves focus to the
     * offending field and throws with a message for the user. The worksheet and row numbers are
     * not checked here and are passed on as they stand.
     */
    private void checkMand()
        throws Exception
      {
        if (filename.getText().equals(""))
          {
            filename.requestFocus();
            throw new Exception("Please enter a filename");
          }
        File dataFile = new File(filename.getText().trim());
        if (!dataFile.exists() || !dataFile.isFile())
          {
            filename.requestFocus();
            throw new Exception("Please enter a valid filename");
          }
        if (!dataFile.canRead())
          {
            filename.requestFocus();
            throw new Exception("The file cannot be read");
          }
        if (productCodeColumn.getSelectedIndex() == 0)
          {
            productCodeColumn.requestFocus();
            throw new Exception("Select a product code column");
          }
        if (effectiveDateColumn.getSelectedIndex() == 0)
          {
            effectiveDateColumn.requestFocus();
            throw new Exception("Select an effective date column");
          }
        if (bottleValueColumn.getSelectedIndex() == 0)
          {
            bottleValueColumn.requestFocus();
            throw new Exception("Select a bottle value column");
          }
      }

    private void startImport()
      {
        try
          {
            // A validation failure is shown as an error dialog, and the method returns before any
            // state changes, so the buttons and log are left as they were.
            checkMand();
          }
            catch (Exception ex)
              {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
                                              Params.applicationTitle + " - Import Product Market Value Data", JOptionPane.ERROR_MESSAGE);
                return;
              }
        
        // Clears the previous run's log and progress, then swaps the buttons so a second import
        // cannot be started while this one is under way.
        init();
        startImport.setEnabled(false);
        cancelImport.setEnabled(true);
        File dataFile = new File(filename.getText().trim());
        // A new importer is made for each run, replacing the one held from any earlier run. The
        // worksheet is passed as its display name, which can be the blank entry, and each column
        // as its combo index.
        importProductMarketValueData = new ImportProductMarketValueData(this, dataFile, (String)applicableWorksheet.getSelectedItem(),
            firstRow.getNumber(), lastRow.getNumber(), productCodeColumn.getSelectedIndex(),
            effectiveDateColumn.getSelectedIndex(), bottleValueColumn.getSelectedIndex());
        importProductMarketValueData.start();
      }

    /**
     * Only asks the importer to cancel. The buttons go back to their idle state when the importer
     * calls loadCompleted.
     */
    private void stopLoad()
      {
        importProductMarketValueData.cancel();
      }

    public void setStageLabel(String text)
      {
        stageLabel.setText(text);
      }

    public void setProgressLabel(String text)
      {
        progressLabel.setText(text);
      }

    /**
     * Works out a rounded whole percentage on the calling thread, then applies the bar value, the
     * percentage string and the label on the event thread through invokeLater. For example, 1 of 3
     * records gives 33.33, which becomes 33%, and 250 of 1000 gives 25%. A count of 0 out of 0
     * divides to NaN, which Math.round turns into 0%. The label formats both counts with the
     * default locale's grouping, for example "1,250 records imported [out of 5,000]" when the
     * label passed in is "imported".
     */
    public void setProgress(final Long recordCountParam, final Long numberOfRecordsParam, String label)
      {
        long recordCount = recordCountParam.longValue();
        long numberOfRecords = numberOfRecordsParam.longValue();
        Double progressPct = new Double(Math.round((double)recordCount / numberOfRecords * 100));
        final int progress = progressPct.intValue();
        NumberFormat numberFormat = NumberFormat.getInstance();
        final String labelText = numberFormat.format(recordCount) + " records " + label + " [out of " + numberFormat.format(numberOfRecords) + "]";
        EventQueue.invokeLater
          (
            new Runnable()
              {
                public void run()
                  {
                    progressBar.setValue(progress);
                    progressBar.setString(progress + "%");
                    progressLabel.setText(labelText);
                  }
              }
          );
      }

    /**
     * Called by the importer when a run finishes. It puts the buttons back to their idle state and
     * queues an information dialog showing how many records were created.
     */
    public void loadCompleted(Long recordsCreated)
      {
        startImport.setEnabled(true);
        cancelImport.setEnabled(false);
        importProductMarketValueDataMessage((long)recordsCreated + " record(s) created", "Import Product Market Value Data");
      }

    /**
     * Queues an error dialog on the event thread, so the importer can report a failure without
     * building the dialog itself.
     */
    public void importProductMarketValueDataException(final String exceptionMessage, final String exceptionTitle)
      {
        EventQueue.invokeLater
          (
            new Runnable()
              {
                public void run()
                  {
                    JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
                  }
              }
          );
      }

    /**
     * Same as the error variant, but shows an information dialog. loadCompleted uses it for the
     * final record count.
     */
    public void importProductMarketValueDataMessage(final String messageText, final String messageTitle)
      {
        EventQueue.invokeLater
          (
            new Runnable()
              {
                public void run()
                  {
                    JOptionPane.showMessageDialog(Params.frame, messageText, messageTitle, JOptionPane.INFORMATION_MESSAGE);
                  }
              }
          );
      }

    /**
     * Appends the text exactly as given, without adding a line break, so callers must end each
     * entry with a newline themselves.
     */
    public void addLogEntry(String text)
      {
        importLog.append(text);
      }

  }
