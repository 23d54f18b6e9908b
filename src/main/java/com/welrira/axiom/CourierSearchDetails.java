/*
 * Hosts a CourierSearch form in its own window with Ok, Cancel and Clear buttons. On Ok it passes
 * the form's where clause to the owner object's courierSearch(String) method, which is looked up
 * by reflection at run time. The constructor builds the form, wires Enter in any field to the Ok
 * action, loads and clears the form, and builds the window; show reloads the courier list before
 * making the window visible. Ok asks for confirmation when no criteria are entered, and the window
 * closes only after the owner's search returns without an exception.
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

public class CourierSearchDetails
{
	/**
	 * Receives the search; its class must declare or inherit a public courierSearch(String)
	 * method, because getMethod finds only public methods.
	 */
	private Object parent;
	private JFrame dialog;
    private JButton okay = new JButton("Ok");
    private JButton cancel = new JButton("Cancel");
    private JButton clear = new JButton("Clear");
	private CourierSearch courierSearchDetails;
	
	public CourierSearchDetails(Object parent)
	{
		this.parent = parent;
		courierSearchDetails = new CourierSearch(this, dialog);
		courierSearchDetails.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent ke)
			{
				// Enter typed in any form field runs the Ok action, and consume stops the key from
				// being processed further by the field.
				if (ke.getKeyChar() == '\n')
				{
					ke.consume();
					okayAction();
				}
			}
		});
		init();
		createDialog();
		courierSearchDetails.clear();
	}
	
	/**
	 * Reloads the courier list on each showing, so the dropdown reflects tblCourier at that
	 * moment.
	 */
	public void show()
	{
		courierSearchDetails.loadDropdowns();
		dialog.setVisible(true);
	}
	
    private void createDialog()
    {
        dialog = new JFrame("Find Courier(s)");
        dialog.setIconImage(Params.iconImage);
        dialog.addWindowListener(new WindowAdapter()
        {
            // Puts focus in the name box once the window first opens.
            public void windowOpened(WindowEvent e)
            {
                courierSearchDetails.requestFocus();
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
                // Closes the window without running a search.
                dialog.dispose();
            }
        });
        clear.setMnemonic('L');
        clear.setPreferredSize(new Dimension(80, 25));
        clear.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                courierSearchDetails.clear();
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

        dialog.getContentPane().add(courierSearchDetails, BorderLayout.CENTER);
        dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
        dialog.pack();

        // Centres the window over Params.frame. For example, an 800x600 frame at (100,50) and a
        // 400x200 window give offsets of 800/2-400/2 = 200 and 600/2-200/2 = 200, placing the
        // window at (300,250).
        Point point = Params.frame.getLocation();
        int frameHeight = Params.frame.getHeight();
        int frameWidth = Params.frame.getWidth();
        int dialogHeight = dialog.getHeight();
        int dialogWidth = dialog.getWidth();
        int translateX = frameWidth / 2 - dialogWidth / 2,
            translateY = frameHeight / 2 - dialogHeight / 2;
        point.translate(translateX, translateY);
        dialog.setLocation(point);
    }

    private void init()
    {
		courierSearchDetails.init();
    }
    
    /**
     * A null where clause means no criteria, so the user must answer Yes before every courier is
     * searched.
     */
    private void okayAction()
    {
        try
        {
            if (courierSearchDetails.getWhereClause() == null)
            {
                int option = JOptionPane.showConfirmDialog(dialog,
					"No search criteria has been specified, " +
					"all courier records will be found.\n" +
                    "Do you want to continue?",
                    "No Search Criteria",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                if (option != JOptionPane.YES_OPTION)
                    return;
            }
            courierSearch();
            // Reached only when the search returned normally; any exception shows an error and
            // leaves the window open.
            dialog.dispose();
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Calls the owner's courierSearch(String) with the current where clause, which may be null,
     * and builds that clause again from the form. Lookup and access failures become Exceptions
     * with a short message.
     */
    public void courierSearch()
		throws Exception
	{
		try
		{
			Class[] parameterTypes = {String.class};
			Object[] arguments = {courierSearchDetails.getWhereClause()};
			Method courierSearchMethod =
				parent.getClass().getMethod("courierSearch", parameterTypes);
			courierSearchMethod.invoke(parent, arguments);
		}
		catch (NoSuchMethodException e)
		{
			throw new Exception("No courierSearch method found");
		}
		catch (IllegalAccessException e)
		{
			throw new Exception("The courierSearch method could not be accessed");
		}
		catch (InvocationTargetException e)
		{
			// Unwraps the exception thrown inside the owner's method, so callers see it rather
			// than the reflection wrapper.
			throw (Exception)e.getCause();
		}
	}
}
