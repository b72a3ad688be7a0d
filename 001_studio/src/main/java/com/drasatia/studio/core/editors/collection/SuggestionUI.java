/*
 * Provides a text field that runs a delayed search as the user types and shows the results in a
 * popup list anchored below it. Text changes reported by the combiner, focus gain and clicks on
 * the field all go through searchFor, which cancels any pending search and asks the callback to
 * search 250 ms later on the event thread. The owner answers by calling results, which refills the
 * list model, sizes the renderer and shows a fresh popup. Enter or a click in the list picks an
 * element, hides the popup and hands the element to the callback. mIgnoreEvents is raised around
 * programmatic text changes in clear and setValue so they start no search, and dispose removes the
 * listeners, including the toolkit-wide mouse listener.
 */
package com.drasatia.studio.core.editors.collection;

import com.drasatia.swing.ArrayListListModel;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.Disposable;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextFieldAndListCombiner;
import com.drasatia.swing.UIInitSequence;
import com.drasatia.swing.layout.VerticalLayout;
import com.jgoodies.forms.factories.Borders;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class SuggestionUI<T> implements UIInitSequence,
                                        Disposable {

	/**
	 * Implemented by the owner: searchFor is invoked on the event thread once the delay has
	 * passed, and elementSelected is invoked once per pick after the popup has been hidden.
	 */
	public static interface Callback<T> {

		void searchFor(String pQuery);

		void elementSelected(T pElement);

	}

	private final Callback<T> mCallback;
	private final ScheduledExecutorService mExecutor;
	private final TextFieldAndListCombiner.ToString<T> mToString;
	private final boolean mUseSearchTextField;
	private final JComponent mParentComponent;

	private JLabel mMessageLabel;
	private ArrayListListModel<T> mListModel;
	private SuggestionListCellRenderer mCellRenderer;
	private JList<T> mPopupList;
	private PopupFactory mPopupFactory;
	private JTextField mSearchTextField;
	private JPanel mPopupPanel;

	private TextFieldAndListCombiner<T> mCombiner;
	/**
	 * Pending delayed search; it is cancelled when a newer query arrives and set back to null when
	 * it runs.
	 */
	private ScheduledFuture<?> mScheduledSearch;
	/**
	 * Set by results and cleared by hidePopup, so it is non-null only while a popup is shown.
	 */
	private Popup mSuggestionPopup;
	private AWTEventListener mEventListener;
	private KeyListener mKeyListener;
	private FocusListener mFocusListener;
	private MouseListener mMouseListener;
	/**
	 * True only for the duration of clear and setValue, so that text set by code is not treated as
	 * user input.
	 */
	private boolean mIgnoreEvents;

	public SuggestionUI(Callback<T> pCallback,
	                    ScheduledExecutorService pExecutor,
	                    TextFieldAndListCombiner.ToString<T> pToString,
	                    boolean pUseSearchTextField, JComponent pParentComponent) {
		Validate.notNull(pCallback, "Callback may not be null");
		Validate.notNull(pExecutor, "Executor may not be null");
		Validate.notNull(pToString, "To string may not be null");

		mCallback = pCallback;
		mExecutor = pExecutor;
		mToString = pToString;
		mUseSearchTextField = pUseSearchTextField;
		mParentComponent = pParentComponent;
		SwingHelper.initialize(this);
	}

	@Override
	public void initModels() {
		mListModel = new ArrayListListModel<>();
	}

	@Override
	public void initCommands() {
	}

	@Override
	public void initComponents() {
		mMessageLabel = new JLabel();
		mPopupList = new JList<>();

		mCellRenderer = new SuggestionListCellRenderer();
		mPopupList.setCellRenderer(mCellRenderer);
		mPopupList.setModel(mListModel);
		mPopupList.setFocusable(false);

		mPopupFactory = PopupFactory.getSharedInstance();

		if (mUseSearchTextField) {
			mSearchTextField = ComponentFactory.getInstance().createSearchTextField("", null);
		} else {
			mSearchTextField = new JTextField();
		}

		mSearchTextField.setColumns(20);

		mPopupPanel = new JPanel();
	}

	@Override
	public void initListeners() {
		mSearchTextField.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent pEvent) {
				// Ignore Enter actions caused by programmatic text changes.
				if (mIgnoreEvents) {
					return;
				}

				// With a highlighted row, Enter picks that row; otherwise, if the list is visible
				// and has entries, Enter picks the first entry, so with results [a, b] and nothing
				// highlighted it picks a; otherwise Enter searches for the current text.
				if (mCombiner.isSelected()) {
					T element = mListModel.getElementAt(mPopupList.getSelectedIndex());
					elementSelected(element);
				} else if (mPopupList.isEnabled() && mPopupList.isVisible()
						&& !mListModel.isEmpty()) {
					mPopupList.setSelectedIndex(0);

					T element = mListModel.get(0);
					elementSelected(element);
				} else {
					searchFor(mSearchTextField.getText());
				}
			}

		});

		mPopupList.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent pEvent) {
				// Maps the click point to a list row so a single click picks an element.
				int index = mPopupList.locationToIndex(pEvent.getPoint());
				T element = mListModel.getElementAt(index);
				elementSelected(element);
			}

		});

		mCombiner = new TextFieldAndListCombiner<T>(mSearchTextField, mPopupList, mToString);
		// Each text change reported by the combiner starts a delayed search for the new text.
		mCombiner.addPropertyChangeListener("text", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent pEvent) {
				searchFor((String) pEvent.getNewValue());
			}

		});

		mEventListener = new AWTEventListener() {

			@Override
			public void eventDispatched(AWTEvent pEvent) {
				// The toolkit listener receives mouse events from every component in the
				// application, so it does nothing unless a popup is shown.
				if (mSuggestionPopup == null || !(pEvent instanceof MouseEvent)) {
					return;
				}

				MouseEvent mouseEvent = (MouseEvent) pEvent;

				if (mouseEvent.getID() != MouseEvent.MOUSE_CLICKED) {
					return;
				}

				Component source = mouseEvent.getComponent();
				// A click outside both the text field and the popup panel closes the popup; clicks
				// inside either leave it open.
				if (!SwingUtilities.isDescendingFrom(source, mSearchTextField)
						&& !SwingUtilities.isDescendingFrom(source, mPopupPanel)) {
					hidePopup();
				}
			}

		};
		// A toolkit listener stays registered until it is removed, which dispose does.
		Toolkit.getDefaultToolkit().addAWTEventListener(mEventListener, AWTEvent.MOUSE_EVENT_MASK);

		mKeyListener = new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent pEvent) {
				if (pEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
					hidePopup();
				}
			}

		};
		mSearchTextField.addKeyListener(mKeyListener);

		mFocusListener = new FocusListener() {

			@Override
			public void focusGained(FocusEvent pEvent) {
				// Regaining focus reopens suggestions only when the field is editable.
				if (mSearchTextField.isEditable()) {
					searchFor(mSearchTextField.getText());
				}
			}

			@Override
			public void focusLost(FocusEvent pEvent) {
				hidePopup();
			}

		};
		mSearchTextField.addFocusListener(mFocusListener);

		mMouseListener = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent pEvent) {
				// Clicking the field searches again only when no popup is visible.
				if (!isPopupShowing()) {
					searchFor(mSearchTextField.getText());
				}
			}

		};
		mSearchTextField.addMouseListener(mMouseListener);
	}

	private void elementSelected(T pElement) {
		// The popup is hidden before the callback runs, so the callback sees it closed.
		hidePopup();

		mCallback.elementSelected(pElement);
	}

	private void searchFor(final String pText) {
		// Only the latest query survives: typing "a" and then "ab" within 250 ms cancels the "a"
		// search, so only "ab" reaches the callback.
		if (mScheduledSearch != null && !mScheduledSearch.isDone()) {
			mScheduledSearch.cancel(false);
		}

		// The cancel above runs before this check, so a programmatic text change still drops any
		// pending search.
		if (mIgnoreEvents) {
			return;
		}

		if (!mCombiner.isSelected()) {
			mScheduledSearch = mExecutor.schedule(new Runnable() {

				@Override
				public void run() {
					// The executor thread only posts the work back to the event thread, so the
					// callback and the Swing state are used on the event thread.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							mScheduledSearch = null;

							// The selection may have changed during the delay, so it is checked
							// again before searching.
							if (!mCombiner.isSelected()) {
								mCallback.searchFor(pText);
							}
						}

					});
				}

			}, 250, TimeUnit.MILLISECONDS);
		}
	}

	public void results(List<? extends T> pResults) {
		results(pResults, null);
	}

	public void results(List<? extends T> pResults, String pMessage) {
		// A new result set always replaces the old popup; if the results are empty and the message
		// is blank, nothing is shown.
		hidePopup();

		if ((pResults == null || pResults.isEmpty()) && StringUtils.isBlank(pMessage)) {
			return;
		}

		// The popup is anchored to the parent component when one was given, otherwise to the text
		// field.
		JComponent comp = (mParentComponent == null) ? mSearchTextField : mParentComponent;

		Insets insets = mPopupPanel.getInsets();
		// Width available to the rows is the anchor width minus the panel insets; for example, a
		// 300-pixel anchor with a 1-pixel border gives 298.
		mCellRenderer.calculateWidth(pResults, comp.getWidth() - insets.left - insets.right);

		mListModel.clear();
		if (pResults != null) {
			mListModel.addAll(pResults);
		}

		if (StringUtils.isBlank(pMessage)) {
			mMessageLabel.setText("");
			mMessageLabel.setVisible(false);
		} else {
			mMessageLabel.setText(pMessage);
			mMessageLabel.setVisible(true);
		}

		Point p = comp.getLocationOnScreen();
		Window window = SwingUtilities.getWindowAncestor(comp);

		// Clamps x so the popup does not extend past the window's right edge: with the window at x
		// 100, width 800, and a 300-pixel panel, x is capped at 600.
		p.x = Math.min(p.x, window.getLocationOnScreen().x + window.getWidth()
				- mPopupPanel.getPreferredSize().width);
		// Places the popup just under the anchor, overlapping it by one pixel: top 50 and height
		// 24 give y 73.
		p.y += comp.getHeight() - 1;

		// The popup is kept so that hidePopup can close it later.
		mSuggestionPopup = mPopupFactory.getPopup(comp, mPopupPanel, p.x, p.y);
		mSuggestionPopup.show();
	}

	@Override
	public void initLayout() {
		Color borderColor = SwingHelper.determinePlatformSpecificBorderColor();

		// A bottom rule separates the message from the list beneath it.
		mMessageLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(
				/* insets */0, 0, /* bottom */1, 0, borderColor), Borders.DLU2_BORDER));

		mPopupPanel.setBackground(Color.WHITE);
		mPopupPanel.setLayout(new VerticalLayout());
		mPopupPanel.add(mMessageLabel);
		mPopupPanel.add(mPopupList);

		mPopupPanel.setBorder(BorderFactory.createLineBorder(borderColor));
	}

	@Override
	public void initState() {
	}

	@Override
	public JComponent getRootComponent() {
		return mSearchTextField;
	}

	@Override
	public void dispose() {
		// Hides the popup and empties the field without starting a search.
		clear();

		mSearchTextField.removeMouseListener(mMouseListener);
		mSearchTextField.removeFocusListener(mFocusListener);
		mSearchTextField.removeKeyListener(mKeyListener);
		Toolkit.getDefaultToolkit().removeAWTEventListener(mEventListener);
	}

	private void hidePopup() {
		if (mSuggestionPopup != null) {
			mSuggestionPopup.hide();
		}
		// Resetting to null makes a repeated hide a no-op.
		mSuggestionPopup = null;
	}

	public boolean isPopupShowing() {
		// Reads the panel's on-screen state rather than the mSuggestionPopup field.
		return mPopupPanel.isShowing();
	}

	public void clear() {
		// The flag suppresses the search and action handlers while the text is changed by code.
		mIgnoreEvents = true;

		hidePopup();
		mSearchTextField.setText("");

		mIgnoreEvents = false;
	}

	public void setValue(String pResult) {
		// Sets the text without triggering a search.
		mIgnoreEvents = true;

		mSearchTextField.setText(pResult);

		mIgnoreEvents = false;
	}

}
