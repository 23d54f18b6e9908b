/*
 * Drives one reusable frame that holds a POSProduct editor with Ok and Cancel, either for a new
 * product (add) or an existing one (find). Saving commits the "db" connection, or rolls it back on
 * any error, and then reports to the parent through productSaved or productAdded according to
 * mode. okayAction and closeAction end the same way: clear checkModified, dispose the frame and
 * call the parent's dialogClosed. rowID ties the dialog to a row in the parent's table and goes
 * back with productSaved, previousRecord and nextRecord.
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
 * Dialog that adds or edits one POS product in the POSProduct panel. It reports results to its
 * parent by reflection, so the parent must declare public methods named productSaved,
 * productAdded, dialogClosed, previousRecord and nextRecord with exactly the boxed parameter
 * types used below.
 */
public class POSProductDetails {

    /**
     * mode decides which parent callback follows a save: productAdded for a new product,
     * productSaved for an existing one.
     */
    private static final byte mode_ADD          = 0;
    private static final byte mode_VIEW         = 1;

    private Object            parent;
    private JFrame            dialog;
    private JButton           okay              = new JButton("Ok");
    private JButton           cancel            = new JButton("Cancel");

    private POSProduct        productDetails;
    private long              productID         = 0;
    private int               rowID             = 0;
    private byte              mode;

    /**
     * closeAction does nothing while this is false. It is cleared whenever the frame is disposed
     * and set again by add and find, so extra close events after closing are ignored.
     */
    private boolean           checkModified     = true;

    //******************************************************************************

    public POSProductDetails(Object parent) {
	this.parent = parent;
    }

    //******************************************************************************

    public void add() {
	// A new product has no row or id yet. Both stay 0 until save and productAdded fill them in.
	rowID = 0;
	productID = 0;
	mode = mode_ADD;
	checkModified = true;

	// The frame and editor are built lazily on first use and then reused.
	if (dialog == null) {
	    createDialog();
	}

	// Clearing first removes any values left from the last record shown.
	productDetails.clear();
	productDetails.add();

	dialog.setVisible(true);
    }

    //******************************************************************************

    public void find(int rowID, long productID, boolean enablePrevious, boolean enableNext) throws Exception {
	this.rowID = rowID;
	this.productID = productID;
	mode = mode_VIEW;
	checkModified = true;

	// The dialog built on the first call is reused for later records.
	if (dialog == null) {
	    createDialog();
        }

	// The flags are passed straight to the editor with the product ID.
	productDetails.find(this.productID, enablePrevious, enableNext);

	dialog.setVisible(true);
    }

    //******************************************************************************

