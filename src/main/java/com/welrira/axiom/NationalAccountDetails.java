/*
 * Wraps a NationalAccount panel in a JFrame that either starts a blank record (add) or loads an
 * existing one (find), and turns Ok, Cancel and window closing into a save-or-discard choice. A
 * save goes through the panel's save and a commit on the shared "db" connection, rolling back on
 * any failure, and then reports the id and fields to the parent; a discard rolls back "db",
 * disposes the frame and calls the parent's dialogClosed. The panel is created only in
 * createDialog, so add or find must run before actionSave or any callback. rowID,
 * nationalAccountID and mode are set by add and find and read by the save paths. checkModified
 * stops a second prompt once a branch has disposed the frame.
 */
package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog that adds or edits one national account (the NationalAccount panel). It reports results
 * to its parent by reflection, so the parent must declare public methods named
 * nationalAccountSaved, nationalAccountAdded, dialogClosed, previousRecord and nextRecord with
 * exactly the boxed parameter types used below.
 */
public class NationalAccountDetails {

    /**
     * okayAction and actionSave choose the parent callback by this value: add mode reports through
     * nationalAccountAdded, view mode through nationalAccountSaved.
     */
    private static final byte mode_ADD          = 0;
    private static final byte mode_VIEW         = 1;

    private Object            parent;
    private JFrame            dialog;
    private JButton           okay              = new JButton("Ok");
    private JButton           cancel            = new JButton("Cancel");

    /**
     * Null until createDialog runs, which happens first in add and, for the first record, in find.
     */
    private NationalAccount   nationalAccountDetails;
    private long              nationalAccountID = 0;
    /**
     * The parent's row for this record, handed back in nationalAccountSaved, previousRecord and
     * nextRecord; 0 for a new account until actionSave stores the row id the parent returns.
     */
    private int               rowID             = 0;
    private byte              mode;

    /**
     * True while closing should still offer to save. Each discard branch sets it false before
     * dispose, so the windowClosed that dispose triggers finds it false and does not prompt again.
     */
    private boolean           checkModified     = true;

    //******************************************************************************

    public NationalAccountDetails(Object parent) {
	this.parent = parent;
    }

    //******************************************************************************

    public void add() {
	// A new national account has no row or id yet. Both stay 0 until save and
	// nationalAccountAdded fill them in.
	rowID = 0;
	nationalAccountID = 0;
	mode = mode_ADD;
	checkModified = true;

	// Every add builds a new frame and panel; only find reuses an existing one.
	createDialog();

	nationalAccountDetails.clear();

	// Adds the nationalAccountDetails to the dialog
	nationalAccountDetails.add();

	// A JFrame does not block here, so add returns at once and saving happens later from the
	// buttons or window events.
	dialog.setVisible(true);
    }

    //******************************************************************************

    public void find(int rowID, long nationalAccountID, boolean enablePrevious, boolean enableNext) throws Exception {
	this.rowID = rowID;
	this.nationalAccountID = nationalAccountID;
	mode = mode_VIEW;
	// Reset because an earlier discard left it false, and the reused frame must prompt again on
	// its next close.
	checkModified = true;

	// The dialog built on the first call is reused for later records; only the loaded national account
	// changes.
	if (dialog == null) {
	    createDialog();
        }

	// Loads the national account into the nationalAccountDetails
	nationalAccountDetails.find(this.nationalAccountID, enablePrevious, enableNext);

	dialog.setVisible(true);
    }

    //******************************************************************************

