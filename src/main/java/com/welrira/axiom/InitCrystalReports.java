/*
 * Builds Params.crystalReport on a minimum-priority background thread and, unless
 * Params.useRemoteReports is set, runs its init report. Any failure is shown as an error dialog
 * posted to the Swing event thread.
 */
package com.welrira.axiom;

import java.awt.EventQueue;

import javax.swing.JOptionPane;

public class InitCrystalReports extends Thread {

   public InitCrystalReports() {
      setPriority(Thread.MIN_PRIORITY);
   }

   public void run() {
      try {
         Params.crystalReport = new CrystalReport();
         if (!Params.useRemoteReports) Params.crystalReport.runInitReport(0, "");
      }
      catch (Exception ex) { initException ("Could Not Initialise Crystal Reports\n" + ex.getMessage(), "Error"); }
   }

   private void initException (final String exceptionMessage, final String exceptionTitle) {
      EventQueue.invokeLater(new Runnable()
      {
         public void run() {
            JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
         }
      });
   }

}
