package com.welrira.axiom;

import com.welrira.utils.EscapeDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Title:		Report
 * Description:	Base of the reports drawn straight onto A4 pages (the address label reports). A
 *				subclass draws each page in drawReport in paper coordinates (1/72 inch from the
 *				paper's corner, margins included) and sets numPages when it has more than one.
 *				Reports are printed, or previewed on screen. Where the machine has no printer a
 *				print job is written to a PostScript file in the temporary directory instead.
 */
abstract class Report implements Printable, Pageable
{
	protected int	lineSpacing;
	protected int	Xorigin;
	protected int	Yorigin;
	protected int	numPages	= 1;

	// A4 in 1/72 inch
	private static final double	paperWidth	= 595.28;
	private static final double	paperHeight	= 841.89;

	protected abstract void drawReport(Graphics2D g2, int pageNumber);

	public int getNumberOfPages()
	{
		return numPages;
	}

	public PageFormat getPageFormat(int pageIndex)
	{
		Paper paper = new Paper();
		paper.setSize(paperWidth, paperHeight);
		paper.setImageableArea(0, 0, paperWidth, paperHeight);

		PageFormat pageFormat = new PageFormat();
		pageFormat.setPaper(paper);

		return pageFormat;
	}

	public Printable getPrintable(int pageIndex)
	{
		return this;
	}

	public int print(Graphics g, PageFormat pageFormat, int pageIndex)
	{
		if ((pageIndex < 0) || (pageIndex >= numPages)) return NO_SUCH_PAGE;

		drawReport((Graphics2D) g, pageIndex);

		return PAGE_EXISTS;
	}

	/**
	 * Print the report after the print dialog.
	 * @return the file written when there is no printer, else null
	 */
	public File print(String documentName) throws Exception
	{
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPageable(this);

		return print(job, documentName, true);
	}

	/**
	 * Show the pages of the report in a dialog.
	 */
	public void preview(EscapeDialog owner, String title)
	{
		JPanel pagesPanel = new JPanel();
		pagesPanel.setLayout(new GridLayout(0, 1, 0, 10));

		for (int page = 0; page < numPages; page++)
		{
			BufferedImage image = new BufferedImage((int) paperWidth, (int) paperHeight, BufferedImage.TYPE_INT_RGB);

			Graphics2D g2 = image.createGraphics();
			g2.setColor(Color.white);
			g2.fillRect(0, 0, image.getWidth(), image.getHeight());
			g2.setColor(Color.black);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			drawReport(g2, page);
			g2.dispose();

			JLabel pageLabel = new JLabel(new ImageIcon(image));
			pageLabel.setBorder(new LineBorder(Color.gray));
			pagesPanel.add(pageLabel);
		}

		pagesPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		JScrollPane pagesPane = new JScrollPane(pagesPanel);
		pagesPane.setPreferredSize(new Dimension((int) paperWidth + 40, 700));
		pagesPane.getVerticalScrollBar().setUnitIncrement(20);

		EscapeDialog dialog = new EscapeDialog(owner, title, true);
		dialog.getContentPane().add(pagesPane);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	/**
	 * Run a print job that has its pages set, on the chosen (or default) printer. With no printer
	 * on the machine the pages are written to a PostScript file in the temporary directory.
	 * @return the file written, or null when printed on a printer
	 */
	static File print(PrinterJob job, String documentName, boolean showDialog) throws Exception
	{
		job.setJobName(documentName);

		if (PrintServiceLookup.lookupPrintServices(null, null).length > 0)
		{
			if (!showDialog || job.printDialog()) job.print();
			return null;
		}

		StreamPrintServiceFactory[] factories = PrinterJob.lookupStreamPrintServices("application/postscript");

		if (factories.length == 0) throw new Exception("No printer has been found");

		File file = File.createTempFile(documentName + " ", ".ps");

		OutputStream output = new FileOutputStream(file);
		try
		{
			job.setPrintService(factories[0].getPrintService(output));
			job.print();
		}
		finally
		{
			output.close();
		}

		return file;
	}
}
