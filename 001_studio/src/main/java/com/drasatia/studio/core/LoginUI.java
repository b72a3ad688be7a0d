/*
 * Shows a username and password form that logs a user in through ContentStudio and then loads
 * metadata before handing the user over. Pressing login (button, Enter, or auto-login at startup)
 * creates a LoginTask whose input blocker disables the form and swaps Quit for Cancel. On success
 * that task chains a PopulateMetadataTask under the same kind of blocker, and only that task's
 * success calls ContentStudio.login. A label monitor shows each task's "message" property.
 * Progress lives in static fields shared by every instance; several callbacks raise it by fixed
 * steps, and failure or cancellation resets it to zero.
 */
package com.drasatia.studio.core;

import com.drasatia.client.webservice.exception.SevereHTTPException;
import com.drasatia.studio.core.tasks.PopulateMetadataTask;
import com.drasatia.swing.ComponentFactory;
import com.drasatia.swing.InitializingPanel;
import com.drasatia.swing.SwingHelper;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang.Validate;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

/**
 * Responsible for taking in credentials and do the login into the content
 * engine.
 */
public class LoginUI extends InitializingPanel {
    private final Logger mLogger;
    /**
     * Range of the bar. setProgress keeps the stored count between MIN and MAX-1, so the bar never
     * reaches full.
     */
    private static final int MAX_PROGRESS_VALUE = 100;
    private static final int MIN_PROGRESS_VALUE = 0;

    private final ContentStudio mContentStudio;

    private Action mLoginAction;
    private Action mQuitAction;
    private Action mCancelAction = new CancelAction();
    private JTextField mUsernameField;
    private JPasswordField mPasswordField;
    private JCheckBox mRememberCheckBox;
    private JButton mLoginButton;
    private JButton mQuitButton;
    /**
     * Static so the static setProgress can reach it. Each LoginUI replaces it in initComponents,
     * so only the most recently built form's bar is updated.
     */
    private static JProgressBar mLoginProgressBar;
    /**
     * Shared counter, read and written only through the synchronized static accessors.
     */
    private static int mProgressCount = 0;
    /**
     * Set when the metadata task is cancelled. While it is true, setProgress ignores every call
     * until a new LoginTask clears it.
     */
    private static boolean mIsCancelled = false;
    private LoginTaskMonitor mLoginTaskMonitor;
    private JLabel mCapsLockWarning;

    /**
     * Represents the current UI state.
     */
    private StudioTask mCurrentTask;
    private boolean mAttemptAutoLogin;
    private Image mBackgroundImage;

    /**
     * Lets paintComponent move focus to the username field on the first paint only.
     */
    private boolean mtextFieldFocused = false;

    public LoginUI(ContentStudio pContentStudio, boolean pAttemptAutoLogin,
            Image pBackgroundImage) {
        mLogger = Logger.getLogger(getClass().getName());
        Validate.notNull(pContentStudio, "ContentStudio may not be null");
        mContentStudio = pContentStudio;
        mAttemptAutoLogin = pAttemptAutoLogin;
        // With a null image the field stays null and paintComponent draws no background.
        if (pBackgroundImage != null) {
            mBackgroundImage = pBackgroundImage;
        }
        initialize();
    }

    /**
     * Uses the application's login icon resource as the background image.
     */
    public LoginUI(ContentStudio pContentStudio, boolean pAttemptAutoLogin) {
        this(pContentStudio, pAttemptAutoLogin, pContentStudio.getContext()
                .getResourceManager().getResourceMap()
                .getImageIcon("com.drasatia.studio.core.ContentStudio.about.login.icon")
                .getImage());
    }

    public void initModels() {
    }

    public void initCommands() {
        mLoginAction = new LoginAction();
        mQuitAction = new QuitAction();
    }

