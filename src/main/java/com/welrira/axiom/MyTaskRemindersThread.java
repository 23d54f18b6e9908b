/*
 * Background thread that, once per second, refreshes the shared Params.myTaskReminders window and
 * shows and focuses it whenever it has tasks and is hidden. It stops when cancel() clears the
 * volatile flag or when the sleep throws.
 */
package com.welrira.axiom;

class MyTaskRemindersThread extends Thread 
{
 private volatile boolean keepRunning = true;
  
 MyTaskRemindersThread()
 { if(Params.myTaskReminders==null)
   { Params.myTaskReminders = new MyTasks((byte)1);
   }
 }   
  
 public void cancel()
 { keepRunning=false;
 }

 public void run()
 {
  while(keepRunning)
  { Params.myTaskReminders.refresh(false);
    if((Params.myTaskReminders.getNumberOfTasks()>0)&&(!Params.myTaskReminders.isVisible()))
    { Params.myTaskReminders.show();
      Params.myTaskReminders.requestFocus();
    }
     if(!keepRunning) { break; }
     try
     { sleep(1000);
     }     
     catch(Exception e)
     { break;
     }
   }
  } 
}
