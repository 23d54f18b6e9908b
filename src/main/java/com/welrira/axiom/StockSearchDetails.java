/*
 * Builds a "Find Stock" frame around a StockSearch panel, with Ok, Cancel and Clear buttons,
 * centred over Params.frame. Ok, or Enter typed in the panel, runs okayAction. It warns when the
 * panel gives a null where clause, then passes the clause to the parent's stockSearch(String)
 * through reflection. The frame is disposed only when that call succeeds. Any exception, including
 * one thrown by the parent's method, is shown in an error box over the frame.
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
 * Title:		StockSearchDetails
 * Description:	Search window around StockSearch that passes its where clause to the parent's
 *				stockSearch(String) by reflection, so the parent may be any class with that method.
 */
public class StockSearchDetails
{
	/**
	 * Can be any object, but Ok fails with an error unless its class has a public
	 * stockSearch(String). This is checked only when the search runs, not at construction.
	 */
	private Object parent;
	
	private JFrame dialog;
	private JButton okay   = new JButton("Ok");
	private JButton cancel = new JButton("Cancel");
	private JButton clear  = new JButton("Clear");
	
	private StockSearch stockSearchDetails;
	
	public StockSearchDetails(Object parent)
	{
		this.parent = parent;
		
		// The frame is made first so that the search panel's messages have an owner.
		dialog = new JFrame("Find Stock");
		stockSearchDetails = new StockSearch(this,dialog);
		stockSearchDetails.addKeyListener
		(
			new KeyAdapter()
			{
				public void keyTyped(KeyEvent ke)
				{
					// Enter is consumed and treated as Ok, so the panel's Enter and the button
					// behave the same.
					if (ke.getKeyChar() == '\n')
					{
						ke.consume();
						okayAction();
					}
				}
			}
		);
		
		// The panel is initialised before the frame is laid out, and its fields are cleared last,
		// so the frame first opens with no criteria.
		init();
		createDialog();
		stockSearchDetails.clear();
	}
	
	public void show()
	{
		// Dropdowns load on every show, not once at construction, so a reused instance reloads
		// them each time it opens.
		stockSearchDetails.loadDropdowns();
		dialog.setVisible(true);
	}
	
	private void createDialog()
	{
		dialog.setIconImage(Params.iconImage);
		dialog.addWindowListener
		(
			new WindowAdapter()
			{
				public void windowOpened(WindowEvent e)
				{
					// Gives the panel focus on opening, so its key listener receives Enter without
					// a click.
					stockSearchDetails.requestFocus();
				}
				
				public void windowClosing(WindowEvent e)
				{
					
				}
				
				public void windowClosed(WindowEvent e)
				{
					
				}
			}
		);
		
		// Buttons
		okay.setMnemonic('O');
		okay.setPreferredSize(new Dimension(80, 25));
		okay.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					okayAction();
				}
			}
		);
		
		cancel.setMnemonic('C');
		cancel.setPreferredSize(new Dimension(80, 25));
		cancel.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Disposes without searching; a later show() can make the same frame visible
					// again.
					dialog.dispose();
				}
			}
		);

		clear.setMnemonic('L');
		clear.setPreferredSize(new Dimension(80, 25));
		clear.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					stockSearchDetails.clear();
				}
			}
		);
		
		JPanel okayPanel = new JPanel();
		okayPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
		okayPanel.add(okay);
		
		JPanel cancelPanel = new JPanel();
		cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
		cancelPanel.add(cancel);
		
		JPanel clearPanel = new JPanel();
		clearPanel.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
		clearPanel.add(clear);
		
		Box buttonBox = Box.createVerticalBox();
		buttonBox.add(okayPanel);
		buttonBox.add(Box.createVerticalStrut(2));
		buttonBox.add(cancelPanel);
		buttonBox.add(Box.createVerticalStrut(5));
		buttonBox.add(clearPanel);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(buttonBox,BorderLayout.NORTH);
		
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout(5,5));
		controlPanel.add(buttonPanel,BorderLayout.NORTH);
		controlPanel.setBorder(new EmptyBorder(5,5,5,5));
		
		dialog.getContentPane().add(stockSearchDetails, BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

		dialog.pack();
		
		Point point = Params.frame.getLocation();
		int frameHeight  = Params.frame.getHeight();
		int frameWidth   = Params.frame.getWidth();
		int dialogHeight = dialog.getHeight();
		int dialogWidth  = dialog.getWidth();
				
		// Integer halves centre the dialog on the main frame. Example: frame at (100,50) sized
		// 800x600 and dialog 400x300 give a shift of (200,150), placing the dialog at (300,200).
		int translateX   = (frameWidth / 2) - (dialogWidth / 2);
		int translateY   = (frameHeight / 2) - (dialogHeight / 2);
		
		point.translate(translateX, translateY);
		dialog.setLocation(point);
	}
	
	private void init()
	{
		stockSearchDetails.init();
	}
	
	private void okayAction()
	{
		try
		{
			// A null clause means no criteria were entered, so the search would match every stock
			// record.
			String whereClause = stockSearchDetails.getWhereClause();
			
			if (whereClause == null)
			{
				int option = JOptionPane.showConfirmDialog(dialog, "No search criteria has been specified, all stock records will be found.\nDo you want to continue?", "No Search Criteria", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				
				// Choosing No, or closing the confirm box, returns with the frame still open so
				// criteria can be added.
				if (option != JOptionPane.YES_OPTION)
					return;
			}
			
			// Dispose follows the search, so a failed search leaves the frame open with its
			// criteria for another try.
			stockSearch();
			dialog.dispose();
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public void stockSearch() throws Exception
	{
		try
		{
			Class[] parameterTypes = { String.class };
			// The clause is read again here rather than passed in, so a null clause reaches the
			// parent as a null argument.
			Object[] arguments     = { stockSearchDetails.getWhereClause() };
			
			// getMethod sees only public methods, inherited ones included, so parent needs a
			// public stockSearch(String) or the caller gets "No stockSearch method found".
			Method stockSearchMethod = parent.getClass().getMethod("stockSearch", parameterTypes);
			stockSearchMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e)
		{
			throw new Exception("No stockSearch method found");
		}
		catch (IllegalAccessException e)
		{
			throw new Exception("The stockSearch method could not be accessed");
		}
		catch (InvocationTargetException e)
		{
			// Unwraps what parent's stockSearch threw, so okayAction shows that message instead
			// of the reflection wrapper.
			throw (Exception)e.getCause();
		}
	}
}
