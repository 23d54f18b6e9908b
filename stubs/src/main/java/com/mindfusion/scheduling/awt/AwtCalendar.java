package com.mindfusion.scheduling.awt;

import com.mindfusion.common.DateTime;
import com.mindfusion.common.Duration;
import com.mindfusion.drawing.AwtGraphics;
import com.mindfusion.drawing.Brush;
import com.mindfusion.drawing.SolidBrush;
import com.mindfusion.drawing.TextFormat;
import com.mindfusion.scheduling.CalendarAdapter;
import com.mindfusion.scheduling.ItemMouseEvent;
import com.mindfusion.scheduling.ResourceDateEvent;
import com.mindfusion.scheduling.DrawEvent;
import com.mindfusion.scheduling.model.Item;
import com.mindfusion.scheduling.model.Schedule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * Stand-in for com.mindfusion.scheduling.awt.AwtCalendar of the MindFusion Scheduling for Java
 * Swing calendar component, which is not served: a small Swing calendar with the members
 * TaskDiary calls.
 * <p>
 * View 1 is the month view: the days from setDate to setEndDate as a grid of weeks that start on
 * Monday, under a row of weekday names. Any other view is the timetable: one column per date of
 * getTimetableSettings().getDates(), split into rows of the cell time and scrolled up and down
 * with its scroll bar or the mouse wheel. The schedule's items are drawn where their start and
 * end times fall, in the item style (the selected one in the selected item style), with their
 * header and description text and a tool tip.
 * <p>
 * A left click on an item selects it and sends itemClick to every listener; a click on an empty
 * slot (a timetable row or a month day) selects that slot and sends dateClick with its start.
 * Both carry the mouse click count, so a double click sends a count of 1 and then 2. After
 * drawing a header that setCustomDraw names, 512 for a month day header or 32768 for a timetable
 * column header, it sends draw with that header's date, bounds, text and style.
 */
public class AwtCalendar extends JPanel
{
    private static final int MONTH_VIEW = 1;
    private static final long MONTH_DAY_HEADER = 512L;
    private static final long TIMETABLE_COLUMN_HEADER = 32768L;
    private static final int ROW_HEIGHT = 20;
    private static final int TIMELINE_WIDTH = 50;
    private static final Color LINE = new Color(215, 215, 215);
    private static final Color HOUR_LINE = new Color(150, 150, 150);
    private static final Color SELECTED_SLOT = new Color(215, 228, 245);
    private static final Color BORDER = new Color(80, 80, 80);
    private static final Brush TEXT = new SolidBrush(Color.black);
    private static final TextFormat CENTRED = new TextFormat(1, 1);

    private final List<CalendarAdapter> listeners = new ArrayList<CalendarAdapter>();
    private final Schedule schedule = new Schedule(this::refresh);
    private final MonthSettings monthSettings = new MonthSettings();
    private final TimetableSettings timetableSettings = new TimetableSettings(this);
    private final ItemSettings itemSettings = new ItemSettings();
    private final Selection selection = new Selection();
    private final ItemSelection itemSelection = new ItemSelection();
    private final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    private int currentView = 0;
    private LocalDate date = LocalDate.now();
    private LocalDate endDate = date;
    private long customDraw = 0;
    private boolean initializing = false;

    /** An item and where it is drawn. */
    private record Placed(Item item, Rectangle bounds) {}

    /** A day of the month view and its cell. */
    private record Day(LocalDate date, Rectangle bounds) {}

    /** An item's part in a timetable column: top and bottom in pixels, and its lane among overlapping items. */
    private record Span(Item item, int top, int bottom, int lane) {}


