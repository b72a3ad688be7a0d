/*
 * Lets the user pick a weekday and time of day that the preview receives as its "now" parameter,
 * formatted as a local date-time string. A combo of seven days around today, a time editor and a
 * minute-of-day slider feed one TimeControlModel, and each user change writes the model's date
 * plus time into the PreviewModel. Editing the time moves the slider, and slider moves are
 * debounced by a 200 ms timer before the parameter is set and the editor updated. Resetting to the
 * current moment detaches every listener first so the programmatic updates set no parameter, then
 * removes it, while a half-hourly timer repeats that reset when no parameter is present.
 */
package com.drasatia.studio.core.editors.preview;

import com.drasatia.studio.core.StudioAction;
import com.drasatia.studio.core.editors.schedule.TimeEditorUI;
import com.drasatia.studio.core.preview.PreviewModel;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.ArrayListComboBoxModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.ConfigurationUtil;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.UIInitSequence;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Lets the user pick a date and time that is passed to the preview as the "now" parameter, so the preview shows how
 * the content looks at that moment.
 */
public class TimeControlUI implements UIInitSequence, Disposable {
  /**
   * Supplies the title, labels, weekday names and reset icon, all looked up under RESOURCE_PREFIX.
   */
  private static final ResourceMap RESOURCE_MAP = Application.getInstance().getContext().getResourceMap();

  /**
   * Format of the "now" value: local date and time to the second with a literal T between them, no
   * zone and no milliseconds.
   */
  private static final DateTimeFormatter DISPLAY_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");

  private static final String RESOURCE_PREFIX = "com.drasatia.studio.core.preview.TimeControlUI.";

  private static final Color LABEL_FRONT_COLOR = new Color(102, 102, 102);

