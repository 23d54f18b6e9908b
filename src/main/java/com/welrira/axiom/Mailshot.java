package com.welrira.axiom;

import java.util.Vector;

import javax.swing.JFrame;

/**
 * Title:		Mailshot
 * Description:	An email or letter mailshot (EntityMailshot) to several contacts of one record
 *				(a customer or a warehouse) at one address. Each contact row is
 *				[Long contactID, String label, String email address].
 */
class Mailshot extends EntityMailshot
{
	Mailshot(Object parent, JFrame parentFrame, byte mode, byte parentType, long parentID, long addressID,
			Vector<Vector<Object>> contactDetails)
	{
		super(parent, mode, parentType, getContactDetails(parentID, addressID, contactDetails));
	}

	private static Vector<Vector<Object>> getContactDetails(long parentID, long addressID,
			Vector<Vector<Object>> contactDetails)
	{
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();

		for (int i = 0; i < contactDetails.size(); i++)
		{
			Vector<Object> row = new Vector<Object>();
			row.addElement(Long.valueOf(parentID));
			row.addElement(Long.valueOf(addressID));
			row.addAll(contactDetails.elementAt(i));
			rows.addElement(row);
		}

		return rows;
	}
}