    public AwtCalendar()
    {
        setLayout(null);
        setBackground(Color.white);
        add(scrollBar);
        scrollBar.addAdjustmentListener(e -> repaint());
        MouseAdapter mouse = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            { if (SwingUtilities.isLeftMouseButton(e)) click(e.getPoint(), e.getClickCount()); }

            public void mouseWheelMoved(MouseWheelEvent e)
            { if (scrollBar.isVisible()) scrollBar.setValue(scrollBar.getValue() + 3 * e.getWheelRotation()); }
        };
        addMouseListener(mouse);
        addMouseWheelListener(mouse);
    }

    public void addCalendarListener(CalendarAdapter listener) { listeners.add(listener); }

    /** Holds back layout and painting until endInit. */
    public void beginInit() { initializing = true; }

    public void endInit()
    {
        initializing = false;
        refresh();
    }

    /** 1 for the month view, any other value for the timetable. */
    public void setCurrentView(int view)
    {
        currentView = view;
        refresh();
    }

    /** This calendar has one look. */
    public void setTheme(int theme) {}

    public MonthSettings getMonthSettings() { return monthSettings; }

    public TimetableSettings getTimetableSettings() { return timetableSettings; }

    public ItemSettings getItemSettings() { return itemSettings; }

    /** Items are never created or edited on the calendar itself: the values TaskDiary sets. */
    public void setEnableDragCreate(boolean enable) {}

    public void setAllowInplaceCreate(boolean allow) {}

    public void setAllowInplaceEdit(boolean allow) {}

    /** Tool tips show an item's header and description text. */
    public void setShowToolTips(boolean show) { setToolTipText(show ? "" : null); }

    /** The headers after whose drawing draw events are sent: 512 month day headers, 32768 timetable column headers. */
    public void setCustomDraw(long elements)
    {
        customDraw = elements;
        repaint();
    }

    /** Scrolls the timetable so that row pos (in cells from midnight) is at the top. */
    public void setVScrollPos(int pos) { scrollBar.setValue(pos); }

    public Schedule getSchedule() { return schedule; }

    /** First day of the month view. */
    public void setDate(DateTime date)
    {
        this.date = date.toLocalDateTime().toLocalDate();
        refresh();
    }

    /** Last day of the month view. */
    public void setEndDate(DateTime endDate)
    {
        this.endDate = endDate.toLocalDateTime().toLocalDate();
        refresh();
    }

    public Selection getSelection() { return selection; }

    public ItemSelection getItemSelection() { return itemSelection; }


    /** Called on every change of the schedule, dates or settings: drops a removed item from the selection, lays out and repaints. */
    void refresh()
    {
        itemSelection.items.retainAll(schedule.getItems());
        if (initializing) return;
        revalidate();
        repaint();
    }

    /** Keeps the same time of day at the top when the cell time changes. */
    void cellTimeChanged(long oldSeconds)
    {
        int rows = rowCount();
        scrollBar.setValues((int)(scrollBar.getValue() * oldSeconds / cellSeconds()),
                            Math.min(scrollBar.getVisibleAmount(), rows), 0, rows);
        refresh();
    }

    static long seconds(Duration duration) { return Math.max(60, duration.getTotalSeconds()); }

    private long cellSeconds() { return seconds(timetableSettings.cellTime); }

    private int rowCount() { return (int)((86400 + cellSeconds() - 1) / cellSeconds()); }

    private int headerHeight() { return getFontMetrics(timetableSettings.style.headerFont).getHeight() + 10; }

    private int gridRight() { return getWidth() - scrollBar.getPreferredSize().width; }

    private int columnX(int column, int columns) { return TIMELINE_WIDTH + column * (gridRight() - TIMELINE_WIDTH) / columns; }

    /** The timetable's columns: the first visibleColumns dates. */
    private List<LocalDate> columns()
    {
        List<LocalDate> days = new ArrayList<LocalDate>();
        for (DateTime day : timetableSettings.dates)
            if (days.size() < timetableSettings.visibleColumns) days.add(day.toLocalDateTime().toLocalDate());
        return days;
    }

    /** The month view's days, each in its cell of the week rows. */
    private List<Day> monthDays()
    {
        List<Day> days = new ArrayList<Day>();
        LocalDate first = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        int weeks = (int)(ChronoUnit.DAYS.between(first, endDate) / 7) + 1;
        int top = monthSettings.showDayOfWeek ? monthSettings.subHeaderHeight : 0;
        int spacing = monthSettings.daySpacing;
        int width = getWidth() - spacing;
        int height = getHeight() - top - spacing;
        for (LocalDate day = date; !day.isAfter(endDate); day = day.plusDays(1))
        {
            int index = (int)ChronoUnit.DAYS.between(first, day);
            int column = index % 7;
            int row = index / 7;
            int x = spacing + column * width / 7;
            int y = top + spacing + row * height / weeks;
            days.add(new Day(day, new Rectangle(x, y, spacing + (column + 1) * width / 7 - x - spacing,
                                                top + spacing + (row + 1) * height / weeks - y - spacing)));
        }
        return days;
    }

    private static LocalDateTime start(Item item) { return item.getStartTime().toLocalDateTime(); }

    private static LocalDateTime end(Item item) { return item.getEndTime().toLocalDateTime(); }

    /** True when the item starts on the day or runs into it. */
    private static boolean onDay(Item item, LocalDate day)
    {
        LocalDateTime dayStart = day.atStartOfDay();
        return start(item).isBefore(dayStart.plusDays(1)) &&
               (end(item).isAfter(dayStart) || !start(item).isBefore(dayStart));
    }

    /** Where each item is drawn in the current view, size and scroll position. */
    private List<Placed> placeItems()
    {
        List<Placed> placed = new ArrayList<Placed>();
        if (!itemSettings.itemsVisible) return placed;
        List<Item> items = new ArrayList<Item>(schedule.getItems());
        items.sort(Comparator.comparing((Item item) -> start(item)));

        if (currentView == MONTH_VIEW)
        {
            // one line per item under the day header, as many as the cell holds
            int lineHeight = getFontMetrics(itemSettings.style.headerFont).getHeight() + 4;
            for (Day day : monthDays())
            {
                Rectangle cell = day.bounds();
                int y = cell.y + monthSettings.daySettings.headerSize + 2;
                for (Item item : items)
                    if (onDay(item, day.date()) && y + lineHeight <= cell.y + cell.height)
                    {
                        placed.add(new Placed(item, new Rectangle(cell.x + 2, y, cell.width - 4, lineHeight - 2)));
                        y += lineHeight;
                    }
            }
            return placed;
        }

        List<LocalDate> days = columns();
        long cell = cellSeconds();
        int top = headerHeight() - scrollBar.getValue() * ROW_HEIGHT;
        for (int c = 0; c < days.size(); c++)
        {
            LocalDateTime dayStart = days.get(c).atStartOfDay();
            LocalDateTime dayEnd = dayStart.plusDays(1);
            int left = columnX(c, days.size()) + 2;
            int width = columnX(c + 1, days.size()) - left - 2;
            // Items that overlap form a cluster whose lanes share the column's width.
            List<Span> cluster = new ArrayList<Span>();
            List<Integer> laneBottoms = new ArrayList<Integer>();
            int clusterBottom = Integer.MIN_VALUE;
            for (Item item : items)
            {
                if (!onDay(item, days.get(c))) continue;
                LocalDateTime from = start(item).isBefore(dayStart) ? dayStart : start(item);
                LocalDateTime to = end(item).isAfter(dayEnd) ? dayEnd : end(item);
                int y1 = top + (int)(ChronoUnit.SECONDS.between(dayStart, from) * ROW_HEIGHT / cell);
                int y2 = Math.max(y1 + ROW_HEIGHT, top + (int)(ChronoUnit.SECONDS.between(dayStart, to) * ROW_HEIGHT / cell));
                if (y1 >= clusterBottom)
                {
                    placeCluster(placed, cluster, laneBottoms.size(), left, width);
                    cluster.clear();
                    laneBottoms.clear();
                }
                int lane = 0;
                if (timetableSettings.enableCollisions)
                    while (lane < laneBottoms.size() && laneBottoms.get(lane) > y1) lane++;
                if (lane == laneBottoms.size()) laneBottoms.add(y2); else laneBottoms.set(lane, y2);
                cluster.add(new Span(item, y1, y2, lane));
                clusterBottom = Math.max(clusterBottom, y2);
            }
            placeCluster(placed, cluster, laneBottoms.size(), left, width);
        }
        return placed;
    }

    private static void placeCluster(List<Placed> placed, List<Span> cluster, int lanes, int left, int width)
    {
        for (Span span : cluster)
            placed.add(new Placed(span.item(), new Rectangle(left + span.lane() * width / lanes, span.top(),
                                                             width / lanes - 1, span.bottom() - span.top() - 1)));
    }

    private Item itemAt(Point p)
    {
        if (currentView != MONTH_VIEW && (p.y < headerHeight() || p.x >= gridRight())) return null;
        List<Placed> placed = placeItems();
        for (int i = placed.size() - 1; i >= 0; i--)
            if (placed.get(i).bounds().contains(p)) return placed.get(i).item();
        return null;
    }

    /** The start of the empty slot at p: a timetable row, or a month day at midnight. */
    private DateTime slotAt(Point p)
    {
        if (currentView == MONTH_VIEW)
        {
            for (Day day : monthDays())
                if (day.bounds().contains(p)) return new DateTime(day.date().atStartOfDay());
            return null;
        }
        List<LocalDate> days = columns();
        int top = headerHeight();
        if (p.y < top) return null;
        int row = (p.y - top) / ROW_HEIGHT + scrollBar.getValue();
        if (row >= rowCount()) return null;
        for (int c = 0; c < days.size(); c++)
            if (p.x >= columnX(c, days.size()) && p.x < columnX(c + 1, days.size()))
                return new DateTime(days.get(c).atStartOfDay().plusSeconds(row * cellSeconds()));
        return null;
    }

    private void click(Point p, int clicks)
    {
        Item item = itemAt(p);
        DateTime slot = item == null ? slotAt(p) : null;
        if (item == null && slot == null) return;
        itemSelection.items.clear();
        selection.ranges.clear();
        if (item != null) itemSelection.items.add(item); else selection.ranges.add(slot);
        repaint();
        for (CalendarAdapter listener : new ArrayList<CalendarAdapter>(listeners))
        {
            if (item != null) listener.itemClick(new ItemMouseEvent(item, clicks));
            else listener.dateClick(new ResourceDateEvent(slot, clicks));
        }
    }

    private void fireDraw(long element, LocalDate day, AwtGraphics graphics, Rectangle bounds, String text, Style style)
    {
        if ((customDraw & element) == 0) return;
        DrawEvent event = new DrawEvent(element, new DateTime(day.atStartOfDay()), graphics, new Rectangle(bounds), text, style);
        for (CalendarAdapter listener : new ArrayList<CalendarAdapter>(listeners)) listener.draw(event);
    }

    public String getToolTipText(MouseEvent e)
    {
        Item item = itemAt(e.getPoint());
        if (item == null) return null;
        return "<html>" + html(item.getHeaderText()) + "<br>" + html(item.getDescriptionText()) + "</html>";
    }

    private static String html(String text)
    {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /** Places the timetable's scroll bar beside the rows, ranging over the day's rows. */
    public void doLayout()
    {
        scrollBar.setVisible(currentView != MONTH_VIEW);
        if (currentView == MONTH_VIEW) return;
        int top = headerHeight();
        int width = scrollBar.getPreferredSize().width;
        scrollBar.setBounds(getWidth() - width, top, width, Math.max(0, getHeight() - top));
        int rows = rowCount();
        int extent = Math.max(1, Math.min(rows, (getHeight() - top) / ROW_HEIGHT));
        scrollBar.setValues(scrollBar.getValue(), extent, 0, rows);
        scrollBar.setBlockIncrement(extent);
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (currentView == MONTH_VIEW) paintMonth(g2); else paintTimetable(g2);
        g2.dispose();
    }

    private void paintMonth(Graphics2D g2)
    {
        AwtGraphics graphics = new AwtGraphics(g2);
        if (monthSettings.showDayOfWeek)
        {
            graphics.fillRectangle(monthSettings.style.headerBrush, new Rectangle(0, 0, getWidth(), monthSettings.subHeaderHeight));
            String[] patterns = { "EEEE", "EEEEE", "EEE" };
            int format = monthSettings.dayOfWeekFormat;
            DateTimeFormatter names = DateTimeFormatter.ofPattern(format >= 0 && format < 3 ? patterns[format] : "EEEE");
            int spacing = monthSettings.daySpacing;
            for (int c = 0; c < 7; c++)
            {
                int x = spacing + c * (getWidth() - spacing) / 7;
                int x2 = spacing + (c + 1) * (getWidth() - spacing) / 7;
                graphics.drawString(names.format(DayOfWeek.of(c + 1)), monthSettings.style.font, TEXT,
                                    new Rectangle(x, 0, x2 - x - spacing, monthSettings.subHeaderHeight), CENTRED);
            }
        }
        Style dayStyle = monthSettings.daySettings.style;
        for (Day day : monthDays())
        {
            Rectangle cell = day.bounds();
            g2.setColor(dayStyle.fillColor);
            g2.fill(cell);
            Rectangle header = new Rectangle(cell.x, cell.y, cell.width, monthSettings.daySettings.headerSize);
            graphics.fillRectangle(dayStyle.headerBrush, header);
            String text = String.valueOf(day.date().getDayOfMonth());
            graphics.drawString(text, dayStyle.headerFont, TEXT, header, CENTRED);
            fireDraw(MONTH_DAY_HEADER, day.date(), graphics, header, text, dayStyle);
            if (!selection.ranges.isEmpty() && selection.ranges.get(0).toLocalDateTime().equals(day.date().atStartOfDay()))
            {
                g2.setColor(BORDER);
                g2.setStroke(new BasicStroke(2));
                g2.drawRect(cell.x + 1, cell.y + 1, cell.width - 2, cell.height - 2);
            }
        }
        paintItems(g2);
    }

    private void paintTimetable(Graphics2D g2)
    {
        AwtGraphics graphics = new AwtGraphics(g2);
        List<LocalDate> days = columns();
        int top = headerHeight();
        int right = gridRight();
        long cell = cellSeconds();
        int first = scrollBar.getValue();
        int rows = Math.min(rowCount(), first + (getHeight() - top) / ROW_HEIGHT + 1);
        Rectangle grid = new Rectangle(TIMELINE_WIDTH, top, right - TIMELINE_WIDTH, getHeight() - top);

        // rows, the selected slot, lines and items, kept below the header
        Shape clip = g2.getClip();
        g2.clip(grid);
        g2.setColor(timetableSettings.style.fillColor);
        g2.fill(grid);
        LocalDateTime selected = selection.ranges.isEmpty() ? null : selection.ranges.get(0).toLocalDateTime();
        for (int c = 0; c < days.size(); c++)
        {
            int x = columnX(c, days.size());
            int x2 = columnX(c + 1, days.size());
            for (int r = first; r < rows; r++)
            {
                int y = top + (r - first) * ROW_HEIGHT;
                if (days.get(c).atStartOfDay().plusSeconds(r * cell).equals(selected))
                {
                    g2.setColor(SELECTED_SLOT);
                    g2.fillRect(x, y, x2 - x, ROW_HEIGHT);
                }
                g2.setColor(r * cell % 3600 == 0 ? HOUR_LINE : LINE);
                g2.drawLine(x, y, x2, y);
            }
            g2.setColor(HOUR_LINE);
            g2.drawLine(x, top, x, getHeight());
        }
        paintItems(g2);
        g2.setClip(clip);

        // the timeline, labelled at each hour (every row when the cell time does not divide an hour)
        Style timeline = timetableSettings.timelineStyle;
        graphics.fillRectangle(timeline.headerBrush, new Rectangle(0, 0, TIMELINE_WIDTH, getHeight()));
        DateTimeFormatter hours = DateTimeFormatter.ofPattern(timetableSettings.twelveHourFormat ? "h a" : "HH:mm");
        for (int r = first; r < rows; r++)
            if (3600 % cell != 0 || r * cell % 3600 == 0)
                graphics.drawString(hours.format(LocalTime.ofSecondOfDay(r * cell % 86400)), timeline.font, TEXT,
                                    new Rectangle(0, top + (r - first) * ROW_HEIGHT, TIMELINE_WIDTH - 5, ROW_HEIGHT),
                                    new TextFormat(2, 1));

        // the column headers
        Style style = timetableSettings.style;
        graphics.fillRectangle(style.headerBrush, new Rectangle(right, 0, getWidth() - right, top));
        DateTimeFormatter dates = DateTimeFormatter.ofPattern(timetableSettings.headerDateFormat);
        for (int c = 0; c < days.size(); c++)
        {
            int x = columnX(c, days.size());
            Rectangle header = new Rectangle(x, 0, columnX(c + 1, days.size()) - x, top);
            graphics.fillRectangle(style.headerBrush, header);
            String text = dates.format(days.get(c));
            graphics.drawString(text, style.headerFont, TEXT, header, CENTRED);
            g2.setColor(HOUR_LINE);
            g2.drawLine(x, 0, x, top);
            fireDraw(TIMETABLE_COLUMN_HEADER, days.get(c), graphics, header, text, style);
        }
    }

    private void paintItems(Graphics2D g2)
    {
        for (Placed placed : placeItems())
        {
            Rectangle r = placed.bounds();
            Item item = placed.item();
            boolean selected = itemSelection.items.contains(item);
            Style style = selected ? itemSettings.selectedItemStyle : itemSettings.style;
            g2.setColor(style.fillColor);
            g2.fill(r);
            g2.setColor(BORDER);
            g2.setStroke(new BasicStroke(selected ? 2 : 1));
            g2.drawRect(r.x, r.y, r.width, r.height);
            Shape clip = g2.getClip();
            g2.clip(new Rectangle(r.x + 3, r.y + 1, r.width - 5, r.height - 1));
            g2.setColor(Color.black);
            int y = drawText(g2, item.getHeaderText(), style.headerFont, r.x + 3, r.y + 1, r.width - 6, r.y + r.height);
            drawText(g2, item.getDescriptionText(), style.font, r.x + 3, y, r.width - 6, r.y + r.height);
            g2.setClip(clip);
        }
    }

    /** Draws text from y down, wrapped at spaces to width and stopped at bottom; returns the y below it. */
    private static int drawText(Graphics2D g2, String text, Font font, int x, int y, int width, int bottom)
    {
        if (text == null) return y;
        g2.setFont(font);
        FontMetrics metrics = g2.getFontMetrics();
        for (String paragraph : text.split("\n"))
        {
            String line = "";
            for (String word : paragraph.split(" "))
            {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && metrics.stringWidth(longer) > width)
                {
                    g2.drawString(line, x, y + metrics.getAscent());
                    y += metrics.getHeight();
                    line = word;
                }
                else line = longer;
            }
            if (y >= bottom) break;
            g2.drawString(line, x, y + metrics.getAscent());
            y += metrics.getHeight();
        }
        return y;
    }
}
