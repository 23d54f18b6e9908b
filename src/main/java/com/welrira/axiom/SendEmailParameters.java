/*
 * Carries the settings of one email from where it is composed to where it is sent. The constructor
 * sets all thirteen fields once, and there are no setters, so only the getters read them back. The
 * attachments Vector is kept and returned as the same reference, so changes made through it by
 * either side are seen by the other.
 */
package com.welrira.axiom;

import java.util.Vector;

/**
 * Title:		SendEmailParameters
 * Description:	The details of one email as composed in the EmailParameterDialog, handed to the
 *				sendEmail(SendEmailParameters) method of the dialog's parent.
 */
class SendEmailParameters
{
	private String	fromName;
	private String	fromList;
	private String	toList;
	private String	ccList;
	private String	bccList;
	private String	subject;
	private String	message;
	/**
	 * A raw Vector, so this class does not fix the type of its elements.
	 */
	private Vector	attachments;
	private int		importanceType;
	private String	standardLetterName;
	private boolean	useOutlook;
	private String	outlookAccount;
	private long	contactID;

	/**
	 * Takes each argument as given, with no checks, so nulls and empty strings are kept and later
	 * returned by the getters.
	 */
	SendEmailParameters(String fromName, String fromList, String toList, String ccList, String bccList,
			String subject, String message, Vector attachments, int importanceType, String standardLetterName,
			boolean useOutlook, String outlookAccount, long contactID)
	{
		this.fromName = fromName;
		this.fromList = fromList;
		this.toList = toList;
		this.ccList = ccList;
		this.bccList = bccList;
		this.subject = subject;
		this.message = message;
		this.attachments = attachments;
		this.importanceType = importanceType;
		this.standardLetterName = standardLetterName;
		this.useOutlook = useOutlook;
		this.outlookAccount = outlookAccount;
		this.contactID = contactID;
	}

	public String getFromName()
	{
		return fromName;
	}

	public String getFromList()
	{
		return fromList;
	}

	public String getToList()
	{
		return toList;
	}

	public String getCCList()
	{
		return ccList;
	}

	public String getBCCList()
	{
		return bccList;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the stored Vector itself, not a copy.
	 */
	public Vector getAttachments()
	{
		return attachments;
	}

	public int getImportanceType()
	{
		return importanceType;
	}

	public String getStandardLetterName()
	{
		return standardLetterName;
	}

	public boolean getUseOutlook()
	{
		return useOutlook;
	}

	public String getOutlookAccount()
	{
		return outlookAccount;
	}

	public long getContactID()
	{
		return contactID;
	}
}
