package com.welrira.axiom;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.util.Vector;

class MultiAddressLabelReport extends Report
{
 private AddressLabelSheet sheet;
 private int offsetRow, offsetColumn;
 private Font labelFont;
 private Vector addresses;
 
 private int numberOfRows, numberOfColumns;
 private int labelsPerPage, page1LabelsPerPage;
  
 MultiAddressLabelReport(AddressLabelSheet sheet, int offsetRow, int offsetColumn, Font labelFont, Vector addresses)
 { 
  this.sheet = sheet;
  this.offsetRow = offsetRow;
  this.offsetColumn = offsetColumn;
  this.labelFont = labelFont;
  this.addresses = addresses;
  // set line spacing based on the label font
  this.lineSpacing = this.labelFont.getSize();  
  // set variables
  this.numberOfRows = this.sheet.getNumberOfRows();
  this.numberOfColumns = this.sheet.getNumberOfColumns();
  this.labelsPerPage = this.numberOfRows*this.numberOfColumns;
  // calculate the number of labels available on the first page after the offset
  this.page1LabelsPerPage = 0;
  // Rows and columns are 1-based. On a 7×3 sheet, offset row 2 column 3 gives 1 label on row 2
  // plus 15 on rows 3 to 7, so 16.
  for(int row=offsetRow; row<=this.numberOfRows; row++)
  { for(int column=offsetColumn; column<=this.numberOfColumns; column++)
    { this.page1LabelsPerPage++;       
    }
    offsetColumn=1;
  }  
  // calculate number of pages
  this.numPages = 1; // add first page which may have leading offset labels
  if(this.addresses.size()>this.page1LabelsPerPage)
  { int residualAddresses = this.addresses.size()-this.page1LabelsPerPage;
    // Ceiling division: 40 addresses, 16 on page one and 21 per page leave 24, and (24+20)/21 adds
    // 2 pages, so 3 in all.
    this.numPages += (residualAddresses+this.labelsPerPage-1)/this.labelsPerPage;
  }
 }
  
 protected void drawReport(Graphics2D g2, int pageNumber)
 { 
  // set font
  g2.setFont(this.labelFont);
  // initialise address iterator
  int label=0;
  // initialise loop parameters to those of first page
  int firstRow = 1;
  int firstColumn = 1;
  // Only page 0 starts at the offset cell. Later pages skip the labels placed on earlier pages.
  if(pageNumber==0)
  { firstRow = this.offsetRow;
    firstColumn = this.offsetColumn;
  }
  else
  { label = this.page1LabelsPerPage + ((pageNumber-1)*this.labelsPerPage); }
      
  // iterate rows
  for (int row=firstRow; row<=this.numberOfRows; row++)
  { // iterate columns
    for (int column=firstColumn; column<=this.numberOfColumns; column++)
    { // fetch lines
      Vector addressLines = (Vector)this.addresses.elementAt(label);
      // set report origin
      Xorigin=this.sheet.getLabelXOrigin(row, column);      
      // Text starts 10 right and 20 down from the label's origin. Null lines are skipped without
      // leaving a gap.
      Xorigin+=10;
      Yorigin=this.sheet.getLabelYOrigin(row, column);
      Yorigin+=20;
      // draw address lines
      int currLine = Yorigin;
      for(int i=0; i<addressLines.size(); i++)
      { TextLayout addressLine = (TextLayout)addressLines.elementAt(i);
        // draw the address line
        if(addressLine!=null)
        { addressLine.draw(g2, Xorigin, currLine);
          currLine+=this.lineSpacing;
        }
      }
      // increment addresses iterator
      label++;
      // exit the loop if done all addresses
      if(label>=this.addresses.size()) 
      { break; }
    }
    // Stops as soon as addresses run out, so the last page may be only partly filled.
    if(label>=this.addresses.size())
    { break; }
    firstColumn=1; // reset first column for subsequent rows
  }
 }
}
