/*
 * Lets the user pick one Atom entry from a collection and stores it as a CollectionValue. A
 * suggestion text field and a rounded label showing the chosen entry share one panel. On start, a
 * background task reads the source feed, collecting its entries and an OpenSearch template. Typing
 * then either searches remotely through the template or filters the collected entries locally, and
 * choosing a suggestion writes the value to the binding. Incoming values are shown by title at
 * once and, when they carry an origin, replaced by the fetched entry; mSelectedEntry is the state
 * these paths share with getValueFromUI.
 */
package com.drasatia.studio.core.editors.collection;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.abdera.vaext.VizAtomExtensionConstants;
import com.drasatia.abdera.vdf.Select;
import com.drasatia.domain.collection.CollectionPropertyDescriptor;
import com.drasatia.domain.collection.CollectionValue;
import com.drasatia.studio.binding.AbstractPropertyBinding;
import com.drasatia.studio.core.StudioTask;
import com.drasatia.studio.core.editors.AbstractPropertyEditorUI;
import com.drasatia.studio.editors.ResourceRecorder;
import com.drasatia.swing.SwingHelper;
import com.drasatia.swing.TextFieldAndListCombiner;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.Caret;

import neo.util.NameThreadFactory;

import org.apache.abdera.i18n.iri.IRI;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;
import org.jdesktop.application.TaskService;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.painter.Painter;