    private void createDialog() {
	dialog = new JFrame("POS Product Details");
	dialog.setIconImage(Params.iconImage);
	// The close box must not close the frame directly; it goes through closeAction so unsaved
	// changes can be offered for saving.
	dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

	// The editor must exist before init and the layout code below use it.
	productDetails = new POSProduct(this, dialog, true);

        init();

	dialog.addWindowListener(new WindowAdapter() {
				     public void windowOpened(WindowEvent e) {
					 productDetails.requestFocus();
				     }

				     public void windowClosing(WindowEvent e) {
					 closeAction();
				     }
		                 });

	okay.setMnemonic('O');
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
					 closeAction();
				     }
	                         });

	JPanel okayPanel = new JPanel();
	okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
	okayPanel.add(okay);

	JPanel cancelPanel = new JPanel();
	cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
	cancelPanel.add(cancel);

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

	dialog.getContentPane().add(productDetails, "Center");
	dialog.getContentPane().add(controlPanel, "East");

	dialog.pack();

	// Centres the dialog on the main frame.
	Point point = Params.frame.getLocation();
	// Example: a main frame at (100, 50) sized 1000x800 and a packed dialog of 600x400 give a
	// shift of (200, 200), placing the dialog at (300, 250).
	int translateX = (Params.frame.getWidth() / 2) - (dialog.getWidth() / 2);
	int translateY = (Params.frame.getHeight() / 2) - (dialog.getHeight() / 2);
	point.translate(translateX, translateY);

	dialog.setLocation(point);
    }

    //******************************************************************************

    private void init() {
	productDetails.init();
    }

    //******************************************************************************

    private boolean modified() {
	return productDetails.modified();
    }

    //******************************************************************************

    /**
     * Cancel or the window's close box: unsaved changes are offered for saving; a No undoes any
     * uncommitted work and closes.
     */
    private void closeAction() {
	if (checkModified) {
	    if (modified() == true) {
		int option = JOptionPane.showConfirmDialog(dialog, "Do you want to save the changes made", "Save Changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		if (option == JOptionPane.YES_OPTION) {
		    // Yes hands over to okayAction and returns: a failed save leaves the frame open with
		    // the error shown, and a good one closes it there.
		    okayAction();
		    return;
		}
		try {
		    // For No, uncommitted work on "db" is rolled back before closing; a failing rollback
		    // is ignored.
		    DatabaseManager.rollback("db");
		} catch (Exception ex) {
		}
	    }
	    checkModified = false;
	    dialog.dispose();
	    dialogClosed();
	}
    }

    //******************************************************************************

    private void okayAction() {
	try {
	    save();

	    if (mode == mode_VIEW) {
		productSaved();
            }

	    if (mode == mode_ADD) {
		productAdded();
            }

            // Disposed only after a successful save; on failure the dialog stays open.
            checkModified = false;
            dialog.dispose();
            dialogClosed();
	} catch (Exception ex) {
	    JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    //******************************************************************************

    public void actionSave() throws Exception {
	save();

	if (mode == mode_VIEW) {
	    productSaved();
	}

	if (mode == mode_ADD) {
	    rowID = productAdded();
	    // Later saves of the new product go through productSaved with the row the parent gave.
	    mode = mode_VIEW;
	}
    }

    //******************************************************************************

    private void save() throws Exception {
	try {
	    // The editor's save returns the product ID, so a new product gets its ID here; the commit
	    // runs only after save returns.
	    productID = productDetails.save();

	    DatabaseManager.commit("db");
	} catch (SQLException ex) {
            try {
                DatabaseManager.rollback("db");
            } catch (Exception ex1) {
            }
	    // A database error is rolled back and rethrown with its SQL state and error code in the
	    // message; other errors are rolled back and rethrown unchanged.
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

    public void productSaved() throws Exception {
	try {
	    // getMethod matches parameter types exactly, so the parent must declare Integer, Long and
	    // five String parameters, not int or long, or "No productSaved method found" is thrown.
	    Class params[] = { Integer.class, Long.class, String.class, String.class, String.class, String.class, String.class };
	    Object paramsObj[] = { new Integer(rowID), new Long(productID),
				   productDetails.getProductCode(), productDetails.getDescription(),
				   productDetails.getSupplierName(), productDetails.getBrandName(),
				   productDetails.getProductCategoryName() };
	    Method productSavedMethod = parent.getClass().getMethod("productSaved", params);
	    productSavedMethod.invoke(parent, paramsObj);
	} catch (NoSuchMethodException ex) {
            throw new Exception("No productSaved method found");
	} catch (IllegalAccessException ex) {
            throw new Exception("The productSaved method could not be accessed");
        } catch (InvocationTargetException ex) {
	    // The exception the parent threw is rethrown so its own message reaches the error dialog.
	    throw (Exception)ex.getCause();
	}
    }

    //******************************************************************************

    public int productAdded() throws Exception {
	try {
	    Class params[] = { Long.class, String.class, String.class, String.class, String.class, String.class };
	    Object paramsObj[] = { new Long(productID),
				   productDetails.getProductCode(), productDetails.getDescription(),
				   productDetails.getSupplierName(), productDetails.getBrandName(),
				   productDetails.getProductCategoryName() };
	    Method productAddedMethod = parent.getClass().getMethod("productAdded", params);
	    // The parent returns the row where it placed the new product, as an Integer.
	    return ((Integer)productAddedMethod.invoke(parent, paramsObj)).intValue();
	} catch (NoSuchMethodException ex) {
            throw new Exception("No productAdded method found");
	} catch (IllegalAccessException ex) {
            throw new Exception("The productAdded method could not be accessed");
        } catch (InvocationTargetException ex) {
	    throw (Exception)ex.getCause();
	}
    }

    //******************************************************************************

    private void dialogClosed() {
	// A missing or failing dialogClosed on the parent is only printed.
	try {
	    // The parent's dialogClosed is looked up with no parameters.
	    Method dialogClosedMethod = parent.getClass().getMethod("dialogClosed");
	    dialogClosedMethod.invoke(parent);
	} catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //******************************************************************************

    public void previousRecord() throws Exception {
	try {
	    Class params[] = { POSProductDetails.class, Integer.class };
	    // The dialog passes itself so the parent can call find on this same frame for the
	    // neighbouring row. A missing method is not caught here, and its exception reaches the
	    // caller.
	    Object paramsObj[] = { this, new Integer(rowID) };
	    Method previousRecordMethod = parent.getClass().getMethod("previousRecord", params);
	    previousRecordMethod.invoke(parent, paramsObj);
	} catch (InvocationTargetException ex) {
	    throw (Exception)ex.getCause();
        }
    }

    //******************************************************************************

    public void nextRecord() throws Exception {
	try {
	    Class params[] = { POSProductDetails.class, Integer.class };
	    Object paramsObj[] = { this, new Integer(rowID) };
	    Method nextRecordMethod = parent.getClass().getMethod("nextRecord", params);
	    nextRecordMethod.invoke(parent, paramsObj);
	} catch (InvocationTargetException ex) {
	    throw (Exception)ex.getCause();
        }
    }
}
