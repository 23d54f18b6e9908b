/*
 * A Swing panel for editing one price list: its code, currency and restriction type, with a tabbed
 * PriceListProduct panel holding the product prices. init loads the currency table into four
 * parallel vectors and clears the screen, and that must happen before find, add or save, because
 * every currency lookup goes through those vectors. find loads a stored row while the finding flag
 * mutes the currency listeners, then loads the product prices. save validates, chooses insert or
 * update by probing for the row, writes the header and then the product prices in one commit, and
 * modified re-reads the stored row to compare it with the screen. Saving and record navigation are
 * handed to the owning object by reflection.
 */
package com.welrira.axiom;

import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * parent is typed Object and reached only by reflection, so any class with public no-argument
 * actionSave, previousRecord and nextRecord methods can host this panel.
 */
class PriceList extends JPanel
{
  /**
   * The selected index of this list is what gets stored as RestrictionType, so the order must not
   * change. Index 0 is blank, meaning none chosen, and checkMand rejects it.
   */
  public static final String[] restrictionTypes = {"",
                                                  "Restricted",
                                                  "Unrestricted"};

  /**
   * These values equal the array indexes of "Restricted" and "Unrestricted" above.
   */
  public static final int restrictionType_RESTRICTED = 1;
  public static final int restrictionType_UNRESTRICTED = 2;

  private Object parent;
  private JFrame parentFrame;
  /**
   * Only decides whether the previous and next buttons are placed on screen; they are built either
   * way.
   */
  private boolean showNavigation;

  /**
   * 0 means no record is loaded, which is the value clear sets. On insert, save replaces it with a
   * generated ID.
   */
  private int priceListID;

  private JButton previous = new JButton(Images.upIcon);
  private JButton next = new JButton(Images.downIcon);
  /**
   * Used only as a report argument; it is never stored with the price list.
   */
  private JDateChooser reportEffectiveDate = new JDateChooser();
  private JButton print = new JButton(Images.printIcon);
  private JButton printPreview = new JButton(Images.previewIcon);
  private TextField code = new TextField(25);
  private AutoCompleteComboBox currency = new AutoCompleteComboBox(new Vector<String>());
  private TextField currencyName = new TextField(20);
  private AutoCompleteComboBox restrictionType = new AutoCompleteComboBox(Arrays.asList(restrictionTypes));
  private PriceListProduct productPrices;

  /**
   * True while find fills the fields, so the currency listeners update the name but skip the save
   * prompt and the product refresh. find resets it in a finally block.
   */
  private boolean finding = false;

  /**
   * Tells modified whether a stored row exists to compare against; when false, the screen is
   * compared with blanks and zeros.
   */
  private boolean foundPriceList = false;

  /**
   * Four parallel vectors that share one index per currency. After getCurrencies, entry 0 is a
   * placeholder with ID 0 and blank code, name and symbol.
   */
  private Vector<Integer> currencyIDs = new Vector<Integer>();
  private Vector<String> currencyCodes = new Vector<String>();
  private Vector<String> currencyNames = new Vector<String>();
  private Vector<String> currencySymbols = new Vector<String>();

  PriceList(Object parent, JFrame parentFrame, boolean showNavigation)
  {
    this.parent = parent;
    this.parentFrame = parentFrame;
    this.showNavigation = showNavigation;

    // Created before setupPanel because setupPanel places it in the tab pane.
    productPrices = new PriceListProduct(this, this.parentFrame);

    setupPanel();
  }