    public void initComponents() {
        // Hidden until the caps lock poll finds the key on.
        mCapsLockWarning = createLabel("capsLockWarning", null, SwingConstants.CENTER);
        mCapsLockWarning.setVisible(false);
        mUsernameField = ComponentFactory.getInstance().createTextField("");
        mUsernameField.setColumns(20);
        mPasswordField = new JPasswordField();
        SwingHelper.fixComponentOrientation(mPasswordField);
        mRememberCheckBox = new JCheckBox("rememeber");
        mRememberCheckBox.setName("com.drasatia.studio.core.LoginUI.remember");
        mRememberCheckBox.setOpaque(false);
        mLoginButton = new JButton(mLoginAction);
        mLoginButton.setOpaque(false);
        mQuitButton = new JButton(mQuitAction);
        mQuitButton.setOpaque(false);
        mLoginProgressBar = ProgressBarUtil.createProgressBar(MIN_PROGRESS_VALUE,
                MAX_PROGRESS_VALUE, getWidth());
        mLoginProgressBar.setVisible(false);
        mLoginTaskMonitor = new LoginTaskMonitor();
        // Stays hidden until setText runs, which makes it visible.
        mLoginTaskMonitor.setVisible(false);

        SwingHelper.installEscapeResetsValueListener(mUsernameField);
        SwingHelper.installAutoSelectionListener(mUsernameField);
        SwingHelper.installAutoSelectionListener(mPasswordField);
        SwingHelper.preventClickingFromFocusing(mRememberCheckBox);
        SwingHelper.preventClickingFromFocusing(mLoginButton);
        SwingHelper.preventClickingFromFocusing(mQuitButton);
    }

