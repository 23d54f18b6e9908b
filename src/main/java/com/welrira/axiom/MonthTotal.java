/*
 * Holds one month and year together with a float total; the values are set through the full
 * constructor or the setters and read back through the getters.
 */
package com.welrira.axiom;

public class MonthTotal
{
 // month total variables
 private int month;
 private int year;
 private float total;
 
 MonthTotal()
 {
 }
 
 MonthTotal(int month, int year, float total)
 { this.month = month;
   this.year = year;
   this.total = total;   
 }
 
 // access methods
 public void setMonth(int month)
 { this.month = month;
 }
 
 public void setYear(int year)
 { this.year = year;
 }
 
 public void setTotal(float total)
 { this.total = total;
 }
 
 public int getMonth()
 { return(month);
 }
 
  public int getYear()
 { return(year);
 }
 
  public float getTotal()
 { return(total);
 }
}