public final class CollectionPropertyEditorUI extends
                                             AbstractPropertyEditorUI<CollectionValue>
{
    /**
     * Fill colour of the selected-entry label.
     */
    private static final Color BACKGROUND_COLOR = new Color(97, 125, 153);
    private final CollectionPropertyDescriptor mPropertyDescriptor;
    private final TaskService mTaskService;
    /**
     * Thread pool handed to SuggestionUI for its work; it is shut down in dispose and accepts no
     * new work afterwards.
     */
    private final ScheduledExecutorService mExecutor;
    private SuggestionUI<Entry> mSuggestionUI;
    private JPanel mRootPanel;
    private JTextField mTextField;
    private JXLabel mTextLabel;
    private PropertyChangeListener mEditableListener;
    /**
     * Entry chosen by the user. It is null until a suggestion is picked and is reset by
     * setValueToUI and by backspace in an empty field; getValueFromUI builds the value from it
     * alone.
     */
    private Entry mSelectedEntry;
    /**
     * Entries published by the source feed task, used for local filtering when no remote search
     * applies.
     */
    private final List<Entry> mEntries = new ArrayList<Entry>();
    /**
     * OpenSearch URL template for Atom results. It is null until the feed task succeeds and stays
     * null if the feed offers no search link.
     */
    private String mTemplate = null;
    
    public CollectionPropertyEditorUI(AbstractPropertyBinding pBinding,
                                      ResourceRecorder pResourceRecorder)
    {
        super(pBinding, pResourceRecorder, CollectionValue.class);
        mPropertyDescriptor = (CollectionPropertyDescriptor)pBinding.getPropertyDescriptor();
        // Asynchronous work for this editor runs on the application's secondary task service.
        mTaskService = Application.getInstance().getContext()
                                  .getTaskService("secondary");
        mExecutor = Executors.newScheduledThreadPool(4,
                                                     new NameThreadFactory(getClass(),
                                                                           SuggestionUI.class.getSimpleName()));
        SwingHelper.initialize(this);
    }
    
    @Override
    public void initComponents()
    {
        super.initComponents();
        mRootPanel = new JPanel();
        // Suggestions are rendered by their plain-text title.
        mSuggestionUI = new SuggestionUI<Entry>(new SuggestionCallback(), mExecutor, new TextFieldAndListCombiner.ToString<Entry>()
        {
            @Override
            public String valueOf(Entry pEntry)
            {
                return AbderaUtils.getPlainTextTitle(pEntry);
            }
        }, false, mRootPanel);
        mResourceRecorder.add(mSuggestionUI);
        // The text field is the suggestion UI's own component, so the listeners and layout below
        // act on the field that drives suggestions; initComponents must therefore run before
        // initListeners and initLayout.
        mTextField = (JTextField)mSuggestionUI.getRootComponent();
        mTextLabel = new JXLabel();
    }
    
    @Override
    public void initListeners()
    {
        super.initListeners();
        mEditableListener = new PropertyChangeListener()
        {
            @Override // react on a change in the 'editable' property of the text field
            public void propertyChange(PropertyChangeEvent pEvent)
            {
                // Only a change to editable while the field has focus is handled; losing
                // editability is ignored.
                if (Boolean.TRUE.equals(pEvent.getNewValue()))
                {
                    if (mTextField.hasFocus())
                    { // make sure that the caret in the text field is visible again
                        // after its editable state had been changed
                        Caret caret = mTextField.getCaret();
                        if (caret != null)
                        {
                            caret.setVisible(true);
                        }
                        // don't show the popup
                        mSuggestionUI.clear();
                    }
                }
            }
        };
        
        mTextField.addPropertyChangeListener("editable", mEditableListener);

        mTextField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Backspace in an already empty, editable field clears the selection. The label is
                // emptied and hidden and mSelectedEntry is dropped; because getValueFromUI then
                // returns null, null is written to the binding.
                if (mTextField.getText().isEmpty()
                    && e.getKeyCode() == KeyEvent.VK_BACK_SPACE
                    && mTextField.isEditable())
                {
                    mTextLabel.setText("");
                    mTextLabel.setVisible(false);
                    mSelectedEntry = null;
                    setValueToBinding();
                }
            }
        });
    }
    
    @Override
    public void initState()
    {
        super.initState();
        
        // Loads the source feed in the background; its entries arrive through process before the
        // template arrives through succeeded.
        GetSearchTemplateTask task = new GetSearchTemplateTask(mPropertyDescriptor.getSource())
        {
            @Override
            protected void process(List<Entry> pEntries)
            {
                super.process(pEntries);
                // Each published batch is appended, so mEntries grows as the feed's entries come
                // in.
                mEntries.addAll(pEntries);
            }
            
            @Override
            protected void succeeded(String pResult)
            {
                super.succeeded(pResult);
                mTemplate = pResult;
                // Refreshes the component state now that the template and entries are known;
                // editability in setUIEnabled depends on both.
                setComponentState();
            }
        };
        task.execute(mTaskService);
    }
    
    @Override
    public void initLayout()
    {
        super.initLayout();

        // The text field is borderless and transparent so it reads as part of the panel beside the
        // label.
        mTextField.setBorder(Borders.EMPTY_BORDER);
        mTextField.setOpaque(false);
        
        mTextLabel.setBorder(Borders.createEmptyBorder("1dlu, 7dlu, 1dlu, 7dlu"));
        // The painter draws the label's background itself, with rounded corners of a 16-pixel arc.
        mTextLabel.setBackgroundPainter(new RoundedBackgroundPainter(16));
        mTextLabel.setForeground(Color.WHITE);
        mTextLabel.setBackground(BACKGROUND_COLOR);
        
        // Horizontal gap of two dialog units between label and field, and no vertical gap.
        mRootPanel.setLayout(new BorderLayout(Sizes.dialogUnitXAsPixel(2,
                                                                       mRootPanel),
                                              0));
        // The label sits at the leading edge, and the field takes the remaining width.
        mRootPanel.add(mTextLabel, BorderLayout.BEFORE_LINE_BEGINS);
        mRootPanel.add(mTextField, BorderLayout.CENTER);
        mRootPanel.setBorder(Borders.DLU2_BORDER);
    }
    
    @Override
    public JComponent getRootComponent()
    {
        return mRootPanel;
    }
    
    @Override
    public void dispose()
    {
        super.dispose();
        // Attempts to stop running suggestion work and drops any queued work.
        mExecutor.shutdownNow();
        mTextField.removePropertyChangeListener("editable", mEditableListener);
    }
    
    // ------------------------------------------------------------- Value I/O

    @Override
    protected void setValueToUI(CollectionValue pValue)
    {
        // Any user selection is discarded when a value arrives from the binding, which lets the
        // fetched origin entry below apply.
        mSelectedEntry = null;
        if (pValue == null)
        {
            // With no value, the label is emptied and hidden.
            setEntryToUI(null);
            return;
        }
        
        String text = pValue.getTitle();
        // Shows the stored title at once and falls back to the raw value when the title is null;
        // the tooltip then repeats the text.
        setTextToUI(text != null ? text : pValue.getValue(), null);

        URI origin = pValue.getOrigin();
        if (origin != null)
        {
            // When an origin is known, the full entry is fetched asynchronously so its title and
            // tooltip can replace the provisional text.
            GetOriginEntryTask task = new GetOriginEntryTask(origin)
            {
                @Override
                protected void succeeded(Entry pResult)
                {
                    super.succeeded(pResult);
                    // If the user picks a suggestion before the fetch completes, mSelectedEntry is
                    // set and the late result is ignored.
                    if (pResult != null && mSelectedEntry == null)
                    { // only set the result if no other entry has been selected
                       setEntryToUI(pResult);
                    }
                }
            };
            task.execute(mTaskService);
        }
    }
    
    private void setEntryToUI(Entry pEntry)
    {
        String text = getEntryTitle(pEntry);
        String tooltip = getTooltip(pEntry);
        setTextToUI(text, tooltip);
        // setTextToUI always shows the label, so it is hidden afterwards for a null entry.
        mTextLabel.setVisible(pEntry != null);
    }

    private void setTextToUI(String pText, String pToolTip)
    {
        // Null text becomes empty, and a missing tooltip falls back to the text. Suggestions are
        // cleared so no stale popup stays open.
        String text = pText == null ? "" : pText;
        mTextLabel.setText(text);
        mTextLabel.setToolTipText(pToolTip == null ? text : pToolTip);
        mTextLabel.setVisible(true);
        mSuggestionUI.clear();
    }
    
    @Override
    protected CollectionValue getValueFromUI()
    {
        // Without a user selection the editor yields null, even while a value from the binding is
        // displayed.
        if (mSelectedEntry == null)
        {
            return null;
        }

        return new CollectionValue(getOrigin(mSelectedEntry),
                                   getValue(mSelectedEntry),
                                   getEntryTitle(mSelectedEntry));
    }

    private URI getOrigin(Entry pEntry)
    {
        if (pEntry == null)
        {
            return null;
        }

        // The entry's resolved self link serves as its origin; an entry without one yields a null
        // origin.
        IRI iri = pEntry.getSelfLinkResolvedHref();
        if (iri == null)
        {
            return null;
        }
        
        return AbderaUtils.toURI(iri);
    }
    
    private String getValue(Entry pEntry)
    {
        if (pEntry == null)
        {
            return null;
        }

        // The descriptor's select mode decides which part of the entry becomes the stored value.
        Select select = mPropertyDescriptor.getSelect();
        
        switch (select)
        {
            case TITLE:
            {
                return AbderaUtils.getPlainTextTitle(pEntry);
            }
            
            case CONTENT:
            {
                return pEntry.getContent();
            }
            
            case LINK:
            {
                // Takes the href of the entry's link with the descriptor's link relation.
                return pEntry.getLink(mPropertyDescriptor.getLinkRelation())
                             .getHref()
                             .toString();
            }
            
            case LOCATOR:
            {
                // Locator mode reads the text of the locator extension element; without that
                // element the value is null.
                Element locator = pEntry.getExtension(VizAtomExtensionConstants.LOCATOR);
                if (locator != null)
                {
                    return locator.getText();
                }
                break;
            }

            // Any other select mode yields null.
            default:
                break;
        }
        
        return null;
    }

    private String getEntryTitle(Entry pEntry)
    {
        return pEntry == null ? null : pEntry.getTitle();
    }

    private String getTooltip(Entry pEntry)
    {
        // The summary serves as tooltip only in title mode; otherwise the result is null and
        // setTextToUI falls back to the title text.
        return pEntry != null && mPropertyDescriptor.getSelect() == Select.TITLE
                ? pEntry.getSummary()
                : null;
    }
    
    @Override
    protected void setUIEnabled(boolean pEnabled)
    {
        // The field is editable only if enabled and there is something to search: a non-blank
        // template or collected entries. For example, before the feed task finishes the template
        // is null and the entries are empty, so the field stays read-only even when enabled.
        mTextField.setEditable(pEnabled && (StringUtils.isNotBlank(mTemplate) || !mEntries.isEmpty()));
    }
    
    // ----------------------------------------------------------------- Inner classes

    /**
     * <code>SuggestionCallback</code> being notified if the text inside of
     * {@link SuggestionUI} has changed ({@link #searchFor(String)}) or a new
     * element has been selected in its list ({@link #elementSelected(Entry)}).
     */
    private class SuggestionCallback implements SuggestionUI.Callback<Entry>
    {
        /**
         * Most recent text passed to searchFor, used to drop the results of older searches.
         */
        private String mLastSearchText;

        @Override
        public void searchFor(String pText)
        {
            mLastSearchText = pText;
            StudioTask<List<Entry>, Void> task;
            // Remote search runs only when both template and text are non-blank. Otherwise the
            // collected entries are filtered locally, and when none were collected the results are
            // cleared at once with null.
            if (StringUtils.isNotBlank(mTemplate) && StringUtils.isNotBlank(pText))
            {
                task = new GetSuggestionEntryTask(pText, mTemplate);
            }
            else if (mEntries.isEmpty())
            {
                mSuggestionUI.results(null);
                return;
            }
            else
            {
                task = new FilterEntriesTask(pText, mEntries);
            }
            task.addTaskListener(new TaskListener.Adapter<List<Entry>, Void>()
            {
                @Override
                public void succeeded(TaskEvent<List<Entry>> pEvent)
                {
                    super.succeeded(pEvent);
                    // Tasks can finish out of order: if "ab" is searched and then "abc", a late
                    // result for "ab" no longer matches mLastSearchText and is dropped.
                    if (pText.equals(mLastSearchText))
                    { // only use the results for the most recent search text entered
                        mSuggestionUI.results(pEvent.getValue());
                    }
                }
            });
            task.execute(mTaskService);
        }

        @Override
        public void elementSelected(Entry pEntry)
        {
            // The chosen entry is written to the binding, and the UI is then refreshed from the
            // binding so it shows the stored value.
            mSelectedEntry = pEntry;
            setValueToBinding();
            setValueFromBinding();
        }
    }

    /**
     * <code>RoundedBackgroundPainter</code> paints rounded background with a
     * border.
     */
    private static class RoundedBackgroundPainter implements
                                                 Painter<JXLabel>
    {
        /**
         * Arc width and height passed to both round-rect calls.
         */
        private final int mRadius;

        public RoundedBackgroundPainter(int pRadius)
        {
            mRadius = pRadius;
        }

        @Override
        public void paint(Graphics2D pGraphics, JXLabel pLabel, int pWidth,
                          int pHeight)
        {
            // Uses the label's actual size rather than the width and height arguments.
            Dimension size = pLabel.getSize();

            // Works on a copy of the graphics so the antialiasing and stroke changes do not reach
            // other painting; the copy is disposed at the end.
            Graphics2D g = (Graphics2D)pGraphics.create();
            
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);
            
            g.setColor(pLabel.getBackground());
            g.fillRoundRect(0, 0, size.width, size.height, mRadius, mRadius);

            g.setStroke(new BasicStroke(2));
            // The outline keeps the fill colour, since the colour is not changed after the fill,
            // and uses a 2-pixel stroke.
            g.drawRoundRect(0, 0, size.width, size.height, mRadius, mRadius);

            g.dispose();
        }
    }
}