    public void initListeners() {
        // Polls the caps lock state to show or hide the warning.
        try {
            // Probe call. On platforms that cannot report the key it throws
            // UnsupportedOperationException, so the timer is never created.
            Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
            // Every 100 ms the warning's visibility follows the caps lock state. No reference to
            // the timer is kept.
            Timer timer = new Timer(100, new ActionListener() {
                public void actionPerformed(ActionEvent pEvent) {
                    mCapsLockWarning.setVisible(Toolkit.getDefaultToolkit()
                            .getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
                }
            });
            timer.start();
        } catch (UnsupportedOperationException ignore) {
            // We'll just deactivate it. Don't know how portable
            // Toolkit.getLockingKeyState is.
        }

        // Escape cancels the running task and Enter triggers login from anywhere in the window,
        // not only when a button has focus.
        SwingHelper.bindAction(mCancelAction, this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                new int[] {WHEN_IN_FOCUSED_WINDOW});
        SwingHelper.bindAction(mLoginAction, this, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                new int[] {WHEN_IN_FOCUSED_WINDOW});
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // A root pane exists only once the panel is in a hierarchy, so the default button is set
        // here rather than during initialization.
        setLoginAsDefault(true);
    }

    /*
     * Enables or disables the login button as default button if requested.
     */
    private void setLoginAsDefault(final boolean pEnable) {
        // Null while the panel is not in a window; the call then does nothing.
        final JRootPane pane = SwingUtilities.getRootPane(this);
        if (pane != null) {
            if (pEnable) {
                pane.setDefaultButton(mLoginButton);
            } else {
                pane.setDefaultButton(null);
            }
        }
    }

    public void initLayout() {
        ButtonBarBuilder buttons = new ButtonBarBuilder();
        buttons.addGlue();
        buttons.addGridded(mLoginButton);
        buttons.addRelatedGap();
        buttons.addGridded(mQuitButton);
        buttons.addGlue();

        final JPanel buttonsPanel = buttons.getPanel();
        buttonsPanel.setOpaque(false);

        final CellConstraints cc = new CellConstraints();
        // The growing outer columns and rows centre the block. Column 2 holds right-aligned labels
        // and column 4 holds fields. Rows 2, 4, 6 and 8 hold username, password, checkbox and
        // buttons; row 10 holds the progress bar and row 12 the caps warning. Rows 13 and 14 (0dlu
        // and 50dlu) hold the monitor.
        this.setLayout(new FormLayout("0:g,r:p,3dlu,f:d,0:g",
                "0:g,p,3dlu,p,3dlu,p,3dlu,p,4dlu,10dlu,0dlu,p,0dlu,50dlu,4dlu,0:g"));

        setOpaque(false);

        add(createLabel("username", mUsernameField), cc.xy(2, 2));
        this.add(mUsernameField, cc.xy(4, 2));
        this.add(createLabel("password", mPasswordField), cc.xy(2, 4));
        this.add(mPasswordField, cc.xy(4, 4));
        this.add(mRememberCheckBox, cc.xy(4, 6));

        // A span of 3 covers the label column, the gap and the field column.
        this.add(buttonsPanel, cc.xyw(2, 8, 3));
        this.add(mLoginProgressBar, cc.xyw(2, 10, 3));
        this.add(mCapsLockWarning, cc.xyw(2, 12, 3));
        this.add(mLoginTaskMonitor, cc.xywh(2, 13, 3, 2));
    }

    public void initState() {
        User user = null;
        try {
            // If restoring fails for any reason, a blank user is used so the form still opens.
            user = User.restore();
        } catch (Exception pCause) {
            getLogger().log(Level.WARNING,
                    "Unable to load user preferenses from memory, will create a blank 'user'.",
                    pCause);
            user = new User();
        }

        mUsernameField.setText(user.getUserName());

        // Auto-login runs only when a password was stored. It also ticks remember, so a successful
        // login stores the credentials again.
        if (mAttemptAutoLogin) {
            final char[] password = user.getPassword();
            if (password != null) {
                mPasswordField.setText(new String(password));
                mRememberCheckBox.setSelected(true);

                // Log in automatically with the stored credentials.
                mLoginButton.doClick();
            }
        }
    }

    private class LoginAction extends ActionBase {
        public LoginAction() {
            super(LoginUI.this, "login");
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Each press builds a fresh task that captures the field values at that moment.
            mCurrentTask = new LoginTask();
            mCurrentTask.setInputBlocker(new LoginInputBlocker(mCurrentTask, mLoginAction));
            // The task is registered with the monitor before execute so its first message is
            // shown.
            mLoginTaskMonitor.addTaskToMonitor(mCurrentTask);
            mCurrentTask.execute();
        }
    }

    private class LoginInputBlocker extends Task.InputBlocker {
        public LoginInputBlocker(StudioTask<?, ?> pLoginTask, Action pLoginAction) {
            // ACTION scope names the login action as the blocked target. block() also disables it
            // explicitly.
            super(pLoginTask.getTask(), Task.BlockingScope.ACTION, pLoginAction);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void block() {
            mUsernameField.setEnabled(false);
            mPasswordField.setEnabled(false);
            mRememberCheckBox.setEnabled(false);
            mLoginAction.setEnabled(false);
            // The Quit button now carries Cancel, so the same button stops the running task.
            mQuitButton.setAction(mCancelAction);

            LoginUI.this.setEnabled(false);
            setLoginAsDefault(false);
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void unblock() {
            // Ignores unblock from a task that is no longer current. For example, if the login
            // task unblocks after its succeeded callback has installed the metadata task, the form
            // stays locked while metadata loads.
            if (getTask() != mCurrentTask.getTask()) {
                return;
            }

            // A successful task leaves the form locked: login success is followed by the metadata
            // task, and metadata success hands the user to ContentStudio.
            if (isSucceeded(getTask())) {
                return;
            }
            // Cleared so that Cancel does nothing until the next attempt.
            mCurrentTask = null;

            mUsernameField.setEnabled(true);
            mPasswordField.setEnabled(true);
            mLoginAction.setEnabled(true);
            mRememberCheckBox.setEnabled(true);

            setLoginAsDefault(true);
            LoginUI.this.setEnabled(true);
            mQuitButton.setAction(mQuitAction);
        }

        /**
         * Success means done, not cancelled, and get() returns without throwing; a failed task
         * rethrows its cause from get().
         */
        private boolean isSucceeded(Task pTask) {
            if (pTask.isDone() && !pTask.isCancelled()) {
                try {
                    pTask.get();
                    return true;
                } catch (Exception ignore) {
                }
            }
            return false;
        }
    }

    private class QuitAction extends ActionBase {
        public QuitAction() {
            super(LoginUI.this, "quit");
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // With remember unticked, only the username is stored and the password is null. A
            // storage error is printed and the exit still proceeds.
            if (!mRememberCheckBox.isSelected()) {
                try {
                    new User(mUsernameField.getText(), null).store();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mContentStudio.exit(pEvent);
        }
    }

    private class CancelAction extends ActionBase {
        public CancelAction() {
            super(LoginUI.this, "cancel");
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void actionPerformed(ActionEvent pEvent) {
            // Null when idle. cancel(true) allows the background work to be interrupted.
            if (mCurrentTask != null) {
                mCurrentTask.cancel(true);
            }
        }
    }

    private class LoginTask extends StudioTask<Void, Void> {
        private final User mUser;
        private final boolean mRememberMe;

        public LoginTask() {
            super("com.drasatia.studio.core.LoginUI.LoginTask", true);
            mUser = new User(mUsernameField.getText(), mPasswordField.getPassword());
            mRememberMe = mRememberCheckBox.isSelected();
            // Clears any freeze left by an earlier metadata cancellation, so progress can move
            // again for this attempt.
            mIsCancelled = false;
        }

        @Override
        protected Void doInBackground() throws Exception {
            message("intial");
            mContentStudio.createClientAndLogin(mUser, false);
            // Credentials are stored only after the login call has returned without throwing.
            if (mRememberMe) {
                mUser.store();
            }

            // Worked trace from zero: the first message adds nothing, and this step makes the
            // count 1. The "succeeded" message then raises it to 6 through setText and to 8
            // through the listener. The next two steps make 9 and 10, and 12 after execute.
            LoginUI.setProgress(LoginUI.getProgress() + 1);
            return null;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected void succeeded(Void pResult) {
            message("succeeded", mUser.getUserName());
            // Replaces mCurrentTask before the login task's blocker unblocks, so unblock's
            // identity check skips the reset.
            mCurrentTask = new PopulateMetadataTask(true);
            mCurrentTask.setInputBlocker(new LoginInputBlocker(mCurrentTask, mLoginAction));
            mLoginTaskMonitor.addTaskToMonitor(mCurrentTask);
            LoginUI.setProgress(LoginUI.getProgress() + 1);
            mCurrentTask.addTaskListener(new TaskListener.Adapter<Metadata, Void>() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void succeeded(TaskEvent<Metadata> pEvent) {
                    // ContentStudio receives the user only after the metadata has loaded.
                    mContentStudio.login(mUser);
                }

                @Override
                public void failed(TaskEvent<Throwable> pEvent) {
                    // Resets and hides the bar; the blocker then re-enables the form.
                    LoginUI.setProgress(MIN_PROGRESS_VALUE);
                }

                @Override
                public void cancelled(TaskEvent<Void> pEvent) {
                    // Locks the same monitor as the static synchronized accessors, so no
                    // setProgress call can slip in between the reset and the freeze.
                    synchronized (LoginUI.class) {
                        LoginUI.setProgress(MIN_PROGRESS_VALUE);
                        mIsCancelled = true;
                    }
                }
            });
            LoginUI.setProgress(LoginUI.getProgress() + 1);
            mCurrentTask.execute();
            LoginUI.setProgress(LoginUI.getProgress() + 2);
        }

        @Override
        protected void failed(Throwable pCause) {
            // A SecurityException is reported as bad credentials and logged at INFO. A
            // SevereHTTPException shows its status code. Any other cause shows its localized
            // message, or its class name when that message is null.
            if (pCause instanceof SecurityException) {
                LoginUI.this.getLogger().log(Level.INFO, "Login failed: SecurityException", pCause);
                message("failed.credentials");
            } else if (pCause instanceof SevereHTTPException) {
                LoginUI.this.getLogger().log(Level.WARNING, "Login failed", pCause);
                message("failed.technical", ((SevereHTTPException) pCause).getStatusCode());
            } else {
                LoginUI.this.getLogger().log(Level.WARNING, "Login failed", pCause);
                String message = pCause.getLocalizedMessage();
                if (message == null) {
                    message = pCause.getClass().getName();
                }
                message("failed.technical", message);
            }
            // Resets the count to zero, which hides the bar.
            LoginUI.setProgress(MIN_PROGRESS_VALUE);
        }

        @Override
        protected void cancelled() {
            LoginUI.setProgress(MIN_PROGRESS_VALUE);
        }

        @Override
        protected void finished() {
            super.finished();
            // Runs after every outcome, returning focus to the username field.
            mUsernameField.requestFocusInWindow();
        }
    }

    /**
     * Label that shows the latest message of every task added to it, and nudges progress on each
     * change.
     */
    private static class LoginTaskMonitor extends JLabel {
        private LoginTaskMonitor() {
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @SuppressWarnings("synthetic-access")
        public void addTaskToMonitor(StudioTask pLoginTask) {
            // The listener stays on the task; each task is added to the monitor once.
            pLoginTask.getTask().addPropertyChangeListener(
                    new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent pEvent) {
                            if ("message".equals(pEvent.getPropertyName())) {
                                setText((String) pEvent.getNewValue());
                                if (LoginUI.getProgress() != 0) {
                                    // Runs after setText has already added 5, so a message
                                    // received while progress is nonzero adds 7 in total.
                                    LoginUI.setProgress(LoginUI.getProgress() + 2);
                                }
                            }
                        }
                    });
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void setText(String pText) {
            // Null or empty text becomes two spaces so the label keeps its height. As a result the
            // text is never empty, and every setText leaves the label visible.
            super.setText((pText != null && !pText.isEmpty()) ? pText : "  ");
            if (LoginUI.getProgress() != 0) {
                LoginUI.setProgress(LoginUI.getProgress() + 5);
            }
            setVisible(getText() != null && !getText().isEmpty());
        }
    }

    /**
     * The count is clamped: 150 is stored as 99 and -3 as 0. A zero count hides the bar, and the
     * first positive count shows and enables it.
     */
    public static synchronized void setProgress(final int pProgressCount) {
        if (mIsCancelled) {
            return;
        }
        mProgressCount = pProgressCount;
        if (mProgressCount < MIN_PROGRESS_VALUE) {
            mProgressCount = MIN_PROGRESS_VALUE;
        } else if (mProgressCount >= MAX_PROGRESS_VALUE) {
            mProgressCount = MAX_PROGRESS_VALUE - 1;
        }

        mLoginProgressBar.setValue(mProgressCount);

        if (mProgressCount <= 0) {
            mLoginProgressBar.setVisible(false);
        } else if (!mLoginProgressBar.isVisible()) {
            mLoginProgressBar.setVisible(true);
            mLoginProgressBar.setEnabled(true);
        }
    }

    public static synchronized int getProgress() {
        return mProgressCount;
    }

    @Override
    protected void paintComponent(Graphics pGraphics) {
        super.paintComponent(pGraphics);

        if (mBackgroundImage != null) {
            LayoutManager manager = getLayout();
            setLayout(null);

            final int myWidth = getWidth();
            final int myHeight = getHeight();
            final int imageWidth = mBackgroundImage.getWidth(null);
            final int imageHeight = mBackgroundImage.getHeight(null);

            // Centre the image, lifted 50 pixels when there is room for it.
            int xCoordinate = Math.round((myWidth - imageWidth) / 2);
            int yCoordinate = Math.round((myHeight - imageHeight) / 2);
            // Integer division already truncates, so Math.round changes nothing. A 400-pixel-high
            // panel with a 200-pixel image gives 100, lifted to 50. A 280-pixel panel gives 40,
            // which stays because 40 - 50 is not positive. x is negative when the image is wider,
            // cropping it on both sides.
            if (yCoordinate - 50 > 0) {
                yCoordinate = Math.round((myHeight - imageHeight) / 2) - 50;
            }

            pGraphics.drawImage(mBackgroundImage, xCoordinate, yCoordinate, null);

            setLayout(manager);
        }

        // Focus is requested on the first paint, when the field can first take it, and never
        // again.
        if (!mtextFieldFocused) {
            mUsernameField.requestFocusInWindow();
            mtextFieldFocused = true;
        }
    }
}