  /**
   * Keyed by Joda day-of-week numbers, Monday 1 through Sunday 7; names the combo entries that are
   * not yesterday, today or tomorrow.
   */
  private static final Map<Integer, String> WEEKDAYS = new HashMap<Integer, String>() {
    {
      put(DateTimeConstants.MONDAY, RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.monday"));
      put(DateTimeConstants.TUESDAY, RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.tuesday"));
      put(DateTimeConstants.WEDNESDAY, RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.wednesday"));
      put(DateTimeConstants.THURSDAY, RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.thursday"));
      put(DateTimeConstants.FRIDAY, RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.friday"));
      put(DateTimeConstants.SATURDAY, RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.saturday"));
      put(DateTimeConstants.SUNDAY, RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.sunday"));
    }
  };

  /**
   * Slider range in minutes since midnight: 0 is 00:00 and MAX_VALUE, 23 * 60 + 59 = 1439, is
   * 23:59.
   */
  public static final int MIN_VALUE = 0;

  public static final int MAX_VALUE = 23 * 60 + 59;

  /**
   * Major ticks every 180 minutes, that is every three hours; minor ticks every 30 minutes.
   */
  public static final int MAJOR_TICK_SPACING = 3 * 60;

  public static final int MINOR_TICK_SPACING = 30;

  public static final int MINUTE_UNIT = 60;

  private JPanel mRootPanel;
  private JPanel mHeaderPanel;
  private JSlider mTimeSlider;
  private JLabel mTitle;
  private JToggleButton mEnableTimeControlButton;
  private JPanel mTimeControlPanel;
  private JLabel mPreviewLabel;
  private JLabel mSliderLeftLabel;
  private JLabel mSliderRightLabel;
  /**
   * Entry index 3 is today for any weekday, as built by getResolvedPreviewDays, which is why the
   * code selects index 3 to mean today.
   */
  private JComboBox<PreviewDay> mPreviewDays;
  private JButton mResetButton;

  private TimeControlModel mTimeControlModel;
  private TimeEditorUI mTimeEditorUI;
  private ResourceRecorder mResourceRecorder;
  private ArrayListComboBoxModel<PreviewDay> mPreviewDaysModel;
  private PropertyChangeListener mTimeEditorValueChangeListener;
  private ChangeListener mSliderChangeListener;
  private ItemListener mItemListener;
  private ActionListener mResetActionListener;
  private ActionListener mDelaySliderEventTimerListener;
  private ActionListener mSliderUpdateTimerListener;

  private EnableTimeControlAction mEnableTimeControlAction;

  /**
   * Slider changes restart this timer, and only its expiry pushes the slider value into the model
   * and preview.
   */
  private Timer mDelaySliderEventTimer;
  /**
   * Repeating timer that resyncs the controls to the current time while the preview has no "now"
   * parameter.
   */
  private Timer mSliderUpdateTimer;
  private PreviewModel mPreviewModel;
  private static final String NOW_PARAM = "now";

  public TimeControlUI(PreviewModel pPreviewModel, ResourceRecorder pResourceRecorder) {
    mPreviewModel = pPreviewModel;
    mResourceRecorder = pResourceRecorder;

    // One-shot 200 ms delay, so a drag that keeps restarting it yields a single update 200 ms
    // after the last movement.
    mDelaySliderEventTimer = new Timer(200, null);
    mDelaySliderEventTimer.setRepeats(false);
    mDelaySliderEventTimer.setInitialDelay(200);

    // Fires every 1000 * 60 * 30 ms, i.e. 30 minutes, first after 200 ms; its listener is attached
    // and detached with the others.
    mSliderUpdateTimer = new Timer(1000 * 60 * 30, null);
    mSliderUpdateTimer.setInitialDelay(200);

    SwingHelper.initialize(this);
  }

  @Override
  public void initModels() {
    // The day list is computed once, so its labels and dates stay relative to the day this control
    // was created.
    mPreviewDaysModel = new ArrayListComboBoxModel<TimeControlUI.PreviewDay>(getResolvedPreviewDays());

    mTimeControlModel = new TimeControlModel();
    mTimeControlModel.setTitle(RESOURCE_MAP.getString(RESOURCE_PREFIX + "title"));
    mTimeControlModel.setPreviewLabel(RESOURCE_MAP.getString(RESOURCE_PREFIX + "preview.label.text"));
  }

  @Override
  public void initCommands() {
    mEnableTimeControlAction = new EnableTimeControlAction();
  }

  /**
   * Reads mTimeControlModel and mEnableTimeControlAction, so initModels and initCommands must have
   * run before it.
   */
  @Override
  public void initComponents() {
    ComponentFactory componentFactory = ComponentFactory.getInstance();

    mRootPanel = new JPanel();
    mHeaderPanel = new JPanel();
    mTitle = new JLabel(mTimeControlModel.getTitle());
    mEnableTimeControlButton = componentFactory.createToggleButton(mEnableTimeControlAction);
    mEnableTimeControlButton.setContentAreaFilled(false);
    mEnableTimeControlButton.setOpaque(false);
    mEnableTimeControlButton.setBorder(BorderFactory.createEmptyBorder());

    mTimeControlPanel = new JPanel();

    mPreviewLabel = new JLabel(mTimeControlModel.getPreviewLabel());
    mPreviewLabel.setForeground(LABEL_FRONT_COLOR);

    mTimeEditorUI = new TimeEditorUI(mResourceRecorder.createChild());
    mTimeEditorUI.setValue(mTimeControlModel.getTime());
    ((JTextField) mTimeEditorUI.getRootComponent()).setColumns(5);

    mPreviewDays = componentFactory.createComboBox();
    mPreviewDays.setModel(mPreviewDaysModel);
    mPreviewDays.setFocusable(false);
    // default value is 'today'
    mPreviewDays.setSelectedIndex(3);

    mResetButton = new JButton(RESOURCE_MAP.getIcon(RESOURCE_PREFIX + "resetIcon"));

    // Starts at 00:00; the setTimeControlVisible call at the end of this method moves it to the
    // current time.
    mTimeSlider = new JSlider(MIN_VALUE, MAX_VALUE, MIN_VALUE);
    mTimeSlider.setMajorTickSpacing(MAJOR_TICK_SPACING);
    mTimeSlider.setMinorTickSpacing(MINOR_TICK_SPACING);
    mTimeSlider.setBorder(BorderFactory.createEmptyBorder());
    mTimeSlider.setPaintTicks(true);
    mTimeSlider.setFocusable(false);

    mSliderLeftLabel = componentFactory.createLabelFor(mRootPanel, getFormattedText(MIN_VALUE));
    mSliderLeftLabel.setForeground(LABEL_FRONT_COLOR);
    mSliderRightLabel = componentFactory.createLabelFor(mRootPanel, getFormattedText(MAX_VALUE));
    mSliderRightLabel.setForeground(LABEL_FRONT_COLOR);
    mSliderRightLabel.setHorizontalAlignment(SwingUtilities.RIGHT);

    // The toggle starts off, so the panel begins hidden and the model starts at the current date
    // and time.
    setTimeControlVisible(mEnableTimeControlAction.isTimeControlEnabled());
  }

  /**
   * Splits minutes since midnight into a LocalTime for the editor's formatter; e.g. 1439 gives
   * 1439 / 60 = 23 hours and 1439 % 60 = 59 minutes.
   */
  private String getFormattedText(int pMinutes) {
    int hours = pMinutes == 0 ? 0 : pMinutes / MINUTE_UNIT;
    int minutes = pMinutes == 0 ? 0 : pMinutes % MINUTE_UNIT;

    return TimeEditorUI.DISPLAY_FORMATTER.print(new LocalTime(hours, minutes, 0, 0));
  }

  @Override
  public void initListeners() {
    mSliderChangeListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Only restarts the debounce timer; mDelaySliderEventTimerListener does the real update.
        mDelaySliderEventTimer.restart();
      }
    };

    mTimeEditorValueChangeListener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        LocalTime newValue = (LocalTime) evt.getNewValue();
        // Converts the editor time to hours * 60 + minutes, e.g. 12:34 to 754; the slider change
        // then runs through the debounce timer, which sets the model time and the "now" parameter.
        mTimeSlider.setValue(newValue.getHourOfDay() * MINUTE_UNIT + newValue.getMinuteOfHour());
      }
    };

    mItemListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // A selection change also reports DESELECTED for the old entry; handling only SELECTED
        // sets the parameter once, with the new date and the current model time.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          mTimeControlModel.setDate(((PreviewDay) mPreviewDaysModel.getSelectedItem()).getDay());
          addNowParam(mTimeControlModel.getDate().toDateTime(mTimeControlModel.getTime()).toString(DISPLAY_FORMATTER));
        }
      }
    };

    mResetActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent pEvent) {
        // Detaching keeps the selection of today from writing a "now" parameter; setCurrentTime
        // reattaches every listener afterwards.
        mPreviewDays.removeItemListener(mItemListener);
        mPreviewDays.setSelectedIndex(3);
        setCurrentTime();
      }
    };

    mDelaySliderEventTimerListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent pEvent) {
        // Splits the slider value, e.g. 754 into 12 hours and 34 minutes, stores 12:34, publishes
        // the date-time, then copies the time back to the editor.
        int value = mTimeSlider.getValue();
        int hours = value / 60;
        int minutes = value % 60;
        mTimeControlModel.setTime(new LocalTime(hours, minutes, 0, 0));
        addNowParam(mTimeControlModel.getDate().toDateTime(mTimeControlModel.getTime()).toString(DISPLAY_FORMATTER));

        mTimeEditorUI.setValue(mTimeControlModel.getTime());
      }
    };

    mSliderUpdateTimerListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent pEvent) {
        // Only resyncs while no "now" parameter is set, so a moment the user picked is kept.
        if (!isModified()) {
          mPreviewDays.setSelectedIndex(3);
          setCurrentTime();
        }
      }
    };

    // The timer runs from here on; whether its ticks do anything depends on its listener being
    // attached.
    mSliderUpdateTimer.start();
  }

  @Override
  public void initLayout() {
    mRootPanel.setLayout(new BorderLayout());
    // Title sits in the growing column and the toggle button right-aligned beside it.
    mHeaderPanel.setLayout(new FormLayout("6dlu, p:g, r:p, 3dlu", "p"));

    CellConstraints cellConstraints = new CellConstraints();
    mHeaderPanel.add(mTitle, cellConstraints.xy(2, 1));
    mHeaderPanel.add(mEnableTimeControlButton, cellConstraints.xy(3, 1));

    // Row 2 holds label, editor, day combo and reset button; row 4 the slider's end labels; row 5
    // the slider across columns 2 to 5.
    mTimeControlPanel.setLayout(new FormLayout("6dlu, 25dlu:g, 40dlu, p, p, 3dlu", "10dlu, f:p, 5dlu, p, p"));
    mTimeControlPanel.add(mPreviewLabel, cellConstraints.xy(2, 2));
    mTimeControlPanel.add(mTimeEditorUI.getRootComponent(), cellConstraints.xy(3, 2));
    mTimeControlPanel.add(mPreviewDays, cellConstraints.xy(4, 2));
    mTimeControlPanel.add(mResetButton, cellConstraints.xy(5, 2));

    mTimeControlPanel.add(mSliderLeftLabel, cellConstraints.xy(2, 4));
    // Spanning columns 4 and 5 lines its right edge up with the slider's right end.
    mTimeControlPanel.add(mSliderRightLabel, cellConstraints.xyw(4, 4, 2));
    mTimeControlPanel.add(mTimeSlider, cellConstraints.xyw(2, 5, 4));

    mRootPanel.add(mHeaderPanel, BorderLayout.NORTH);
    mRootPanel.add(mTimeControlPanel, BorderLayout.CENTER);
  }

  @Override
  public void initState() {
  }

  /**
   * Whatever pVisible is, ends by resetting model, editor and slider to the current moment and
   * removing the "now" parameter; today is selected first only when showing with no parameter set.
   */
  private void setTimeControlVisible(boolean pVisible) {
    mTimeControlPanel.setVisible(pVisible);

    // default value is 'today'
    if (pVisible && !isModified()) {
      mPreviewDays.setSelectedIndex(3);
    }
    setCurrentTime();
  }

  private boolean isModified() {
    // Any "now" key counts, whatever its value.
    return mPreviewModel.getParameters().getParameters().containsKey(NOW_PARAM);
  }

  private void setCurrentTime() {
    // Detached first so setting the editor and slider can't feed back through the debounce timer
    // and re-add the "now" parameter.
    removeTimeControlListners();
    mTimeControlModel.setDate(LocalDate.now());
    mTimeControlModel.setTime(LocalTime.now());

    mTimeEditorUI.setValue(mTimeControlModel.getTime());
    // Seconds are dropped; e.g. a current time of 09:15:40 puts the slider at 9 * 60 + 15 = 555.
    mTimeSlider.setValue(mTimeControlModel.getTime().getHourOfDay() * 60 + mTimeControlModel.getTime().getMinuteOfHour());
    removedNowParam();
    // Because everything was removed just before, each listener ends up registered once, even if
    // some were already detached.
    addTimeControlListners();
  }

  private void addNowParam(String pNow) {
    mPreviewModel.setParameter(NOW_PARAM, pNow);
  }

  private void removedNowParam() {
    mPreviewModel.removeParameter(NOW_PARAM);
  }

  @Override
  public JComponent getRootComponent() {
    return mRootPanel;
  }

  @Override
  public void dispose() {
    // This also detaches the repeating timer's listener, so later ticks no longer touch the
    // preview.
    removeTimeControlListners();
    mResourceRecorder.disposeAll();
  }

  private void removeTimeControlListners() {
    mDelaySliderEventTimer.removeActionListener(mDelaySliderEventTimerListener);
    mTimeEditorUI.removePropertyChangeListener("value", mTimeEditorValueChangeListener);
    mTimeSlider.removeChangeListener(mSliderChangeListener);
    mPreviewDays.removeItemListener(mItemListener);
    mSliderUpdateTimer.removeActionListener(mSliderUpdateTimerListener);
    mResetButton.removeActionListener(mResetActionListener);
  }

  private void addTimeControlListners() {
    mDelaySliderEventTimer.addActionListener(mDelaySliderEventTimerListener);
    mTimeEditorUI.addPropertyChangeListener("value", mTimeEditorValueChangeListener);
    mTimeSlider.addChangeListener(mSliderChangeListener);
    mPreviewDays.addItemListener(mItemListener);
    mResetButton.addActionListener(mResetActionListener);
    mSliderUpdateTimer.addActionListener(mSliderUpdateTimerListener);
  }

  /**
   * Weekdays wrap with % 7 then + 1: tomorrow of Sunday 7 is 1, and yesterday of Monday 1 is ((1 +
   * 5) % 7) + 1 = 7.
   */
  private List<PreviewDay> getResolvedPreviewDays() {
    List<PreviewDay> days = new ArrayList<PreviewDay>();
    LocalDate today = LocalDate.now();
    int todayOfWeek = today.getDayOfWeek();
    int tomorrow = (todayOfWeek % 7) + 1;
    int yesterday = ((todayOfWeek + 5) % 7) + 1;

    // start three days before today so that 'today' ends up at index 3
    int dayIndex = ((todayOfWeek + 3) % 7) + 1;
    // The counter only fixes the date offset day - 4, from -3 to +3, while dayIndex walks the
    // weekdays; on Wednesday 3, dayIndex starts at ((3 + 3) % 7) + 1 = 7, giving Sunday, Monday,
    // yesterday, today, tomorrow, Friday, Saturday.
    for (int day = DateTimeConstants.MONDAY; day <= DateTimeConstants.SUNDAY; day++) {
      if (todayOfWeek == dayIndex) {
        days.add(new PreviewDay(RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.today"), today));
      } else if (tomorrow == dayIndex) {
        days.add(new PreviewDay(RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.tomorrow"), today.plusDays(1)));
      } else if (yesterday == dayIndex) {
        days.add(new PreviewDay(RESOURCE_MAP.getString(RESOURCE_PREFIX + "weekday.yesterday"), today.minusDays(1)));
      } else {
        days.add(new PreviewDay(WEEKDAYS.get(dayIndex), today.plusDays(day - 4)));
      }
      // Next weekday, wrapping Sunday 7 back to Monday 1.
      dayIndex = (dayIndex % 7) + 1;
    }
    return days;
  }

  /**
   * Combo entry pairing a label with its date; toString gives the text the combo shows.
   */
  private class PreviewDay {
    private String mDayAsText;
    private LocalDate mDay;

    public PreviewDay(String pDayText, LocalDate pDateTime) {
      mDayAsText = pDayText;
      mDay = pDateTime;
    }

    private LocalDate getDay() {
      return mDay;
    }

    @Override
    public String toString() {
      return mDayAsText;
    }
  }

  /**
   * Drives the header toggle: tracks the button's selected state and reconfigures its own
   * resources to match.
   */
  protected class EnableTimeControlAction extends StudioAction {
    private boolean mEnabled;

    public EnableTimeControlAction() {
      super(RESOURCE_PREFIX + "enableTimeControl");
      reConfigure();
    }

    public boolean isTimeControlEnabled() {
      return mEnabled;
    }

    @Override
    public void actionPerformed(ActionEvent pEvent) {
      AbstractButton abstractButton = (AbstractButton) pEvent.getSource();
      // The state is read from the clicked button's model, so the action follows the button rather
      // than flipping mEnabled itself.
      mEnabled = abstractButton.getModel().isSelected();

      if (mEnabled) {
        setTimeControlVisible(mEnabled);
      } else {
        removedNowParam();
        setTimeControlVisible(mEnabled);
        // Must follow setTimeControlVisible, whose setCurrentTime reattaches listeners; detaching
        // last keeps the hidden controls and the half-hourly timer from touching the preview.
        removeTimeControlListners();
      }
      reConfigure();
    }

    /**
     * Picks resources under the base name when off and under the base name plus ".selected" when
     * on.
     */
    private void reConfigure() {
      ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap();
      if (isTimeControlEnabled()) {
        ConfigurationUtil.configureAction(this, getBaseName() + ".selected", resourceMap);
      } else {
        ConfigurationUtil.configureAction(this, getBaseName(), resourceMap);
      }
    }
  }
}