  private void setupPanel()
  {
    previous.setPreferredSize(new Dimension(22,22));
    previous.setMaximumSize(new Dimension(22,22));
    previous.setToolTipText("Previous record");
    previous.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          // Yes saves through the parent, No discards the edits and moves on, and Cancel or
          // closing the dialog stays on the record.
          if (modified())
          {
            int option = JOptionPane.showConfirmDialog(
                          parentFrame,
                          "Do you want to save the changes made",
                          "Save Changes",
                          JOptionPane.YES_NO_CANCEL_OPTION,
                          JOptionPane.QUESTION_MESSAGE);
            if (option==JOptionPane.CANCEL_OPTION || option==JOptionPane.CLOSED_OPTION)
            {
              return;
            }
            if (option==JOptionPane.YES_OPTION)
            {
              actionSave();
            }
          }
          // If actionSave threw, control has already jumped to the catch, so the record does not
          // change.
          previousRecord();
        }
        catch (Exception ex)
        {
          // Failures from the save prompt, the save or the parent's navigation all end up here as
          // a message.
          JOptionPane.showMessageDialog(
            parentFrame,
            ex.getMessage(),
            "Error",
            JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    next.setPreferredSize(new Dimension(22,22));
    next.setMaximumSize(new Dimension(22,22));
    next.setToolTipText("Next record");
    next.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          if (modified())
          {
            int option = JOptionPane.showConfirmDialog(
                          parentFrame,
                          "Do you want to save the changes made",
                          "Save Changes",
                          JOptionPane.YES_NO_CANCEL_OPTION,
                          JOptionPane.QUESTION_MESSAGE);
            if (option==JOptionPane.CANCEL_OPTION || option==JOptionPane.CLOSED_OPTION)
            {
              return;
            }
            if (option==JOptionPane.YES_OPTION)
            {
              actionSave();
            }
          }
          // Same flow as the previous button, but it moves the other way through the parent.
          nextRecord();
        }
        catch (Exception ex)
        {
          JOptionPane.showMessageDialog(
            parentFrame,
            ex.getMessage(),
            "Error",
            JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    // The null-date button lets the user blank the date; the report then receives a null date.
    reportEffectiveDate.getJCalendar().setNullDateButtonVisible(true);
    reportEffectiveDate.getJCalendar().setTodayButtonVisible(true);
    reportEffectiveDate.setPreferredSize(new Dimension(140,20));
    ((JTextFieldDateEditor)reportEffectiveDate.getDateEditor()).addFocusListener(new FocusAdapter()
    {
      // Reparses the typed text through Params.getDate. On failure it shows the message and takes
      // focus back, so bad text cannot simply be tabbed past.
      public void focusLost(FocusEvent evt)
      {
        JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
        try
        {
          dateField.setDate(Params.getDate(dateField.getText()));
        }
        catch (Exception ex)
        {
          JOptionPane.showMessageDialog(
            parentFrame,
            ex.getMessage(),
            "Error",
            JOptionPane.ERROR_MESSAGE);
          dateField.requestFocus();
        }
      }
    });

    print.setPreferredSize(new Dimension(22,22));
    print.setMaximumSize(new Dimension(22,22));
    print.setToolTipText("Print the report");
    print.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          if (modified())
          {
            int option = JOptionPane.showConfirmDialog(
                          parentFrame,
                          "Do you want to save the changes made",
                          "Save Changes",
                          JOptionPane.YES_NO_CANCEL_OPTION,
                          JOptionPane.QUESTION_MESSAGE);
            // Only Yes saves. No, Cancel and closing the dialog all go on to print, and the report
            // reads whatever is already stored.
            if (option==JOptionPane.YES_OPTION)
            {
              actionSave();
            }
          }
          // print handles its own errors, so this catch sees only failures from the prompt or the
          // save.
          print();
        }
        catch (Exception ex)
        {
          JOptionPane.showMessageDialog(
            parentFrame,
            ex.getMessage(),
            "Error",
            JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    printPreview.setPreferredSize(new Dimension(22,22));
    printPreview.setMaximumSize(new Dimension(22,22));
    printPreview.setToolTipText("Preview the report");
    printPreview.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        try
        {
          if (modified())
          {
            int option = JOptionPane.showConfirmDialog(
                          parentFrame,
                          "Do you want to save the changes made",
                          "Save Changes",
                          JOptionPane.YES_NO_CANCEL_OPTION,
                          JOptionPane.QUESTION_MESSAGE);
            if (option==JOptionPane.YES_OPTION)
            {
              actionSave();
            }
          }
          // Same flow as print, but it calls the preview.
          printPreview();
        }
        catch (Exception ex)
        {
          JOptionPane.showMessageDialog(
            parentFrame,
            ex.getMessage(),
            "Error",
            JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    currency.setEditable(true);
    currency.setBackground(Color.white);
    currency.setStrict(true);
    // The name field is updated on every action, including those fired during find. Outside find,
    // edits to product prices are offered for saving, and then the product tab is refreshed
    // whatever the answer was.
    currency.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // An unknown or blank code gives ID 0, and ID 0 finds the placeholder, so the name shows
        // "". Example: "" gives index 0, then ID 0, then name "".
        int currencyID = getCurrencyID((String)currency.getSelectedItem());
        currencyName.setText(getCurrencyName(currencyID));
        if (!finding)
        {
          try
          {
            if (productPrices.modified())
            {
              int option = JOptionPane.showConfirmDialog(
                            parentFrame,
                            "Do you want to save the changes made",
                            "Save Changes",
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
              if (option==JOptionPane.YES_OPTION)
              {
                actionSave();
              }
            }
            productPrices.refresh();
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(
              parentFrame,
              ex.getMessage(),
              "Error",
              JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    // Keeps the name in step on selection events as well, without the save prompt or the refresh.
    currency.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ie)
      {
        if (ie.getStateChange()==ItemEvent.SELECTED)
        {
          int currencyID = getCurrencyID((String)currency.getSelectedItem());
          currencyName.setText(getCurrencyName(currencyID));
        }
      }
    });
    // Leaving the combo repeats the prompt and the refresh, so a single change can refresh the
    // product tab once on the action and again on focus loss.
    currency.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent fe)
      {
        if (!finding)
        {
          try
          {
            if (productPrices.modified())
            {
              int option = JOptionPane.showConfirmDialog(
                            parentFrame,
                            "Do you want to save the changes made",
                            "Save Changes",
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
              if (option==JOptionPane.YES_OPTION)
              {
                actionSave();
              }
            }
            productPrices.refresh();
          }
          catch (Exception ex)
          {
            JOptionPane.showMessageDialog(
              parentFrame,
              ex.getMessage(),
              "Error",
              JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });

    // Display only: it shows the name looked up from the selected code.
    currencyName.setEditable(false);
    currencyName.setBackground(Params.noEditColour);

    restrictionType.setEditable(true);
    restrictionType.setBackground(Color.white);
    restrictionType.setStrict(true);
    // Keeps the natural width but fixes the height at 20 to match the other fields.
    restrictionType.setPreferredSize(new Dimension((int)restrictionType.getPreferredSize().getWidth(),20));

    JPanel navigationPanel = new JPanel();
    navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,0));
    navigationPanel.add(previous);
    navigationPanel.add(next);
    navigationPanel.setBorder(new EmptyBorder(0,10,0,0));

    // The labels in this row sit above the fields in row1Panel.
    JPanel row0Panel = new JPanel();
    row0Panel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    // Labels are padded differently when Params.opSystem is OS_MAC and Params.applicationLF is MAC_LF. The
    // long blank label spaces "Currency:" over its combo.
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF)
    {
      row0Panel.add(new JLabel(" Code:"));
      row0Panel.add(new JLabel("                                                                                    "));
      row0Panel.add(new JLabel("Currency:"));
    }
    else
    {
      row0Panel.add(new JLabel("Code:"));
      row0Panel.add(new JLabel("                                                                                       "));
      row0Panel.add(new JLabel("Currency:"));
    }
      row0Panel.setBorder(new EmptyBorder(0,5,0,5));

    JPanel row1Panel = new JPanel();
    row1Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row1Panel.add(code);
    row1Panel.add(new JLabel("  "));
    row1Panel.add(currency);
    row1Panel.add(currencyName);
    // Only the placement depends on showNavigation; clear and find still enable or disable the
    // buttons.
    if (showNavigation)
    {
      row1Panel.add(navigationPanel);
    }

    JPanel row2Panel = new JPanel();
    row2Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    if (Params.opSystem==Params.OS_MAC && Params.applicationLF==Params.MAC_LF)
    {
      row2Panel.add(new JLabel(" Restriction type:"));
    }
    else
    {
      row2Panel.add(new JLabel("Restriction type:"));
    }

    JPanel row3Panel = new JPanel();
    row3Panel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    row3Panel.add(restrictionType);

    // Stacks the four rows with small vertical gaps on the left of the header, with the report
    // controls on the right.
    Box titleBox1 = Box.createVerticalBox();
    titleBox1.add(Box.createVerticalStrut(7));
    titleBox1.add(row0Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row1Panel);
    titleBox1.add(Box.createVerticalStrut(5));
    titleBox1.add(row2Panel);
    titleBox1.add(Box.createVerticalStrut(2));
    titleBox1.add(row3Panel);
    titleBox1.add(Box.createVerticalStrut(5));

    JPanel reportPanel = new JPanel();
    reportPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,5,0));
    reportPanel.add(new JLabel("Effective date:"));
    reportPanel.add(reportEffectiveDate);
    reportPanel.add(print);
    reportPanel.add(printPreview);
    TitledBorder reportTitleBorder = new TitledBorder(" Price List Report ");
    reportTitleBorder.setTitleColor(Params.titleColour);
    reportTitleBorder.setTitleFont(Params.titleFont);
    reportPanel.setBorder(new CompoundBorder(reportTitleBorder, new EmptyBorder(5,5,5,5)));

    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new BorderLayout(5,0));
    titlePanel.add(titleBox1,BorderLayout.WEST);
    titlePanel.add(reportPanel,BorderLayout.EAST);

    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new BorderLayout());
    detailsPanel.add(titlePanel,BorderLayout.NORTH);

    JTabbedPane priceListPane = new JTabbedPane();
    priceListPane.add("Product Prices",productPrices);

    setLayout(new BorderLayout(0,10));
    add(detailsPanel,BorderLayout.NORTH);
    add(priceListPane,BorderLayout.CENTER);
    setBorder(new EmptyBorder(5,5,5,5));
  }

  /**
   * A linear search of the IDs. It returns null when the ID is not among the loaded currencies,
   * for example before getCurrencies has run.
   */
  private String getCurrencyCode(int currencyID)
  {
    String currencyCode = null;
    // Vector.indexOf compares with equals, so the boxed value matches by number, not by identity.
    int i = currencyIDs.indexOf (new Integer(currencyID));
    if (i>=0)
    {
      currencyCode = currencyCodes.elementAt(i);
    }
    return currencyCode;
  }

  /**
   * Same lookup as getCurrencyCode, but it reads the name vector. ID 0 gives the placeholder's "".
   */
  private String getCurrencyName(int currencyID)
  {
    String currencyName = null;
    int i = currencyIDs.indexOf (new Integer(currencyID));
    if (i>=0)
    {
      currencyName = currencyNames.elementAt(i);
    }
    return currencyName;
  }

  /**
   * Same lookup again, reading the symbols. getCurrencies turns null symbols into "", so a known
   * ID never yields null here.
   */
  private String getCurrencySymbol(int currencyID)
  {
    String currencySymbol = null;
    int i = currencyIDs.indexOf (new Integer(currencyID));
    if (i>=0)
    {
      currencySymbol = currencySymbols.elementAt(i);
    }
    return currencySymbol;
  }

  /**
   * The reverse lookup from code to ID. An unknown code gives 0. Example: with codes ["", "EUR",
   * "USD"] and IDs [0, 7, 3], "USD" gives 3 and "XYZ" gives 0.
   */
  private int getCurrencyID(String currencyCode)
  {
    Integer currencyID = new Integer(0);
    int i = currencyCodes.indexOf (currencyCode);
    if (i>=0)
    {
      currencyID = currencyIDs.elementAt(i);
    }
    return currencyID.intValue();
  }

  /**
   * Rebuilds the four vectors from tblCurrency in code order, then gives the codes to the combo.
   * Every lookup above depends on this having run.
   */
  private void getCurrencies() throws Exception
  {
    currencyIDs.removeAllElements();
    currencyCodes.removeAllElements();
    currencyNames.removeAllElements();
    currencySymbols.removeAllElements();

    // The placeholder goes first so that the blank choice sits at index 0 and maps to ID 0.
    currencyIDs.addElement(new Integer(0));
    currencyCodes.addElement("");
    currencyNames.addElement("");
    currencySymbols.addElement("");
    String query = " select ID,        " +
                   "Code,\t " +
                   "Name,        " +
                   "Symbol from\t " +
                   "tblCurrency order by " +
                   "Code";
    try
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      while (resultSet.next())
      {
        int currencyID = resultSet.getInt(1);
        String currencyCode = resultSet.getString(2);
        String currencyName = resultSet.getString(3);
        String currencySymbol = resultSet.getString(4);
        // Codes and names are trimmed but may stay null. Only the symbol is turned from null into
        // "".
        if (currencyCode!=null)       { currencyCode = currencyCode.trim(); }
        if (currencyName!=null)       { currencyName = currencyName.trim(); }
        if (currencySymbol!=null)     { currencySymbol = currencySymbol.trim(); }
        else                          { currencySymbol = ""; }

        currencyIDs.addElement(new Integer(currencyID));
        currencyCodes.addElement(currencyCode);
        currencyNames.addElement(currencyName);
        currencySymbols.addElement(currencySymbol);
      }
      resultSet.close();
    }
    catch (SQLException ex)
    {
      // Throwing here skips setDataList, so the combo keeps its earlier list while the vectors may
      // hold a partial reload.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+
        "] Database error code:" + ex.getErrorCode());
    }
    // checkMand treats combo index 0 as no currency, which is where the blank placeholder sits in
    // this list.
    currency.setDataList(currencyCodes);
    currency.setPreferredSize(new Dimension(60,20));
  }

  /**
   * Finds a public no-argument actionSave on the parent's class; null parameter types mean no
   * arguments. InvocationTargetException is unwrapped so callers see the parent's own exception
   * and message.
   */
  public void actionSave() throws Exception
  {
    try
    {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method actionSaveMethod = parent.getClass().getMethod("actionSave",parameterTypes);
      actionSaveMethod.invoke (parent,arguments);
    }
    catch (NoSuchMethodException e)
    {
      throw e;
    }
    catch (IllegalAccessException e)
    {
      throw e;
    }
    catch (InvocationTargetException e)
    {
      throw (Exception)e.getCause();
    }
  }

  /**
   * Same reflective call pattern as actionSave, aimed at the parent's previousRecord.
   */
  private void previousRecord() throws Exception
  {
    try
    {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method previousRecordMethod = parent.getClass().getMethod("previousRecord",parameterTypes);
      previousRecordMethod.invoke (parent,arguments);
    }
    catch (NoSuchMethodException e)
    {
      throw e;
    }
    catch (IllegalAccessException e)
    {
      throw e;
    }
    catch (InvocationTargetException e)
    {
      throw (Exception)e.getCause();
    }
  }

  /**
   * Same reflective call pattern as actionSave, aimed at the parent's nextRecord.
   */
  private void nextRecord() throws Exception
  {
    try
    {
      Class[] parameterTypes = null;
      Object[] arguments = null;
      Method nextRecordMethod = parent.getClass().getMethod("nextRecord",parameterTypes);
      nextRecordMethod.invoke (parent,arguments);
    }
    catch (NoSuchMethodException e)
    {
      throw e;
    }
    catch (IllegalAccessException e)
    {
      throw e;
    }
    catch (InvocationTargetException e)
    {
      throw (Exception)e.getCause();
    }
  }

  /**
   * Runs the price list report for the current ID, the code as typed and the chosen date, with 2
   * as the fourth argument. For a record that was never saved, the ID is still 0. Errors are shown
   * here, not thrown.
   */
  private void print()
  {
    try
    {
      Params.crystalReport.runPriceListReport(priceListID,code.getText(),reportEffectiveDate.getDate(),2, "");
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(
        parentFrame,
        ex.getMessage(),
        "Error",
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Identical to print except that it passes 1 as the fourth argument.
   */
  private void printPreview()
  {
    try
    {
      Params.crystalReport.runPriceListReport(priceListID,code.getText(),reportEffectiveDate.getDate(),1, "");
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(
        parentFrame,
        ex.getMessage(),
        "Error",
        JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The checks run in screen order. The first failure moves focus to its field and throws, and the
   * caller shows the message. A code made only of spaces is not "" and passes.
   */
  public void checkMand() throws Exception
  {
    if (code.getText().equals(""))
    {
      code.requestFocus();
      throw new Exception("Enter a price list code");
    }
    if (currency.getSelectedIndex()==0)
    {
      currency.requestFocus();
      throw new Exception("Select a currency");
    }
    if (restrictionType.getSelectedIndex()==0)
    {
      restrictionType.requestFocus();
      throw new Exception("Select a restriction type");
    }
  }

  /**
   * Loads the product panel, then the currencies, then clears. A currency load failure is
   * reported, but the screen is still cleared.
   */
  public void init()
  {
    productPrices.init();
    try
    {
      getCurrencies();
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(
        parentFrame,
        ex.getMessage(),
        "Error",
        JOptionPane.ERROR_MESSAGE);
    }
    clear();
    code.requestFocus();
  }

  /**
   * Returns the screen to a blank new record with ID 0. Both navigation buttons stay disabled
   * until find enables them.
   */
  public void clear()
  {
    priceListID = 0;

    previous.setEnabled(false);
    next.setEnabled(false);
    code.setText("");
    currency.setSelectedIndex(0);
    restrictionType.setSelectedIndex(0);
    productPrices.clear();
    foundPriceList = false;
    code.requestFocus();
  }

  /**
   * Clears first, so nothing from the previous record survives if the ID has no row. The caller
   * decides which navigation buttons are enabled.
   */
  public void find(int priceListID, boolean enablePrevious, boolean enableNext) throws Exception
  {
    clear();
    this.priceListID = priceListID;
    previous.setEnabled(enablePrevious);
    next.setEnabled(enableNext);
    find();
  }

  /**
   * If no row matches, the fields stay as they were, foundPriceList stays false and the product
   * prices are not loaded. An exception skips the final requestFocus, but finding is still reset.
   */
  public void find() throws Exception
  {
    finding = true;
    try
    {
    foundPriceList = false;
    String query = " select Code,        " +
                   "CurrencyID,        " +
                   "RestrictionType from\t " +
                   "tblPriceList where\t " +
                   "ID = " + priceListID;
    try
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      if (resultSet.next())
      {
        code.setText(resultSet.getString(1));
        int currencyID = resultSet.getInt(2);
        int restrictionType = resultSet.getInt(3);
        // Stored codes may carry padding, so they are trimmed for display.
        if (!code.getText().equals("")) { code.setText(code.getText().trim()); }
        // The stored ID is turned back into its code through the loaded vectors, because the combo
        // holds codes.
        currency.setSelectedItem(getCurrencyCode(currencyID));
        // The stored integer is used directly as the list index, so a stored 2 selects
        // "Unrestricted".
        this.restrictionType.setSelectedIndex(restrictionType);
        foundPriceList = true;
      }
      resultSet.close();
    }
    catch(SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+
        "] Database error code:" + ex.getErrorCode());
    }
    if (foundPriceList)
    {
      try
      {
        // Product prices are loaded only once the header row is known to exist.
        productPrices.find(priceListID);
      }
      catch (Exception ex)
      {
        throw ex;
      }
    }
    }
    finally
    {
      finding = false;
    }
    code.requestFocus();
  }

  /**
   * Defaults the currency to the one whose code is GBP. If there is none, or the query fails,
   * currencyID stays 0 and the blank placeholder is selected. Errors are shown, not thrown.
   */
  public void add()
  {
    int currencyID = 0;

    String query = " select ID from   " +
                   "tblCurrency where  " +
                   "Code = 'GBP'";
    try
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
      if (resultSet.next())
      {
        currencyID = resultSet.getInt(1);
      }
      resultSet.close();
    }
    catch(SQLException ex)
    {
      JOptionPane.showMessageDialog(
        parentFrame,
        ex.getMessage() + " [" + ex.getSQLState()+ "] Database error code:" + ex.getErrorCode(),
        "Error",
        JOptionPane.ERROR_MESSAGE);
    }
    catch (Exception ex)
    {
      JOptionPane.showMessageDialog(
        parentFrame,
        ex.getMessage(),
        "Error",
        JOptionPane.ERROR_MESSAGE);
    }
    currency.setSelectedItem(getCurrencyCode(currencyID));
    code.requestFocus();
  }

  /**
   * Insert or update depends only on whether a row with the current ID exists, so after clear (ID
   * 0) the usual path is insert. It returns the ID that was saved.
   */
  public int save() throws Exception
  {
    boolean insert = true;
    try
    {
      // Fails before any database work, leaving the stored data unchanged.
      checkMand();
    }
    catch (Exception me)
    {
      throw me;
    }

    String select = "select 0 from tblPriceList where ID = " + priceListID;
    try
    {
      ResultSet resultSet = DatabaseManager.executeQuery("db_statement", select);
      if (resultSet.next())
      {
        insert = false;
      }
      resultSet.close();
    }
    catch(SQLException ex)
    {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+
        "] Database error code:" + ex.getErrorCode());
    }

    String code = null;
    // checkMand has already rejected an empty code, so in practice code is always a quoted,
    // formatted string and never the literal null.
    if (!this.code.getText().equals("")) { code = "'" + StringManager.SQLStringFormat(this.code.getText()) + "'"; }

    String saveStatement = "";
    if (insert)
    {
      try
      {
        // The new ID is set on the field before the insert, so productPrices.save below receives
        // it.
        priceListID = (int)IDGenerator.getID("tblPriceList","ID");
      }
      catch (Exception ex)
      {
        throw ex;
      }
      saveStatement = " insert into tblPriceList\t" +
                          "(ID,\t Code,\t CurrencyID,    RestrictionType) values (" +
                          priceListID + "," +
                          code + "," +
                          getCurrencyID((String)currency.getSelectedItem()) + "," +
                          restrictionType.getSelectedIndex() + ")";
    }
    else
    {
      saveStatement = " update tblPriceList set    " +
                          "Code = " + code + ",\t     " +
                          "CurrencyID = " + getCurrencyID((String)currency.getSelectedItem()) + ",        " +
                          "RestrictionType = " + restrictionType.getSelectedIndex() + " where  " +
                          "ID = " + priceListID;
    }
    try
    {
      // The header row comes first, then the product rows, then a single commit on "db". Any
      // failure rolls back both together. A failed rollback is swallowed so the original error
      // reaches the caller.
      DatabaseManager.executeUpdate("db_statement", saveStatement);

      productPrices.save(priceListID);

      DatabaseManager.commit("db");
    }
    catch(SQLException ex)
    {
      try { DatabaseManager.rollback("db"); } catch (Exception e) { /* don't propagate */ }
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+
        "] Database error code:" + ex.getErrorCode());
    }
    catch(Exception ex)
    {
      try { DatabaseManager.rollback("db"); } catch (Exception e) { /* don't propagate */ }
      throw ex;
    }
    // From now on modified compares the screen with the row that was just written.
    foundPriceList = true;
    return priceListID;
  }

  /**
   * Re-reads the stored row and compares it with the screen. Codes are compared after trimming. A
   * database error reports "modified".
   */
  public boolean modified()
  {
    boolean modifiedFlag = false;

    String code = "";
    int currencyID = 0;
    int restrictionType = 0;
    // For an unsaved record the comparison is with blanks. A fresh screen with no code, currency
    // index 0 (ID 0) and restriction index 0 therefore reports unmodified unless the product
    // prices changed.
    if (foundPriceList)
    {
      String query = " select Code,        " +
                     "CurrencyID,        " +
                     "RestrictionType from   " +
                     "tblPriceList where  " +
                     "ID = " + priceListID;
      try
      {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        // If the row has disappeared, the blank defaults stay and the screen is compared with
        // them.
        if (resultSet.next())
        {
          code = resultSet.getString(1);
          currencyID = resultSet.getInt(2);
          restrictionType = resultSet.getInt(3);
          if (code!=null) { code = code.trim(); }
          else            { code = ""; }
        }
        resultSet.close();
      }
      catch (Exception ex)
      {
        return true;
      }
    }

    if (!code.equals(this.code.getText().trim()))                               { modifiedFlag = true; }
    if (currencyID!=getCurrencyID((String)currency.getSelectedItem()))          { modifiedFlag = true; }
    if (restrictionType!=this.restrictionType.getSelectedIndex())               { modifiedFlag = true; }
    // Edits to product prices alone are enough to report the whole price list as modified.
    if (productPrices.modified())                                               { modifiedFlag = true; }

    return modifiedFlag;
  }

  /**
   * Overrides JPanel's method to attach the listener to each editor and to the product panel
   * instead of this panel; the panel itself does not get the listener.
   */
  public void addKeyListener(KeyListener l)
  {
    code.addKeyListener(l);
    currency.addKeyListener(l);
    restrictionType.addKeyListener(l);
    productPrices.addKeyListener(l);
  }

  /**
   * Reads the code only for the message, refuses if any customer row references this price list,
   * then deletes the product rows before the header and commits. Any failure rolls back, so a
   * refused delete removes nothing.
   */
  public static void deletePriceList(long priceListID) throws Exception
  {
    String query = "";
    String delete = "";
    String code = "";
    try
    {
      boolean assigned = false;
      PreparedStatement codeStatement = DatabaseManager.prepareStatement("db", "select Code from tblPriceList where ID = ?");
      codeStatement.setLong(1, priceListID);
      ResultSet codeResultSet = codeStatement.executeQuery();
      // If no row matches, code stays "" and the customer check and deletes still run.
      if (codeResultSet.next()) code = codeResultSet.getString(1);
      codeStatement.close();
      query = " select 0 from   " +
              "tblCustomer where  " +
              "PriceListID = " + priceListID;

      try
      {
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        if (resultSet.next())
        {
          assigned = true;
        }
        resultSet.close();
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+
          "] Database error code:" + ex.getErrorCode());
      }
      if (assigned)
      {
        // Thrown inside the try, so it reaches the generic catch below, which rolls back before
        // rethrowing.
        throw new Exception("Price list '" + code + "' has been assigned to one or more customer");
      }
      delete = " delete from tblPriceListProduct where  " +
               "PriceListID = " + priceListID;
      DatabaseManager.executeUpdate("db_statement", delete);

      delete = " delete from tblPriceList where  " +
               "ID = " + priceListID;
      DatabaseManager.executeUpdate("db_statement", delete);

      DatabaseManager.commit("db");
    }
    catch(SQLException ex)
    {
      try { DatabaseManager.rollback("db"); } catch (Exception e) { /* don't propagate */ }
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()+
        "] Database error code:" + ex.getErrorCode());
    }
    catch(Exception ex)
    {
      try { DatabaseManager.rollback("db"); } catch (Exception e) { /* don't propagate */ }
      throw ex;
    }
  }

  /**
   * Gives focus back to this panel when a dialog it opened has closed.
   */
  public void dialogClosed()
  {
    requestFocus();
  }

  public String getCode()
  {
    return code.getText();
  }

  /**
   * Returns the displayed currency name, not the code.
   */
  public String getCurrency()
  {
    return currencyName.getText();
  }

  /**
   * Goes through the ID, so a code not in the loaded list gives ID 0 and therefore "".
   */
  public String getCurrencyCode()
  {
    return getCurrencyCode(getCurrencyID((String)currency.getSelectedItem()));
  }

  /**
   * Gives "" when no currency is selected or when the currency has no symbol.
   */
  public String getCurrencySymbol()
  {
    return getCurrencySymbol(getCurrencyID((String)currency.getSelectedItem()));
  }

  /**
   * Returns the visible text, which is "" when no restriction type is selected.
   */
  public String getRestrictionType()
  {
    return (String)restrictionType.getSelectedItem();
  }
}
