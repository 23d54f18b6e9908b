/*
 * Builds a frame around a PalletServiceCompanySearch panel, with Ok, Cancel and Clear buttons
 * stacked on its right, and centres it over Params.frame. Ok, or Enter typed in the panel, asks
 * for confirmation when the panel gives no where clause. It then hands the clause to the parent's
 * palletServiceCompanySearch(String), found by reflection, and closes the frame. Errors are shown
 * over the frame, which stays open. The constructor makes the frame, then the panel, then lays
 * them out; show reloads the panel's dropdowns before each display.
 */
package com.welrira.axiom;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Frame that hosts a PalletServiceCompanySearch. On Ok it passes the where clause to the parent's
 * public palletServiceCompanySearch(String) method, found by reflection.
 */
public class PalletServiceCompanySearchDetails

{
	/**
	 * The only thing required of the parent is a public palletServiceCompanySearch(String) method,
	 * looked up again on every search.
	 */
	private Object parent;
	private JFrame dialog;

	// Dialog control buttons.

	private JButton okay = new JButton("Ok");
	private JButton cancel = new JButton("Cancel");
	private JButton clear = new JButton("Clear");

	/**
	 * Supplies the where clause; a null clause means no criteria were entered.
	 */
	private PalletServiceCompanySearch palletServiceCompanySearchDetails;

	public PalletServiceCompanySearchDetails(Object parent)

	{
		this.parent = parent;
		// The frame is made first, so the search panel reports its errors over it.
		dialog = new JFrame("Find Pallet Service Companies");
	
		palletServiceCompanySearchDetails = new PalletServiceCompanySearch(this, dialog);		

		palletServiceCompanySearchDetails.addKeyListener(new KeyAdapter()

		{
			public void keyTyped(KeyEvent ke)

			{
				// Enter typed in the panel acts as Ok; consuming it keeps the key from being
				// handled further.
				if (ke.getKeyChar() == '\n')

				{
					ke.consume();
					okayAction();
				}
			}
		});
	
		init();
	
		createDialog();

		// Criteria are cleared only here and by the Clear button, so a frame that is shown again
		// keeps the last search's criteria.
		palletServiceCompanySearchDetails.clear();
	}

	public void show()

	{
		// Dropdowns are reloaded on every show, not once, so lookup values added since the last
		// opening appear.
		palletServiceCompanySearchDetails.loadDropdowns();
		
		dialog.setVisible(true);
	}

	private void createDialog()

	{
		dialog.setIconImage(Params.iconImage);
	
		dialog.addWindowListener(new WindowAdapter()

		{
			public void windowOpened(WindowEvent e)
			
			{
				palletServiceCompanySearchDetails.requestFocus();
			}

			public void windowClosing(WindowEvent e)
			{
			}

			public void windowClosed(WindowEvent e)
			{
			}
		});

	
		okay.setMnemonic('O');
		okay.setPreferredSize(new Dimension(80, 25));
	
		okay.addActionListener(new ActionListener()
		
		{
			public void actionPerformed(ActionEvent ae)

			{
				okayAction();
			}
		});
	
		cancel.setMnemonic('C');
		cancel.setPreferredSize(new Dimension(80, 25));
	
		cancel.addActionListener(new ActionListener()
		
		{
			public void actionPerformed(ActionEvent ae)
			
			{
				// Dispose hides the frame but keeps this object, so a later show redisplays it.
				dialog.dispose();
			}
		});


		clear.setMnemonic('L');
		clear.setPreferredSize(new Dimension(80, 25));
	
		clear.addActionListener(new ActionListener()
		
		{
			public void actionPerformed(ActionEvent ae)
			
			{
				palletServiceCompanySearchDetails.clear();
			}
		});

		JPanel okayPanel = new JPanel();
		okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		okayPanel.add(okay);
	
		JPanel cancelPanel = new JPanel();
		cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		cancelPanel.add(cancel);

		JPanel clearPanel = new JPanel();
		clearPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		clearPanel.add(clear);

		Box buttonBox = Box.createVerticalBox();

		buttonBox.add(okayPanel);
		buttonBox.add(Box.createVerticalStrut(2));
		buttonBox.add(cancelPanel);
		buttonBox.add(Box.createVerticalStrut(5));
		buttonBox.add(clearPanel);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(buttonBox, BorderLayout.NORTH);
	
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout(5, 5));
		controlPanel.add(buttonPanel, BorderLayout.NORTH);
		controlPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		dialog.getContentPane().add(palletServiceCompanySearchDetails, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
	
		// Packing first gives the frame its real size, which the centring below depends on.
		dialog.pack();
	
		Point point = Params.frame.getLocation();

		// Calculate the translation amounts, so that the dialog can be centered.
		
		int frameHeight = Params.frame.getHeight();
		int frameWidth = Params.frame.getWidth();
		
		int dialogHeight = dialog.getHeight();
		int dialogWidth = dialog.getWidth();
		
		// For example, a 1000 by 800 main frame and a 400 by 300 dialog give offsets of 300 and
		// 250 from the main frame's top-left corner.
		int translateX = (frameWidth/2) - (dialogWidth/2);
		int translateY = (frameHeight/2) - (dialogHeight/2);
		
		// Apply translation and position dialog.
		
		point.translate(translateX, translateY);
		dialog.setLocation(point);
	}

	private void init()

	{
		palletServiceCompanySearchDetails.init();
	}

	private void okayAction()

	{
		try
		
		{
			// No criteria means every record will be found.
			
			if (palletServiceCompanySearchDetails.getWhereClause() == null) 

			{			
				// Ask if it's OK to do this.	 

				int option = JOptionPane.showConfirmDialog(dialog, "No search criteria has been specified, all pallet service company records will be found.\nDo you want to continue?", "No Search Criteria", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE); 
				// Any answer other than Yes, including closing the confirmation box, returns
				// without searching and leaves the frame open.
				if (option != JOptionPane.YES_OPTION) return;
		    }
			
			palletServiceCompanySearch();
			
			// Reached only when the search returned normally; after an exception the frame stays
			// open with the error shown.
			dialog.dispose();
		}
		
		catch(Exception ex)
		
		{
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	
	public void palletServiceCompanySearch() throws Exception
	
	{
		try
		
		{
			Class[] parameterTypes = {String.class};
			Object[] arguments = {palletServiceCompanySearchDetails.getWhereClause()};
			
			// getMethod finds only public methods, inherited ones included, with exactly one
			// String parameter.
			Method palletServiceCompanySearchMethod = parent.getClass().getMethod("palletServiceCompanySearch", parameterTypes);
			
			palletServiceCompanySearchMethod.invoke(parent, arguments);
		}
	
		catch (NoSuchMethodException e)
		
		{
			throw new Exception("No palletServiceCompanySearch method found");	
		}
		
		catch (IllegalAccessException e)
		
		{
			throw new Exception("The palletServiceCompanySearch method could not be accessed");	
		}
		
		catch (InvocationTargetException e)
		
		{
			// The parent's own exception is rethrown unwrapped, so okayAction shows its message
			// rather than the reflection wrapper's.
			throw (Exception)e.getCause();
		}
	}
}