    private void createDialog() {
	// New buttons on each call mean the listeners added below go onto fresh buttons, and do not
	// pile up when add builds a second dialog.
	okay = new JButton("Ok");
	cancel = new JButton("Cancel");
	dialog = new JFrame("National Account Details");
	dialog.setIconImage(Params.iconImage);
	// Closing is left to windowClosing. The frame is disposed only after the choice, and choosing
	// Yes when the save fails leaves it open with the error shown.
	dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

	nationalAccountDetails = new NationalAccount(this, dialog, true);

        init();

	dialog.addWindowListener(new WindowAdapter() {
				     public void windowOpened(WindowEvent e) {
					 // Focus goes to the panel as soon as the frame first opens.
					 nationalAccountDetails.requestFocus();
				     }

				     public void windowClosing(WindowEvent e) {
					 // Same save-or-discard logic as Cancel below. Without changes the frame
					 // simply closes.
					 if (checkModified) {
					     if (modified() == true) {
						 int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

						 if (option == JOptionPane.YES_OPTION) {
						     okayAction();
                                                 } else {
                                                     try {
                                                         // Rolls back the whole shared "db" connection, so
                                                         // anything uncommitted on it is dropped, not only
                                                         // this dialog's work. A rollback failure is ignored
                                                         // so the close still goes ahead.
                                                         DatabaseManager.rollback("db");
                                                     } catch (Exception ex) {
                                                     }
                                                     checkModified = false;
                                                     dialog.dispose();
						     dialogClosed();
                                                 }
					     } else {
						 checkModified = false;
						 dialog.dispose();
						 dialogClosed();
                                             }
                                         }
				      }

				      public void windowClosed(WindowEvent e) {
					  // Only acts if the frame was disposed with checkModified still true. The
					  // discard branches clear the flag first, so for them this handler does
					  // nothing.
					  if (checkModified) {
					      if (modified() == true) {
						  int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

						  if (option == JOptionPane.YES_OPTION) {
						      okayAction();
                                                  } else {
                                                      try {
                                                          DatabaseManager.rollback("db");
                                                      } catch (Exception ex) {
                                                      }
                                                      checkModified = false;
                                                      dialog.dispose();
						      dialogClosed();
                                                  }
					      } else {
						  checkModified = false;
						  dialog.dispose();
						  dialogClosed();
					      }
                                          }
				      }
		                      });


	okay.setMnemonic('O');
	// Both buttons get the same 80 by 25 size so the stacked Ok and Cancel line up.
	okay.setPreferredSize(new Dimension(80, 25));
	okay.addActionListener(new ActionListener() {
				   public void actionPerformed(ActionEvent ae) {
				       okayAction();
				   }
	                       });

	cancel.setMnemonic('C');
	cancel.setPreferredSize(new Dimension(80, 25));
	cancel.addActionListener(new ActionListener() {
				     public void actionPerformed(ActionEvent ae) {
					 if (checkModified) {
					     if (modified() == true) {
						 int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

						 if (option == JOptionPane.YES_OPTION) {
						     okayAction();
                                                 } else {
                                                     try {
                                                         DatabaseManager.rollback("db");
                                                     } catch (Exception ex) {
                                                     }
                                                     checkModified = false;
                                                     dialog.dispose();
						     dialogClosed();
                                                 }
					     } else {
						 checkModified = false;
						 dialog.dispose();
						 dialogClosed();
                                             }
                                         }
				     }
	                         });

	JPanel okayPanel = new JPanel();
	okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
	okayPanel.add(okay);

	JPanel cancelPanel = new JPanel();
	cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
	cancelPanel.add(cancel);

	// Ok sits above Cancel with a 2-pixel gap. Because the box is in the north of the east panel,
	// the buttons stay at the top when the dialog is taller.
	Box buttonBox = Box.createVerticalBox();
	buttonBox.add(okayPanel);
	buttonBox.add(Box.createVerticalStrut(2));
	buttonBox.add(cancelPanel);

	JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new BorderLayout());
	buttonPanel.add(buttonBox, "North");

	JPanel controlPanel = new JPanel();
	controlPanel.setLayout(new BorderLayout(5, 5));
	controlPanel.add(buttonPanel, "North");
        controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

	dialog.getContentPane().add(nationalAccountDetails, "Center");
	dialog.getContentPane().add(controlPanel, "East");

	// Packing first gives the frame its real size, which the centring below relies on.
	dialog.pack();

	// Ensures the dialog is centred relative to the frame
	Point point = Params.frame.getLocation();
	int frameHeight = Params.frame.getHeight();
	int frameWidth = Params.frame.getWidth();
	int dialogHeight = dialog.getHeight();
	int dialogWidth = dialog.getWidth();

	// Offsets from the main frame's top-left corner. For a frame at (100, 50) of 800 by 600 and a
	// dialog of 400 by 300, the offsets are 200 and 150, placing the dialog at (300, 200).
	int translateX = (frameWidth / 2) - (dialogWidth / 2);
	int translateY = (frameHeight / 2) - (dialogHeight / 2);
	point.translate(translateX, translateY);

