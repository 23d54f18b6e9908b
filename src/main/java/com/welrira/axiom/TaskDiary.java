/*
 * Shows tasks from tblTask as appointments in a calendar laid out as one day, one Monday-to-Sunday
 * week or one month, optionally narrowed to one user and, when security is on, to the tasks the
 * logged-in user may see. A date chooser holds the anchor date of the shown period; the view radio
 * buttons, back/forward buttons, cell-duration spinner and user combo change state and then call
 * find, which clears the calendar and reloads it for that period. Double-clicking an appointment
 * loads the task into a TaskDetails dialog, and double-clicking a date opens one for a new task.
 * The dialog hands changes back through saveDetails, which writes the task, its brand links and
 * any follow-up task, commits, and reloads. The constructor only builds controls and queries
 * nothing, so init must run before the diary shows any users or tasks.
 */
package com.welrira.axiom;

import com.mindfusion.common.DateTime;
import com.mindfusion.common.Duration;
import com.mindfusion.common.RectangleD;
import com.mindfusion.drawing.Brush;
import com.mindfusion.drawing.Colors;
import com.mindfusion.drawing.GradientBrush;
import com.mindfusion.drawing.SolidBrush;
import com.mindfusion.drawing.TextFormat;
import com.mindfusion.scheduling.CalendarAdapter;
import com.mindfusion.scheduling.DrawEvent;
import com.mindfusion.scheduling.ItemMouseEvent;
import com.mindfusion.scheduling.ResourceDateEvent;
import com.mindfusion.scheduling.awt.AwtCalendar;
import com.mindfusion.scheduling.model.Appointment;
import com.mindfusion.scheduling.model.Item;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.StringManager;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TaskDiary extends JPanel
{   
    //  
    //  private controls
    //  
    private JRadioButton viewDay = new JRadioButton(" Day", false);  
    /**
     * Week is the view selected at start, which is why the navigation tooltips and the date label
     * are first set with week wording.
     */
    private JRadioButton viewWeek = new JRadioButton(" Week", true);  
    private JRadioButton viewMonth = new JRadioButton(" Month", false);  
    /**
     * Its text switches between "commencing: " and "    Date: " in the view button listeners.
     */
    private JLabel weekCommencingLabel = new JLabel("commencing: ");
    /**
     * Anchor date of the shown period: the day itself in day view, the Monday in week view and the
     * 1st in month view. Its date property listener keeps that rule and reloads the calendar.
     */
    private JDateChooser weekCommencing = new JDateChooser();
    private JButton navigateBack = new JButton(Images.backIcon);
    private JButton navigateForward = new JButton(Images.forwardIcon);
    /**
     * Created in filterPanel, so it stays null until the constructor has built the filter row.
     */
    private JSpinner cellDuration;
    /**
     * Created on the first call to setupCalendar; later calls only change its settings.
     */
    private AwtCalendar calendar;
    /**
     * Its items are the entries of userNames; index 0 is the blank entry that means no user
     * filter.
     */
    private AutoCompleteComboBox user = new AutoCompleteComboBox(new Vector<String>());
    /**
     * userIDs and userNames are parallel: the same index holds one user's ID and listed name, and
     * index 0 holds an empty pair. getUsers rebuilds both together.
     */
    private Vector<String> userIDs = new Vector<String>();
    private Vector<String> userNames = new Vector<String>();
    /**
     * Last combo index that caused a reload. Both user listeners compare against it, so a single
     * pick reloads once even though the action and item events both fire; it starts at 0 to match
     * the blank entry.
     */
    private int currUserIndex = 0;




    /**
     * The dialog opened most recently. Each open closes the previous one first, so saveDetails
     * always reads the dialog that is still on screen.
     */
    private TaskDetails details;

    
    TaskDiary()
    {
    
        // Must run before the calendar is added below, because this first call is what creates the
        // AwtCalendar.
        setupCalendar();
                
        JPanel filterPanel = filterPanel();
        
        // Filter row above, calendar filling the remaining space, with a 10-pixel vertical gap.
        setLayout(new BorderLayout(0, 10));
        add(filterPanel, BorderLayout.NORTH);
        add(calendar, BorderLayout.CENTER);
        setBorder(new EmptyBorder(10, 5, 5, 5));
        
    } // end constructor 
    
    
    
    
    
    /**
     * Builds the filter row and wires every control to a listener that ends in find. It returns a
     * one-row GridLayout panel wrapping a left-aligned FlowLayout row of controls.
     */
    private JPanel filterPanel()
    {
    
        // All three view listeners run the same branch chain on whichever button is now selected,
        // so they act alike except for the label text each sets first.
        viewDay.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae){
                // Day view labels the chooser as a single date rather than a week start.
                weekCommencingLabel.setText("    Date: ");
                if (viewDay.isSelected())
                {
                  // The anchor is reset to the current date, not the previously shown one, and the
                  // calendar is reconfigured for the timetable layout. An exception here is caught
                  // and the rest of the branch still runs.
                  try  { Calendar c = Params.getCurrentDate();
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  // Cell duration only affects the timetable used by day and week views, so it is
                  // enabled here and disabled in month view.
                  cellDuration.setEnabled(true);
                  navigateBack.setToolTipText("Previous day");
                  navigateForward.setToolTipText("Next day");
                }
                else
                if (viewWeek.isSelected())
                {
                  // Week anchor is the Monday on or before the current date.
                  try  { Calendar c = getMonday(Params.getCurrentDate());
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  cellDuration.setEnabled(true);
                  navigateBack.setToolTipText("Previous week");
                  navigateForward.setToolTipText("Next week");
                }
                else
                if (viewMonth.isSelected())
                {
                  try  { Calendar c = Params.getCurrentDate();
                         // Month anchor is the 1st of the current month.
                         c.set(Calendar.DAY_OF_MONTH, 1);
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  // Month view does not use timetable cells, so the spinner is locked.
                  cellDuration.setEnabled(false);
                  navigateBack.setToolTipText("Previous month");
                  navigateForward.setToolTipText("Next month");
                }
                // The date listener already reloads when the formatted date changes; this call
                // covers the case where it did not. Example: switching from day to week on a
                // Monday leaves the anchor date the same, so only this call reloads, now with the
                // week layout.
                find();
            }
        });

        viewWeek.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae){
                weekCommencingLabel.setText("commencing: ");
                if (viewDay.isSelected())
                {
                  try  { Calendar c = Params.getCurrentDate();
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  cellDuration.setEnabled(true);
                  navigateBack.setToolTipText("Previous day");
                  navigateForward.setToolTipText("Next day");
                }
                else
                if (viewWeek.isSelected())
                {
                  try  { Calendar c = getMonday(Params.getCurrentDate());
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  cellDuration.setEnabled(true);
                  navigateBack.setToolTipText("Previous week");
                  navigateForward.setToolTipText("Next week");
                }
                else
                if (viewMonth.isSelected())
                {
                  try  { Calendar c = Params.getCurrentDate();
                         c.set(Calendar.DAY_OF_MONTH, 1);
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  cellDuration.setEnabled(false);
                  navigateBack.setToolTipText("Previous month");
                  navigateForward.setToolTipText("Next month");
                }
                find();
            }
        });

        viewMonth.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae){
                // Month view reuses the week wording for the label.
                weekCommencingLabel.setText("commencing: ");
                if (viewDay.isSelected())
                {
                  try  { Calendar c = Params.getCurrentDate();
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  cellDuration.setEnabled(true);
                  navigateBack.setToolTipText("Previous day");
                  navigateForward.setToolTipText("Next day");
                }
                else
                if (viewWeek.isSelected())
                {
                  try  { Calendar c = getMonday(Params.getCurrentDate());
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  cellDuration.setEnabled(true);
                  navigateBack.setToolTipText("Previous week");
                  navigateForward.setToolTipText("Next week");
                }
                else
                if (viewMonth.isSelected())
                {
                  try  { Calendar c = Params.getCurrentDate();
                         c.set(Calendar.DAY_OF_MONTH, 1);
                         weekCommencing.setDate(c.getTime());
                         setupCalendar();                        
                  }
                  catch (Exception e){}
                  cellDuration.setEnabled(false);
                  navigateBack.setToolTipText("Previous month");
                  navigateForward.setToolTipText("Next month");
                }
                find();
            }
        });
   
        // The group keeps the three views mutually exclusive, so exactly one branch of each chain
        // applies.
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(viewDay);
        viewGroup.add(viewWeek);
        viewGroup.add(viewMonth);
        // weekComencing Datepicker and buttons to navigate back/forward
        
        weekCommencing.getJCalendar().setNullDateButtonVisible(true);
        // With the null-date button shown, the chooser can hold no date; the listener below treats
        // that as the empty string.
        weekCommencing.getJCalendar().setTodayButtonVisible(true);
        weekCommencing.setPreferredSize(new Dimension(160, 20));
        // Reacts to every date change, whether from the picker, the editor, the navigation buttons
        // or the code that sets an anchor.
        weekCommencing.addPropertyChangeListener(
                 "date", new PropertyChangeListener()
                         { public void propertyChange(PropertyChangeEvent evt){
                             // Old and new dates are compared as formatted text, so only a change
                             // visible in the date format counts. A new value on the same day with
                             // a different time causes no reload.
                             SimpleDateFormat fmt = new SimpleDateFormat(Params.getDateFormatString());
                             String oldValue = "";
                             String newValue = "";
                             // A null date becomes "", so clearing the chooser counts as a change
                             // from any date.
                             if ((Date)evt.getOldValue() != null) oldValue = fmt.format((Date)evt.getOldValue());
                             if ((Date)evt.getNewValue() != null) newValue = fmt.format((Date)evt.getNewValue());
                             if (oldValue == null) oldValue = "";
                             if (newValue == null) newValue = "";
                             if (!newValue.equals(oldValue))
                             {
                                 // In week view any picked date snaps back to its Monday: a
                                 // Thursday moves three days back. Setting the snapped date fires
                                 // this listener again; in that nested call the date is already a
                                 // Monday and stays as it is.
                                 if (viewWeek.isSelected())
                                 try
                                 {
                                     Calendar c = Calendar.getInstance();
                                     c.setTime(weekCommencing.getDate());
                                     c = getMonday(c);
                                     weekCommencing.setDate(c.getTime());
                                 }
                                 catch(Exception e){}
                                 else
                                 if (viewMonth.isSelected())
                                     try
                                     {
                                         Calendar c = Calendar.getInstance();
                                         c.setTime(weekCommencing.getDate());
                                         // In month view any picked date snaps to the 1st of its
                                         // month, re-entering this listener the same way as the
                                         // week branch.
                                         c.set(Calendar.DAY_OF_MONTH, 1);
                                         weekCommencing.setDate(c.getTime());
                                     }
                                     catch(Exception e){}
                                 // Reloads for the normalised date; because the nested call also
                                 // gets here, one pick can reload more than once.
                                 find();
                             }
                         }
                         }
                     );


        ((JTextFieldDateEditor)weekCommencing.getDateEditor()).addFocusListener(new FocusAdapter()
        {  public void focusLost(FocusEvent evt){
             // When the editor loses focus its typed text is parsed by Params.getDate and put back
             // into the chooser, which fires the date listener.
             JTextFieldDateEditor dateField = (JTextFieldDateEditor)evt.getSource();
             try{ dateField.setDate(Params.getDate(dateField.getText())); }
             catch (Exception ex)
             { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); 
               // On a parse failure the message is shown and focus goes back to the editor, so the
               // user stays in the field until the text parses.
               dateField.requestFocus();
             }
           }
        }
        );

        
        // Initial tooltips match the week view selected at start; the view listeners and init
        // replace them.
        navigateBack.setToolTipText("Previous week");
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateBack.addActionListener(new ActionListener() 
            { public void actionPerformed(ActionEvent ae){ navigateBack(); } });
        navigateForward.setToolTipText("Next week");
        navigateForward.setPreferredSize(new Dimension(22, 22));
        navigateForward.addActionListener(new ActionListener() 
            { public void actionPerformed(ActionEvent ae){ navigateForward(); } });
        
        // cell duration input
        Integer value = new Integer(30);
        // Spinner starts at 30 and ranges from 5 to 60 in steps of 5, shown with the "mins" label.
        Integer min = new Integer(5);
        Integer max = new Integer(60);
        Integer step = new Integer(5);
        SpinnerNumberModel cellDurationModel = new SpinnerNumberModel(value, min, max, step);
        cellDuration = new JSpinner(cellDurationModel);
        cellDuration.addChangeListener(new ChangeListener() 
        {
           // Applies the spinner value as the timetable cell time and reloads so appointments are
           // laid out on the new grid.
           public void stateChanged(ChangeEvent e) 
           { calendar.getTimetableSettings().setCellTime(new Duration(0, (Integer)cellDuration.getValue(), 0));
             find(); 
           }
        }
        );

        // Editable, strict auto-complete combo; the plain font replaces the default font style.
        user.setEditable(true);
        user.setBackground(Color.white);
        user.setFont(user.getFont().deriveFont(Font.PLAIN));
        user.setStrict(true);
        user.addActionListener(
                new ActionListener()
                { public void actionPerformed(ActionEvent ae){
                                // A selection counts only when it is a real index and differs from
                                // the last reloaded one. Example: currUserIndex 0, the user picks
                                // index 3: this listener stores 3 and reloads, and the item
                                // listener then sees 3 == 3 and skips.
                                if ((user.getSelectedIndex() >= 0) &&
                                    (user.getSelectedIndex() != currUserIndex)) 
                                    { currUserIndex = user.getSelectedIndex();
                                      find();
                                    }
                              }
                }
              );
        // Same guard as the action listener, limited to SELECTED events; whichever of the two
        // fires first updates currUserIndex and the other does nothing.
        user.addItemListener(new ItemListener() 
        {
           public void itemStateChanged(ItemEvent ie) 
           { if ((ie.getStateChange() == ItemEvent.SELECTED) &&
                  (user.getSelectedIndex() >= 0) &&
                  (user.getSelectedIndex() != currUserIndex)) 
             { currUserIndex = user.getSelectedIndex();
               find();
             }
           }
        }
        );
        

        // Controls in display order: view buttons, anchor date, navigation, cell duration, user.
        JPanel filterPanel1 = new JPanel();
        filterPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filterPanel1.add(viewDay);
        filterPanel1.add(viewWeek);
        filterPanel1.add(viewMonth);
        filterPanel1.add(weekCommencingLabel);
        filterPanel1.add(weekCommencing);
        filterPanel1.add(new JLabel("    "));
        filterPanel1.add(navigateBack);
        filterPanel1.add(navigateForward);
        filterPanel1.add(new JLabel("    Cell duration: "));
        filterPanel1.add(cellDuration);
        filterPanel1.add(new JLabel("mins"));
        filterPanel1.add(new JLabel("    User: "));
        filterPanel1.add(user);

                
        JPanel filterPanel = new JPanel();
        // GridLayout(1, 0) gives one row with as many columns as children; here there is one.
        filterPanel.setLayout(new GridLayout(1, 0, 0, 5));
        filterPanel.add(filterPanel1);            
        
        return filterPanel;
    
    } // end filterPanel()
    
    
    
    
    
    /**
     * Creates the calendar on its first call and applies the settings of the selected view. The
     * view listeners call it again on each change, so month settings and timetable settings are
     * swapped in place on the same calendar object.
     */
    private void setupCalendar()
    {
        // Listeners are registered only when the calendar is created, so repeated calls never
        // stack duplicate handlers.
        if (calendar == null)
        {
            calendar = new AwtCalendar();
            calendar.addCalendarListener(new CalendarAdapter()
            { public void itemClick(ItemMouseEvent e){
                  // A single click selects an item, so the shared delete action is enabled; a
                  // click on a date disables it again.
                  Params.navigation.deleteAction.setEnabled(true); 
                  // On double-click the item ID, set by find as the task ID text, is parsed and
                  // the task opened; a parse or load failure is shown in an error dialog.
                  if (e.getClicks() == 2)
                  try { long taskID = Long.parseLong( e.getItem().getId() );
                        taskDetails(taskID);
                  }
                  catch (Exception ex){ JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
              }
              // Clicking an empty date cell clears the state where an item was the last thing
              // clicked.
              public void dateClick(ResourceDateEvent e){
                  Params.navigation.deleteAction.setEnabled(false);               
                  // Qualified with TaskDiary.this to reach this panel's add(DateTime) from inside
                  // the adapter; it opens a new-task dialog at the clicked date and time.
                  if (e.getClicks() == 2) TaskDiary.this.add(e.getDate());
              }
            } );
            // Handles the custom drawing switched on by setCustomDraw below, which passes 512L in
            // month view and 32768L otherwise; the same two values are checked here.
            calendar.addCalendarListener(new CalendarAdapter()
                { public void draw(DrawEvent e) { 
                          // highlight today's date header
                          if ((e.getElement() == 32768L) ||
                              (e.getElement() == 512L)){
                               boolean isToday = false;
                               // Only the element drawn for today's date is changed; other dates
                               // keep their normal drawing.
                               isToday = DateTime.op_Equality(e.getDate(), DateTime.today());
                               // In month view the cell is filled with the same gradient used for
                               // the header brush before drawing; in every view the header text is
                               // then redrawn in red over the element's bounds.
                               if (isToday)
                               {  if (viewMonth.isSelected())
                                  { GradientBrush dayBrush = new GradientBrush(
                                           new com.mindfusion.drawing.Color(183, 199, 221),
                                           new com.mindfusion.drawing.Color(135, 159, 191));
                                     dayBrush.setAngle(90);
                                     e.getGraphics().fillRectangle( dayBrush, e.getBounds() );
                                  }                                   
                                  Brush textBrush = new SolidBrush(Colors.Red);
                                  TextFormat format = new TextFormat(1, 1);
                                  e.getGraphics().drawString(e.getText(), e.getStyle().getHeaderFont(), textBrush, new RectangleD(e.getBounds()), format);
                               }
                          }
                      }
                } );
        }

        // Settings changed between beginInit and endInit are applied as one batch; the scroll
        // position is set only after endInit.
        calendar.beginInit();
        if (viewMonth.isSelected())
        {
            // Month view: gradient headers, coloured items and day cells, and the font borrowed
            // from the timetable headers so both layouts share it.
            calendar.setCurrentView(1);

            // set month column header colors
            GradientBrush dayBrush = new GradientBrush(
                     new com.mindfusion.drawing.Color(183, 199, 221),
                     new com.mindfusion.drawing.Color(135, 159, 191));
            
            dayBrush.setAngle(90);
            calendar.setTheme(3);
            calendar.getMonthSettings().getStyle().setHeaderBrush(new GradientBrush(
                     new com.mindfusion.drawing.Color(183, 199, 221),
                     new com.mindfusion.drawing.Color(135, 159, 191)));
            calendar.getMonthSettings().getDaySettings().getStyle().setHeaderBrush(dayBrush);
            calendar.getMonthSettings().getDaySettings().getStyle().setFillColor(new com.mindfusion.drawing.Color(135, 159, 191));
            calendar.getMonthSettings().getStyle().setFont(calendar.getTimetableSettings().getStyle().getHeaderFont());
            
            calendar.getItemSettings().getStyle().setFillColor(new com.mindfusion.drawing.Color(184, 206, 206));
            calendar.getItemSettings().getSelectedItemStyle().setFillColor(new com.mindfusion.drawing.Color(135, 159, 191));
            calendar.getItemSettings().setUseStyledText(true);
            
            // disable manual event creation
            calendar.setEnableDragCreate(false);
            // Drag-creation and in-place creation and editing are disabled, so tasks are only
            // created or changed through the TaskDetails dialogs opened by add and taskDetails.
            calendar.setAllowInplaceCreate(false);
            calendar.setAllowInplaceEdit(false);
               
            // set column header appearance
            calendar.getMonthSettings().setHeaderStyle(0);
            calendar.getMonthSettings().setShowDayOfWeek(true);
            calendar.getMonthSettings().setDayOfWeekFormat(2);
            calendar.getMonthSettings().setSubHeaderHeight(25);
            
            calendar.getMonthSettings().getDaySettings().setHeaderSize(20);
            calendar.getMonthSettings().setDaySpacing(3);
            
            calendar.getItemSettings().setShowClocks(1);
            calendar.getItemSettings().setItemsVisible(true);
            calendar.setShowToolTips(true);
            
            // This value must match the one checked in the draw handler for today's highlight to
            // appear in month view.
            calendar.setCustomDraw(512L);
            
        }
        else
        {   calendar.setCurrentView(4);
            // Day and week views share this timetable setup; find decides whether one date or
            // seven are shown.
            calendar.setTheme(3);
            
            calendar.getTimetableSettings().getStyle().setHeaderBrush(new GradientBrush(
                     new com.mindfusion.drawing.Color(183, 199, 221),
                     new com.mindfusion.drawing.Color(135, 159, 191)));
            calendar.getTimetableSettings().getTimelineStyle().setHeaderBrush(new GradientBrush(
                     new com.mindfusion.drawing.Color(183, 199, 221),
                     new com.mindfusion.drawing.Color(135, 159, 191)));
            
            calendar.getItemSettings().getStyle().setFillColor(new com.mindfusion.drawing.Color(184, 206, 206));
            calendar.getItemSettings().getSelectedItemStyle().setFillColor(new com.mindfusion.drawing.Color(184, 206, 206));
            calendar.getItemSettings().setUseStyledText(true);
            
            // disable manual event creation
            calendar.setEnableDragCreate(false);
            calendar.setAllowInplaceCreate(false);
            calendar.setAllowInplaceEdit(false);
            
            // set column header appearance
            calendar.getTimetableSettings().setColumnBandSize(0);
            calendar.getTimetableSettings().setShowInfoHeader(false);
            calendar.getTimetableSettings().setShowDayHeader(false);
            // Collisions are enabled so overlapping tasks on the same day are laid out side by
            // side rather than drawn over each other.
            calendar.getTimetableSettings().setEnableCollisions(true);
            
            // set column header date format
            calendar.getTimetableSettings().setHeaderDateFormat("EEE dd/MMM/yyyy");
            
            // set number of simultaneously visible columns
            calendar.getTimetableSettings().setVisibleColumns(7);
            
            // Timetable times use the 24-hour clock, matching the HH:mm text that find puts in
            // each appointment header.
            calendar.getTimetableSettings().setTwelveHourFormat(false);
            calendar.setShowToolTips(true);
            
            calendar.setCustomDraw(32768L);
        }
        
        calendar.endInit();
        // Only timetable views scroll vertically to a set position; month view has no time axis.
        if (viewDay.isSelected() || viewWeek.isSelected())
            calendar.setVScrollPos(14);
    
    } // end setupCalendar()
    
    
    
    
    
    /**
     * Steps c back one day at a time until it is a Monday and returns the same object, so the
     * caller's Calendar changes too. A Monday is returned unchanged, a Sunday goes back six days
     * to the Monday before, never forward, and the time of day is kept.
     */
    private Calendar getMonday(Calendar c)
    {
        // Example: a Thursday passes three times through the loop (Wednesday, Tuesday, Monday).
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
        {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        return c;        
    }
    
    
    
    
    
    /**
     * Moves the anchor one period back and reloads. weekCommencing must hold a date; setting it
     * fires the date listener, which may reload before the final find runs.
     */
    private void navigateBack()
    {
        Calendar c = Calendar.getInstance();
        c.setTime(weekCommencing.getDate());
        if (viewDay.isSelected())
        {
            c.add(Calendar.DAY_OF_MONTH, -1);
            weekCommencing.setDate(c.getTime());           
        }
        else
        if (viewWeek.isSelected())
        {
            // Subtracting seven days from a Monday lands on the previous Monday; getMonday keeps
            // that and snaps any other day back to its Monday.
            c.add(Calendar.DAY_OF_MONTH, -7);
            weekCommencing.setDate(getMonday(c).getTime());           
        }
        else
        if (viewMonth.isSelected())
        {
            // Month step: an anchor of 1 March becomes 1 February; setting DATE to 1 keeps the
            // anchor on the 1st even if the month arithmetic clamps the day.
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DATE, 1);
            weekCommencing.setDate(c.getTime());           
        }
        find();
    }
    
    
    
    
    
    /**
     * Mirror of navigateBack, one period forward, with the same need for a date in weekCommencing.
     */
    private void navigateForward()
    {
        Calendar c = Calendar.getInstance();
        c.setTime(weekCommencing.getDate());
        if (viewDay.isSelected())
        {
            c.add(Calendar.DAY_OF_MONTH, 1);
            weekCommencing.setDate(c.getTime());           
        }
        else
        if (viewWeek.isSelected())
        {
            // Adding seven days to a Monday gives the next Monday, which getMonday leaves
            // unchanged.
            c.add(Calendar.DAY_OF_MONTH, 7);
            weekCommencing.setDate(getMonday(c).getTime());           
        }
        else
        if (viewMonth.isSelected())
        {
            // Calendar.add rolls the year, so an anchor of 1 December becomes 1 January of the
            // next year.
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DATE, 1);
            weekCommencing.setDate(c.getTime());           
        }
        find();
    }
    
    
    
    
    
    /**
     * Maps a user ID to its listed name through the parallel vectors. An unknown ID gives "", and
     * a duplicated name comes back with the ID suffix getUsers added.
     */
    private String getUserName(String userID)
    {
      String userName = "";
      
      // A null ID becomes "", which matches the blank entry at index 0 and so yields "".
      if (userID == null) userID = "";
      int i = userIDs.indexOf(userID);
      
      if (i >= 0) userName = userNames.elementAt(i);
      return userName;
    
    } // end getUserName()
    
    
    
    
    
    /**
     * Reverse lookup. getUsers lists a name shared by several users with the ID after the first,
     * so each name gives one ID.
     */
    private String getUserID(String userName)
    {
      String userID = "";
      
      if (userName == null) userName = "";
      // First entry with this exact name; a null or blank name matches index 0 and yields "", and
      // find only looks up names for indexes above 0.
      int i = userNames.indexOf(userName);
      
      if (i >= 0) userID = userIDs.elementAt(i);
      return userID;
    
    } // end getUserID()
    
    
    
    
    
    /**
     * Rebuilds the parallel user vectors from tblUser, ordered by name, and hands the names to the
     * combo. On an SQLException it throws with the SQL state and vendor error code appended,
     * leaving only the blank entry in the vectors and the combo list as it was.
     */
    private void getUsers() throws Exception
    {
      userIDs.removeAllElements();
      userNames.removeAllElements();

      // The empty pair is the "all users" choice that find and clearFilter identify by index 0.
      userIDs.addElement("");
      userNames.addElement("");

      String query =
        " select UserID," +
        "\t UserName" +
        " from" +
        "\t tblUser" +
        " order by UserName";
      
      try
      { 
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next())
        { 
          String userID = resultSet.getString(1);
          String userName = resultSet.getString(2);
          if (userID != null) userID = userID.trim();
          if (userName != null) userName = userName.trim();
          // A user with a blank or missing name is listed by ID, so every entry after the first
          // has visible text.
          if ((userName == null || userName.equals("")) && userID != null)
              userName = userID;
          // Two users sharing a name: the second is listed with its ID, so it can be chosen.
          if (userNames.contains(userName))
              userName += " (" + userID + ")";
          // Example: rows (A1, Sam) and (B2, Sam) are listed as "Sam" and "Sam (B2)", each at the
          // same index as its ID.
          userIDs.addElement(userID);
          userNames.addElement(userName);
        }
        resultSet.close();
      }
      catch (SQLException ex)
      { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
     
      // The combo gets the new list and is widened to at least 100 pixels, with a fixed height of
      // 20.
      user.setDataList(userNames);
      int width = (int)user.getPreferredSize().getWidth();
      if (width < 100) width = 100;
      user.setPreferredSize(new Dimension(width, 20));      
    
    } // end getUsers()
    
    
    
    
    
    /**
     * Loads one task with its contact, user and linked brands, then opens a TaskDetails dialog for
     * it in mode 0. SQL failures are rethrown with the SQL state and vendor error code appended.
     */
    private void taskDetails(long taskID) throws Exception
    {
      // These field objects convert result-set values into the forms the dialog is given; the time
      // field hides its date part.
      LightDateField taskDate = new LightDateField();
      taskDate.setDisplayFormat(Params.dateFormat,
                         Params.dateDelimiter,
                         Params.dateDBFormat);
      LightDateTimeField taskTime = new LightDateTimeField();
      taskTime.setDisplayFormat(Params.dateTimeFormat,
                         Params.dateDelimiter,
                         Params.timeDelimiter,
                         Params.dateTimeDBFormat);
      taskTime.setShowDatePart(false);
      
      // Defaults the dialog receives when no task row matches: zero IDs and numbers, empty strings
      // and false flags.
      long contactID = 0;
      String contactName = "";
      int taskType = 0;
      int taskDuration = 0;
      String userID = "";
      String taskNotes = "";
      String postTaskNotes = "";
      boolean reminder = false;
      boolean reminderDismissed = false;
      int reminderValue = 0;
      boolean closed = false;
      String brandsDiscussed = "";
      Vector<Long> brandsDiscussedIDs = new Vector<Long>();

      String query =
      " select" +
      " tblTask.TaskType," +
      "\t tblTask.TaskDate," +
      "\t tblTask.TaskTime," +
      "\t tblTask.TaskDuration," +
      "\t tblContact.ID," +
      "\t tblContact.ParentID," +
      "\t tblContact.ParentType," +
      "\t tblContact.Salutation," +
      "\t tblContact.Forenames," +
      "\t tblContact.Surname," + 
      "        tblContact.Telephone," +
      "\t tblTask.UserID," +
      "\t tblUser.UserName," +
      "\t tblTask.Reminder," +
      "\t tblTask.ReminderValue," +
      "\t tblTask.ReminderDismissed," +
      "\t tblTask.Closed," +
      "\t tblTask.Notes," +
      "\t tblTask.PostTaskNotes" +
      " from" +
      "   (tblTask left join tblContact on" +
      "     tblContact.ID = tblTask.ContactID)" +
      " left join tblUser on" +
      "     tblUser.UserID = tblTask.UserID" +
      " where" +
      "  tblTask.ID = " + taskID;          
      
      try
      {     
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        // Only the first row is read; the query selects by task ID.
        if (resultSet.next())
        {
          taskType = resultSet.getInt(1);
          taskDate.setDate(resultSet.getDate(2));
          taskTime.setDateTime(resultSet.getTimestamp(3));
          taskDuration = resultSet.getInt(4);
          contactID = resultSet.getLong(5);
          long parentID = resultSet.getLong(6);
          int parentType = resultSet.getInt(7);
          String salutation = resultSet.getString(8);
          String forenames = resultSet.getString(9);
          String surname = resultSet.getString(10);
          String telephone = resultSet.getString(11);
          userID = resultSet.getString(12);
          String userName = resultSet.getString(13);
          String rem = resultSet.getString(14);
          reminderValue = resultSet.getInt(15);
          String dismissed = resultSet.getString(16);
          String taskClosed = resultSet.getString(17);
          taskNotes = resultSet.getString(18);
          postTaskNotes = resultSet.getString(19);

          if (salutation != null) salutation = salutation.trim();
          if (forenames != null) forenames = forenames.trim();
          if (surname != null) surname = surname.trim();
          if (telephone != null) telephone = telephone.trim();
          if (userID != null) userID = userID.trim();
          if (userName != null) userName = userName.trim();
          if (taskNotes != null) taskNotes = taskNotes.trim();
          if (postTaskNotes != null) postTaskNotes = postTaskNotes.trim();

          // Flags are stored as 'T'; any other value, or null, means false.
          if (rem != null && rem.equals("T")) reminder = true;
          if (dismissed != null && dismissed.equals("T")) reminderDismissed = true;
          if (taskClosed != null && taskClosed.equals("T")) closed = true;
            
          // Contact label is the formatted name, with " (Tel:" telephone ")" appended when a
          // non-blank telephone exists.
          contactName = Params.formatName(salutation, forenames, surname);
          if (telephone != null && !telephone.equals("")) contactName += " (Tel:" + telephone + ")";
        } 
        resultSet.close();
      } 
      catch (SQLException ex)
      { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

      query =
        " select" +
        " tblBrand.ID," +
        "        tblBrand.Name" +
        " from" +
        "   tblTaskBrand," +
        "        tblBrand" +
        " where" +
        "  tblBrand.ID = tblTaskBrand.BrandID and" +
        "    tblTaskBrand.TaskID = " + taskID;          
      
      try
      {     
        // Brand names are joined with ", " in result order and their IDs kept in the same order.
        // Example: brands Alpha and Beta give "Alpha, Beta" and a two-element ID vector.
        ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next())
        {
          long brandID = resultSet.getLong(1);
          String brandName = resultSet.getString(2);
          if (brandName != null) brandName = brandName.trim();
            
          brandsDiscussedIDs.addElement(new Long(brandID));
          if (!brandsDiscussed.equals("")) brandsDiscussed += ", ";
          brandsDiscussed += brandName;
        } 
        resultSet.close();
      } 
      catch (SQLException ex)
      { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
      
      
      boolean enableChooseClient = false;
      boolean enableViewClient = true;
      // Closes any earlier dialog first; saveDetails reads from this one.
      if (details != null) details.close();
      // Mode 0 with the task's ID opens the existing task; the add methods open mode 1 with ID 0
      // instead.
      details = new TaskDetails(this, (byte)0, (int)taskID, Params.frame, enableViewClient);
      details.viewDetails(contactID, contactName, taskType, taskDate.getDate(), taskTime.getDateTime(),
                             taskDuration, userID, taskNotes, postTaskNotes, reminder, reminderValue,
                             reminderDismissed, closed, brandsDiscussed, brandsDiscussedIDs);

    } // end taskDetails()



    
    /**
     * Boxed entry point: unboxes the arguments, rolls back and shows any failure in an error dialog
     * instead of throwing, and ends the wait cursor. Both arguments must be non-null, since they are
     * unboxed before the try.
     */
    public void saveDetails(Byte modeParam, Integer taskIDParam) throws Exception
        { byte mode = modeParam.byteValue();
          // Both wrapper arguments are unboxed here, outside the try, so a null argument throws
          // before any rollback.
          long taskID = taskIDParam.longValue();
          try{ saveDetails(mode, taskID); }
          catch (Exception ex){try{ DatabaseManager.rollback("db"); } catch (Exception e){}
                               // After the rollback the exception is rethrown, so the caller
                               // receives it; the finally block still restores the default cursor.
                               throw ex;}
          finally{ Params.frame.setCursor(Cursor.getDefaultCursor()); }
        }

    
    
    
    /**
     * Reads every value from the current dialog and writes the task; when the dialog asks for a
     * follow-up, that is written as a second task for the same contact. One commit covers all the
     * statements, so the wrapper's rollback undoes both on failure, and the wait cursor set here
     * is reset by the wrapper's finally block.
     */
    private void saveDetails(byte mode, long taskID) throws Exception
    {
      Params.frame.setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));

      // These field objects carry the dialog's dates into saveTask, which turns them into database
      // text with getDBDate and getDBDateTime.
      LightDateField taskDate = new LightDateField();
      LightDateTimeField taskTime = new LightDateTimeField();
      taskDate.setDisplayFormat(Params.dateFormat,
                         Params.dateDelimiter,
                         Params.dateDBFormat);
      taskTime.setDisplayFormat(Params.dateTimeFormat,
                         Params.dateDelimiter,
                         Params.timeDelimiter,
                         Params.dateTimeDBFormat);


      long contactID = details.getContactID();
      String contactName = details.getContactDetails();
      int taskType = details.getTaskType();
      taskDate.setDate(details.getTaskDate());
      taskTime.setDateTime(details.getTaskTime());
      int taskDuration = details.getTaskDuration();
      
      String userID = details.getUserID();
      String userName = details.getUserName();
      String taskNotes = details.getTaskNotes();
      String postTaskNotes = details.getPostTaskNotes();
      boolean reminder = details.getReminder();
      int reminderValue = details.getReminderValue();
      boolean reminderDismissed = details.getReminderDismissed();
      boolean closed = details.getClosed();
      Vector<Long> brandsDiscussedIDs = details.getBrandsDiscussedIDs();
      String brandsDiscussed = details.getBrandsDiscussed();

      // Task ID 0 means insert and any other ID means update, so a dialog opened by add (ID 0)
      // creates a new row.
      saveTask(taskID, contactID, taskType, taskDate, taskTime,
               taskDuration, userID, closed, taskNotes, postTaskNotes, reminder,
               reminderValue, reminderDismissed, brandsDiscussedIDs);

      // The follow-up keeps the first task's contact, closed and reminder-dismissed values, takes
      // its other values from the dialog's new-task getters, and starts with no brand links.
      if (details.getNewTask())
      { taskType = details.getNewTaskType();
        taskDate.setDate(details.getNewTaskDate());
        taskTime.setDateTime(details.getNewTaskTime());
        taskDuration = details.getNewTaskDuration();
        userID = details.getNewUserID();
        userName = details.getNewUserName();
        taskNotes = details.getNewTaskNotes();
        postTaskNotes = details.getNewPostTaskNotes();
        reminder = details.getNewReminder();
        reminderValue = details.getNewReminderValue();
        // the follow-up task is inserted as a new record
        saveTask(0L, contactID, taskType, taskDate, taskTime,
                 taskDuration, userID, closed, taskNotes, postTaskNotes, reminder,
                 reminderValue, reminderDismissed, new Vector<Long>());
      }

      // Commits, then reloads this view and, when it exists, the my-tasks list, so both show the saved task.
      DatabaseManager.commit("db");
      find();
      if (Params.myTasks != null) Params.myTasks.refresh(true);
      
    } // end saveDetails()
    
    
    
    
    
    /**
     * Writes one task by update (non-zero taskID) or by insert under a new ID from IDGenerator,
     * then replaces its brand links. Nothing is committed here; saveDetails commits once after all
     * its calls.
     */
    private void saveTask(long taskID, long contactID, int taskType, 
                          LightDateField taskDate, LightDateTimeField taskTime,
                          int taskDuration, String userID, boolean taskClosed, 
                          String taskNotes, String postTaskNotes, boolean rem,
                          int reminderValue, boolean dismissed,
                          Vector<Long> brandsDiscussedIDs) throws Exception
    {
  
      // Text values are trimmed, passed through SQLStringFormat and quoted. A null stays null,
      // which Java string concatenation writes as the bare word null, so the column gets SQL NULL.
      if (userID != null) 
        userID = "'" + StringManager.SQLStringFormat(userID.trim()) + "'"; 
      if (taskNotes != null) 
        taskNotes = "'" + StringManager.SQLStringFormat(taskNotes.trim()) + "'"; 
      if (postTaskNotes != null) 
        postTaskNotes = "'" + StringManager.SQLStringFormat(postTaskNotes.trim()) + "'"; 
  
      // Boolean columns are written as 'T' or 'F', the same letters the readers test for.
      String closed = "'F'";
      if (taskClosed)
        closed = "'T'";

      String reminder = "'F'";
      if (rem)
        reminder = "'T'";
      
      String reminderDismissed = "'F'";
      if (dismissed)
        reminderDismissed = "'T'";

      LightDateTimeField reminderDateTime = new LightDateTimeField();
      reminderDateTime.setDisplayFormat(Params.dateTimeFormat,
                         Params.dateDelimiter,
                         Params.timeDelimiter,
                         Params.dateTimeDBFormat);
      // The reminder time is the task time less reminderValue minutes: a task at 14:30 with a
      // value of 15 gives 14:15, and a value of 0 gives the task time itself.
      reminderDateTime.setDateTime(taskTime.getText());
      reminderDateTime.getDateTime().add(Calendar.MINUTE, reminderValue * -1);

      long ID = 0;
  
      try
      { if (taskID != 0)
        { ID = taskID;
          // The update sets every column except ID, so the row matches the dialog completely.
          String saveStatement = 
              " update tblTask set" + 
              "    ContactID = " + contactID + "," +
              "\t TaskType = " + taskType + "," +
              "\t TaskDate = " + taskDate.getDBDate() + "," +
              "\t TaskTime = " + taskTime.getDBDateTime() + "," +
              "\t TaskDuration = " + taskDuration + "," +
              "\t UserID = " + userID + "," +
              "\t Reminder = " + reminder + "," + 
              "\t ReminderValue = " + reminderValue + "," +
              "\t ReminderDateTime = " + reminderDateTime.getDBDateTime() + "," + 
              "\t ReminderDismissed = " + reminderDismissed + "," + 
              "\t Closed = " + closed + "," +
              "\t Notes = " + taskNotes + "," +
              "\t PostTaskNotes = " + postTaskNotes + 
              " where" + 
              "\t ID = " + ID;
          
          try{ DatabaseManager.executeUpdate("db_statement", saveStatement); }
          catch (SQLException ex)
          { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
        } 
        else
        { try{ ID = IDGenerator.getID("tblTask", "ID"); }
          catch (Exception e){ throw(e); }
  
          // The insert uses the ID generated just above, and the brand links below use the same
          // ID.
          String saveStatement = 
            " insert into tblTask" + 
            "   (ID," + 
            "    ContactID," + 
            "    TaskType," + 
            "    TaskDate," + 
            "    TaskTime," +
            "    TaskDuration," +
            "    UserID," +
            "    Reminder," +          
            "    ReminderValue," +          
            "    ReminderDateTime," +          
            "    ReminderDismissed," +          
            "    Closed," +
            "    Notes," +
            "    PostTaskNotes)" +
            " values (" + 
            ID + "," +
            contactID + "," +
            taskType + "," +
            taskDate.getDBDate() + "," +
            taskTime.getDBDateTime() + "," +
            taskDuration + "," +
            userID + "," +
            reminder + "," +
            reminderValue + "," +
            reminderDateTime.getDBDateTime() + "," +
            reminderDismissed + "," +
            closed + "," +
            taskNotes + "," +
            postTaskNotes + ")";
          
          try{ DatabaseManager.executeUpdate("db_statement", saveStatement); }
          catch (SQLException ex)
          { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
        }
      }
      catch (Exception e){ throw(e); }
    
      // Delete-then-insert replaces the link set, so the stored links mirror the vector exactly;
      // an empty vector leaves the task with none.
      String saveStatement = " delete from tblTaskBrand where  TaskID = " + ID;
      try{ DatabaseManager.executeUpdate("db_statement", saveStatement); }
      catch (SQLException ex)
          { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

      // One link row per vector element, in vector order.
      if (!brandsDiscussedIDs.isEmpty()) 
      { for (int i = 0; i < brandsDiscussedIDs.size(); i++) 
        { long brandID = brandsDiscussedIDs.elementAt(i).longValue();
          
          saveStatement = 
            " insert into tblTaskBrand" +
            "   (TaskID," +
            "    BrandID)" +
            " values (" +
            ID + "," +
            brandID + ")";
          
          try{ DatabaseManager.executeUpdate("db_statement", saveStatement); }
          catch (SQLException ex)
          { throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
        }
      }
    
    } // end saveTask()

    
    
    
    /**
     * Takes no action: a closed dialog changes nothing in the diary.
     */
    public void dialogClosed(Byte mode, Integer taskID){}
    
    
    
    
    /**
     * Loads the user list, selects the logged-in user's name, sets the anchor for the selected
     * view and reloads. A failure to load users is shown in a dialog and the period is still
     * loaded.
     */
    public void init()
    { try
      { getUsers();
        // The SYSTEM account stays on the blank entry and sees all users' tasks; any other account
        // starts on its own name, and the selection event can reload through the user listeners.
        if (!"SYSTEM".equals(Params.userID)) user.setSelectedItem(Params.userName);
      }
      catch (Exception ex){ JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }

      // Same anchor rules as the view listeners, without setupCalendar, because the constructor
      // already configured the calendar for the selected view.
      if (viewDay.isSelected())
        {
          try  { Calendar c = Params.getCurrentDate();
                 weekCommencing.setDate(c.getTime());
          }
          catch (Exception e){}
          cellDuration.setEnabled(true);
          navigateBack.setToolTipText("Previous day");
          navigateForward.setToolTipText("Next day");
        }
        else
        if (viewWeek.isSelected())
        {
          try  { Calendar c = getMonday(Params.getCurrentDate());
                 weekCommencing.setDate(c.getTime());
          }
          catch (Exception e){}
          cellDuration.setEnabled(true);
          navigateBack.setToolTipText("Previous week");
          navigateForward.setToolTipText("Next week");
        }
        else
        if (viewMonth.isSelected())
        {
          try  { Calendar c = Params.getCurrentDate();
                 c.set(Calendar.DAY_OF_MONTH, 1);
                 weekCommencing.setDate(c.getTime());
          }
          catch (Exception e){}
          cellDuration.setEnabled(false);
          navigateBack.setToolTipText("Previous month");
          navigateForward.setToolTipText("Next month");
        }
    
      // Covers the case where neither the user selection nor the anchor date changed, and so
      // nothing has reloaded yet.
      find();
    
    } // end init()




    
    /**
     * Index 0 is the blank "all users" entry. If the index was different the combo listeners
     * reload first; this find reloads regardless.
     */
    public void clearFilter()
        { user.setSelectedIndex(0);
          find();
        }




    
    /**
     * Runs clearFilter, which reloads, and then empties the schedule, leaving the calendar with no
     * appointments.
     */
    public void clear()
        { clearFilter();
          calendar.getSchedule().clear();
        }
    
    
    
    
    /**
     * Rebuilds the calendar for the period anchored at weekCommencing. It sets the shown dates or
     * month range, builds a where clause for the period, access rights and selected user, and adds
     * one locked appointment per task row. Errors are shown in a dialog rather than thrown, and
     * appointments added before the error stay.
     */
    public void find()
    {
      // Both lists are cleared first, so a failed query leaves an empty calendar rather than the
      // previous period's items.
      calendar.getTimetableSettings().getDates().clear();
      calendar.getSchedule().clear();
      
      LightDateField date = new LightDateField();
      date.setDisplayFormat(Params.dateFormat,
                            Params.dateDelimiter,
                            Params.dateDBFormat);
      date.setDate(weekCommencing.getDate());
      
      LightDateTimeField weekStartDateTime = new LightDateTimeField();
      LightDateTimeField weekEndDateTime = new LightDateTimeField();
      weekStartDateTime.setDisplayFormat(Params.dateTimeFormat,
                                         Params.dateDelimiter,
                                         Params.timeDelimiter,
                                         Params.dateTimeDBFormat);
      weekEndDateTime.setDisplayFormat(Params.dateTimeFormat,
                                       Params.dateDelimiter,
                                       Params.timeDelimiter,
                                       Params.dateTimeDBFormat);

      // Base date for the branches below; the day and week branches step it forward while adding
      // columns.
      Calendar cal = date.getDate();
       
      // Day view: the query range runs from 00:00:00 to 23:59:59 of the anchor date, and a single
      // date column is shown.
      if (viewDay.isSelected())
      {
        Calendar startCal = (Calendar)cal.clone();
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        weekStartDateTime.setDateTime(startCal);
        
        Calendar endCal = (Calendar)cal.clone();
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        weekEndDateTime.setDateTime(endCal);
        
        calendar.getTimetableSettings().getDates().add(
           new DateTime(cal.get(Calendar.YEAR), 
                        cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DATE)));

        cal.add(Calendar.DAY_OF_MONTH, 1);
      }
      else
      if (viewWeek.isSelected())
      {
        // Week view: seven consecutive dates from the anchor. i == 0 sets the range start and i ==
        // 6 the end, so a Monday anchor gives Monday 00:00:00 to Sunday 23:59:59.
        for (int i = 0; i < 7; i++)
        {
          if (i == 0)
          {
            Calendar startCal = (Calendar)cal.clone();
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            weekStartDateTime.setDateTime(startCal);
          }
          else
          if (i == 6)
          {
            Calendar endCal = (Calendar)cal.clone();
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            weekEndDateTime.setDateTime(endCal);
          }
          
          calendar.getTimetableSettings().getDates().add(
             new DateTime(cal.get(Calendar.YEAR), 
                          cal.get(Calendar.MONTH) + 1,
                          cal.get(Calendar.DATE)));

          cal.add(Calendar.DAY_OF_MONTH, 1);
        }
      }
      else
      if (viewMonth.isSelected())
      {
        // Month view: the start is the 1st at 00:00:00, and the end is the 1st plus one month
        // minus one day at 23:59:59.
        Calendar startCal = (Calendar)date.getDate().clone();
        Calendar endCal = (Calendar)date.getDate().clone();
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        weekStartDateTime.setDateTime(startCal);
        endCal.set(Calendar.DAY_OF_MONTH, 1);
        // Example: an April anchor gives 1 May minus one day, so the 30th; a February anchor gives
        // the 28th or, in a leap year, the 29th.
        endCal.add(Calendar.MONTH, 1);
        endCal.add(Calendar.DATE, -1);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        weekEndDateTime.setDateTime(endCal);
        
        // Month view takes a start and end date instead of the timetable dates list. DateTime
        // months count from 1 and Calendar months from 0, hence the + 1.
        calendar.setDate( 
           new DateTime(startCal.get(Calendar.YEAR), 
                        startCal.get(Calendar.MONTH) + 1,
                        startCal.get(Calendar.DATE)));  
            calendar.setEndDate(new DateTime(endCal.get(Calendar.YEAR), 
                        endCal.get(Calendar.MONTH) + 1,
                        endCal.get(Calendar.DATE)));

      }
      
      Appointment appointment = new Appointment();
    
      LightDateField taskDate = new LightDateField();
      taskDate.setDisplayFormat(Params.dateFormat,
                         Params.dateDelimiter,
                         Params.dateDBFormat);
    
      LightDateTimeField taskTime = new LightDateTimeField();
      taskTime.setDisplayFormat(Params.dateTimeFormat,
                         Params.dateDelimiter,
                         Params.timeDelimiter,
                         Params.dateTimeDBFormat);
      taskTime.setShowDatePart(false);
      
      // Period filter on TaskDate, using the range built above.
      String whereClause = 
        " where  tblTask.TaskDate between " + weekStartDateTime.getDBQueryDateTime() + 
        "                         and     " + weekEndDateTime.getDBQueryDateTime();
      
      // With security on, a non-SYSTEM user sees only tasks assigned to themselves or to users
      // listed as TaskUserID against them in tblTaskAccessRights.
      if (Params.securityEnabled && ! Params.userID.equals("SYSTEM"))
      { if (whereClause == null)
          whereClause =
            " where    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'" + 
            " or tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + 
            StringManager.SQLStringFormat(Params.userID) + "'))";
        else
          whereClause += 
            " and    (tblUser.UserID = '" + StringManager.SQLStringFormat(Params.userID) + "'" + 
            " or tblUser.UserID in (select TaskUserID from tblTaskAccessRights where UserID = '" + 
            StringManager.SQLStringFormat(Params.userID) + "'))";
      }

      // Index 0 means all users; any other pick is mapped back to its ID by name, which works
      // because getUsers keeps every listed name unique.
      if (user.getSelectedIndex() > 0)
      { if (whereClause == null)
        { whereClause =
          " where\t tblTask.UserID = '" + StringManager.SQLStringFormat(getUserID((String)user.getSelectedItem())) + "'";
        }
        else
          whereClause += " and    tblTask.UserID = '" + StringManager.SQLStringFormat(getUserID((String)user.getSelectedItem())) + "'";
      }
      
      String query =
      " select" +
      " tblTask.ID," +
      "\t tblTask.TaskType," +
      "\t tblTask.TaskDate," +
      "\t tblTask.TaskTime," +
      "\t tblTask.TaskDuration," +
      "\t tblContact.ID," +
      "\t tblContact.ParentID," +
      "\t tblContact.ParentType," +
      "\t tblContact.Salutation," +
      "\t tblContact.Forenames," +
      "\t tblContact.Surname," +
      "        tblContact.Telephone," +
      "\t tblTask.UserID," +
      "\t tblUser.UserName," +
      "\t tblTask.Reminder," + 
      "\t tblTask.ReminderValue," + 
      "\t tblTask.ReminderDismissed," + 
      "\t tblTask.Closed," +
      "\t tblTask.Notes" +
      " from" +
      "   (tblTask left join tblContact on" +
      "     tblContact.ID = tblTask.ContactID)" +
      " left join tblUser on" +
      "     tblUser.UserID = tblTask.UserID";
  
      if (whereClause != null) query += whereClause;
      
      try
      { ResultSet resultSet = DatabaseManager.executeQuery("db_statement", query);
        while (resultSet.next())
        {
          long taskID = resultSet.getLong(1);
          int taskType = resultSet.getInt(2);
          taskDate.setDate(resultSet.getDate(3));
          taskTime.setDateTime(resultSet.getTimestamp(4));
          int taskDuration = resultSet.getInt(5);
          long contactID = resultSet.getLong(6);
          long parentID = resultSet.getLong(7);
          int parentType = resultSet.getInt(8);
          String salutation = resultSet.getString(9);
          String forenames = resultSet.getString(10);
          String surname = resultSet.getString(11);
          String telephone = resultSet.getString(12);
          String userID = resultSet.getString(13);
          String userName = resultSet.getString(14);
          String rem = resultSet.getString(15);
          int reminderValue = resultSet.getInt(16);
          String dismissed = resultSet.getString(17);
          String taskClosed = resultSet.getString(18);
          String taskNotes = resultSet.getString(19);
                    
          if (salutation != null) salutation = salutation.trim();
          if (forenames != null) forenames = forenames.trim();
          if (surname != null) surname = surname.trim();
          if (telephone != null) telephone = telephone.trim();
          if (userID != null) userID = userID.trim();
          // A null user name or null notes become "" so the description text never shows the word
          // null.
          if (userName != null) userName = userName.trim(); else userName = "";
          if (taskNotes != null) taskNotes = taskNotes.trim(); else taskNotes = "";
          boolean reminder = false;
          if (rem != null && rem.equals("T")) reminder = true;
          boolean reminderDismissed = false;
          if (dismissed != null && dismissed.equals("T")) reminderDismissed = true;
          boolean closed = false;
          if (taskClosed != null && taskClosed.equals("T")) closed = true;
                    
          // The appointment's contact label leaves out the salutation; the telephone is appended
          // only when taskType is 3 and a non-blank telephone exists.
          String contactName = Params.formatName("", forenames, surname);
          if (taskType == 3 &&
              telephone != null && !telephone.equals("")) contactName += " (Tel:" + telephone + ")";

          // Start time as zero-padded HH:mm: 9:05 becomes "09:05".
          String taskTimeText = StringManager.padStringLeft("" + taskTime.getDateTime().get(Calendar.HOUR_OF_DAY), 2, '0') + ":" +
                         StringManager.padStringLeft("" + taskTime.getDateTime().get(Calendar.MINUTE), 2, '0');
          Calendar startCal = taskTime.getDateTime();
          Calendar endCal = (Calendar)startCal.clone();
          // End is start plus the duration in minutes: 14:30 with 45 gives 15:15; a duration of 0
          // gives an appointment with no length.
          endCal.add(Calendar.MINUTE, taskDuration);

          // Appointments cannot be moved, resized or otherwise changed in the calendar, so changes
          // go through the details dialog.
          appointment = new Appointment();
          appointment.setAllowChangeStart(false);
          appointment.setAllowChangeEnd(false);
          appointment.setAllowMove(false);
          appointment.setLocked(true);

          appointment.setStartTime(new DateTime(startCal.get(Calendar.YEAR), 
                                                startCal.get(Calendar.MONTH) + 1,
                                                startCal.get(Calendar.DATE),
                                                startCal.get(Calendar.HOUR_OF_DAY),
                                                startCal.get(Calendar.MINUTE),
                                                startCal.get(Calendar.SECOND)));
          appointment.setEndTime(new DateTime(endCal.get(Calendar.YEAR), 
                                                endCal.get(Calendar.MONTH) + 1,
                                                endCal.get(Calendar.DATE),
                                                endCal.get(Calendar.HOUR_OF_DAY),
                                                endCal.get(Calendar.MINUTE),
                                                endCal.get(Calendar.SECOND)));
          // taskType indexes TaskDetails.taskTypes, so every stored type must lie within that
          // array.
          appointment.setHeaderText(taskTimeText + " " + 
                                    TaskDetails.taskTypes[taskType] + " " + 
                                    contactName);
          // The user name and notes go on separate lines of the description.
          appointment.setDescriptionText("User: " + userName + "\n" + taskNotes);
          // The task ID is stored as text; itemClick and delete read it back with Long.parseLong.
          appointment.setId("" + taskID);
          
          calendar.getSchedule().getItems().add(appointment);
        } 
        resultSet.close();
      }
      catch (SQLException ex)
      { JOptionPane.showMessageDialog(Params.frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE); }
      catch (Exception ex)
      { JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
    }
    

    
    
    
    /**
     * Opens a new-task dialog. If the calendar has a selection, the first DateTime in its range
     * list is used through add(DateTime); otherwise a blank dialog opens.
     */
    public void add()
    {
      List<DateTime> selectedTimes = calendar.getSelection().getRanges();
      Iterator i = selectedTimes.iterator();            
      if (i.hasNext()) 
      { DateTime selectedTime = (DateTime)i.next();
        add(selectedTime);
      }
      else
      { calendar.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Any earlier dialog is closed so details refers only to the new one, which is the dialog
        // saveDetails will read.
        if (details != null) details.close();
          
        boolean enableChooseClient = true;
        boolean enableViewClient = true;
        // Mode 1 with task ID 0, so saving inserts a new task.
        details = new TaskDetails(this, (byte)1, 0, Params.frame, true);
        details.addDetails();
        calendar.setCursor(Cursor.getDefaultCursor());
      }
    
    }

    
    
    
    /**
     * Opens a new-task dialog prefilled with the given date and time and shows the wait cursor on
     * the calendar while it is built.
     */
    public void add(DateTime date)
    {
        calendar.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        // Only year, month, day, hour and minute are copied across; DateTime months count from 1,
        // hence the - 1.
        Calendar dateTime = Calendar.getInstance();
        dateTime.set(Calendar.YEAR, date.getYear());
        dateTime.set(Calendar.MONTH, date.getMonth() - 1);
        dateTime.set(Calendar.DATE, date.getDay());
        dateTime.set(Calendar.HOUR_OF_DAY, date.getHour());
        dateTime.set(Calendar.MINUTE, date.getMinute());
        
        if (details != null) details.close();
        
        boolean enableChooseClient = true;
        boolean enableViewClient = true;
        details = new TaskDetails(this, (byte)1, 0, Params.frame, true);
        // The time is also passed as zero-padded HH:mm text: 8:00 becomes "08:00".
        details.addDetails(dateTime.getTime(),
                           StringManager.padStringLeft("" + dateTime.get(Calendar.HOUR_OF_DAY), 2, '0') + ":" +
                           StringManager.padStringLeft("" + dateTime.get(Calendar.MINUTE), 2, '0'));
        calendar.setCursor(Cursor.getDefaultCursor());
    }

    
    
    
    public void save() throws Exception {}

    
    
    
    /**
     * Deletes the task row of each selected appointment, committing after each one, then removes
     * the appointment from the schedule. On an SQLException it rolls back, throws with the SQL
     * state and vendor error code, and stops; items already handled stay deleted and removed. An
     * empty selection does nothing.
     */
    public void delete() throws Exception
    {
      Item[] selectedItems = calendar.getItemSelection().getItems();
      for (int i = 0; i < selectedItems.length; i++) // delete each selected task
      { Item selectedItem = selectedItems[i];  
        // The item ID holds the task ID text set by find.
        long taskID = Long.parseLong(selectedItem.getId());

        String delete = " delete from tblTask where  ID = " + taskID;
            
        try
        { DatabaseManager.executeUpdate("db_statement", delete); 
          // Each deletion is committed on its own, so a later failure does not undo earlier ones.
          DatabaseManager.commit("db");
        }
        catch (SQLException ex)
        { try{ DatabaseManager.rollback("db"); }
          catch (Exception e){}
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        
        // The appointment is removed only after its delete has committed, so the view keeps any
        // item that stayed in the database.
        calendar.getSchedule().getItems().remove(selectedItem);
      }
    }
    

} // end TaskDiary class