	dialog.setLocation(point);
    }

    //******************************************************************************

    private void init() {
	nationalAccountDetails.init();
    }

    //******************************************************************************

    private boolean modified() {
	boolean modifiedFlag = false;

	// Only the panel's own modified flag decides whether a close prompts.
	if (nationalAccountDetails.modified() == true) {
	    modifiedFlag = true;
        }

	return modifiedFlag;
    }

    //******************************************************************************

    private void okayAction() {
	try {
	    // save commits before the parent is told. If the callback then throws, the data stays
	    // committed but the frame stays open with the error.
	    save();

	    if (mode == mode_VIEW) {
		nationalAccountSaved();
            }

	    if (mode == mode_ADD) {
		// The row id returned in add mode is not kept here, because the frame is disposed straight
		// after.
		nationalAccountAdded();
            }

            dialog.dispose();
	} catch (Exception ex) {
	    JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    //******************************************************************************

    public void actionSave() throws Exception {
	try {
            // Unlike okayAction, the frame stays open and errors go to the caller, so the user can
            // save again in the same dialog.
            save();

	    if (mode == mode_VIEW) {
		nationalAccountSaved();
            }

	    if (mode == mode_ADD) {
		rowID = nationalAccountAdded();
                // After the first save of a new national account, later saves go through nationalAccountSaved
                // with the row id returned by the parent instead of adding the national account again.
                mode = mode_VIEW;
            }
	} catch (Exception ex) {
	    // Rethrown unchanged; the caller shows the message.
	    throw ex;
        }
    }

    //******************************************************************************

    private void save() throws Exception {
	try {
	    // The id returned here replaces nationalAccountID, which is 0 for a new national account. The commit is
	    // reached only if save() succeeds.
	    nationalAccountID = nationalAccountDetails.save();

	    // Correctly terminates the database transactions
	    DatabaseManager.commit("db");
	} catch (SQLException ex) {
            // Both catches roll back first. A SQLException is rewrapped with its SQL state and
            // vendor code; any other exception passes through as thrown.
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex1) {
            }
	    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex1) {
            }
	    throw ex;
        }
    }

    //******************************************************************************

    public void nationalAccountSaved() throws Exception {
	// CALL THE parent METHOD nationalAccountSaved HERE
	// Execute the method
	try {
	    // getMethod matches these classes exactly, so a parent declaring primitive int or long
	    // parameters is not found.
	    Class params[] = { Integer.class, Long.class, String.class, String.class, String.class };
	    Object paramsObj[] = { new Integer(rowID), new Long(nationalAccountID), nationalAccountDetails.getNationalAccountName(),
				   nationalAccountDetails.getHeadOffice(), nationalAccountDetails.getAccountManager() };
	    // The parameter classes must match the parent's signature exactly: (Integer, Long, String,
	    // String, String). Otherwise this fails with "No nationalAccountSaved method found".
	    Method nationalAccountSavedMethod = parent.getClass().getMethod("nationalAccountSaved", params);
	    nationalAccountSavedMethod.invoke(parent, paramsObj);
	} catch (NoSuchMethodException ex) {
            throw new Exception("No nationalAccountSaved method found");
	} catch (IllegalAccessException ex) {
            throw new Exception("The nationalAccountSaved method could not be accessed");
        } catch (InvocationTargetException ex) {
	    // The parent's own exception is rethrown in place of the reflection wrapper, so callers
	    // see its message.
	    throw (Exception)ex.getCause();
	}
    }

    //******************************************************************************

    public int nationalAccountAdded() throws Exception {
	// CALL THE parent METHOD nationalAccountAdded HERE
	// Execute the method
	try {
	    // Same exact matching as nationalAccountSaved, here with Long first and no row id.
	    Class params[] = { Long.class, String.class, String.class, String.class };
	    Object paramsObj[] = { new Long(nationalAccountID), nationalAccountDetails.getNationalAccountName(),
				   nationalAccountDetails.getHeadOffice(), nationalAccountDetails.getAccountManager() };
	    Method nationalAccountAddedMethod = parent.getClass().getMethod("nationalAccountAdded", params);
	    // The parent must return an Integer row id.
	    return ((Integer)nationalAccountAddedMethod.invoke(parent, paramsObj)).intValue();
	} catch (NoSuchMethodException ex) {
            throw new Exception("No nationalAccountAdded method found");
	} catch (IllegalAccessException ex) {
            throw new Exception("The nationalAccountAdded method could not be accessed");
        } catch (InvocationTargetException ex) {
	    throw (Exception)ex.getCause();
	}
    }

    //******************************************************************************

    // Called when the dialog closes

    private void dialogClosed() {
	try {
	    // Execute the method
	    Class params[] = {};
	    Object paramsObj[] = {};
	    Method dialogClosedMethod = parent.getClass().getMethod("dialogClosed", params);
	    dialogClosedMethod.invoke(parent, paramsObj);
	} catch (NoSuchMethodException ex) {
            ex.printStackTrace();
	} catch (IllegalAccessException ex) {
            ex.printStackTrace();
	} catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
    }

    //******************************************************************************

    public void previousRecord() throws Exception {
	try {
	    // Execute the method
	    Class params[] = { NationalAccountDetails.class, Integer.class };
	    // Passes this dialog and the current row so the parent can load the neighbouring national account,
	    // presumably by calling find on it. Reflection failures are rethrown unchanged.
	    Object paramsObj[] = { this, new Integer(rowID) };
	    // Unlike the save callbacks, reflection failures here reach the caller as the original
	    // NoSuchMethodException or IllegalAccessException, not a reworded message.
	    Method previousRecordMethod = parent.getClass().getMethod("previousRecord", params);
	    previousRecordMethod.invoke(parent, paramsObj);
	} catch (NoSuchMethodException ex) {
            throw ex;
	} catch (IllegalAccessException ex) {
            throw ex;
	} catch (InvocationTargetException ex) {
	    throw (Exception)ex.getCause();
        }
    }

    //******************************************************************************

    public void nextRecord() throws Exception {
	try {
	    // Execute the method
	    Class params[] = { NationalAccountDetails.class, Integer.class };
	    // Same call shape as previousRecord; the parent receives this dialog and the current
	    // rowID.
	    Object paramsObj[] = { this, new Integer(rowID) };
	    Method nextRecordMethod = parent.getClass().getMethod("nextRecord", params);
	    nextRecordMethod.invoke(parent, paramsObj);
	} catch (NoSuchMethodException ex) {
            throw ex;
	} catch (IllegalAccessException ex) {
            throw ex;
	} catch (InvocationTargetException ex) {
	    throw (Exception)ex.getCause();
        }
    }
}
