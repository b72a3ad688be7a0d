/*
 * Supplies proxy credentials on demand, asking the user through a Swing dialog that is always
 * shown on the event dispatch thread. Worker threads queue on a separate lock, so only one dialog
 * is open at a time. The answer for each proxy is cached under its "host:port" key. Requests from
 * the event dispatch thread skip that lock and go straight to the cache check and the dialog.
 */
package com.drasatia.studio.core.proxy;

import com.drasatia.client.webservice.LoginAndPassword;
import com.drasatia.client.webservice.LoginAndPasswordImpl;
import com.drasatia.client.webservice.LoginAndPasswordProvider;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

/**
 * Asks the user for the login and password of a proxy ("host:port") and remembers the answer for
 * the session: a proxy is asked for once, and again after {@link #setAttemptProxyAuthentication(boolean)
 * setAttemptProxyAuthentication(true)}. A cancelled dialog gives no credentials.
 */
public class ProxyAuthenticationProvider implements LoginAndPasswordProvider {
    private final ApplicationContext mContext;
    /**
     * A cancelled dialog stores null here. containsKey is then true, so later requests get null
     * without being asked again until the attempt flag is set.
     */
    private final Map<String, LoginAndPassword> mLogins = new HashMap<String, LoginAndPassword>();
    private boolean mAttemptProxyAuthentication;
    /**
     * Separate from the monitor on this, so a thread waiting for the dialog doesn't block
     * setAttemptProxyAuthentication or cache reads.
     */
    private final Object mAskLock = new Object();

    public ProxyAuthenticationProvider(ApplicationContext pContext) {
        mContext = pContext;
    }

    /**
     * @param pAttempt true to ask the user again at the next request for a proxy's credentials.
     */
    public synchronized void setAttemptProxyAuthentication(boolean pAttempt) {
        mAttemptProxyAuthentication = pAttempt;
    }

    @Override
    public LoginAndPassword provideLoginAndPassword(final String pHostPort) {
        // The event dispatch thread must not wait on mAskLock. A worker holding that lock is
        // inside invokeAndWait, waiting for this very thread, so waiting here would deadlock.
        if (SwingUtilities.isEventDispatchThread()) {
            return askOnce(pHostPort);
        }
        synchronized (mAskLock) { // one dialog at a time: a request waiting here takes the answer given
            return askOnce(pHostPort);
        }
    }

    private LoginAndPassword askOnce(final String pHostPort) {
        synchronized (this) {
            if (!mAttemptProxyAuthentication && mLogins.containsKey(pHostPort)) {
                return mLogins.get(pHostPort);
            }
            // Cleared before asking, so one call to setAttemptProxyAuthentication(true) forces
            // exactly one new prompt.
            mAttemptProxyAuthentication = false;
        }
        // Runs outside the monitor, so other threads can still read the cache while the dialog is
        // open.
        final LoginAndPassword answer = askUser(pHostPort);
        synchronized (this) {
            mLogins.put(pHostPort, answer);
        }
        return answer;
    }

    private LoginAndPassword askUser(final String pHostPort) {
        if (SwingUtilities.isEventDispatchThread()) {
            return showDialog(pHostPort);
        }
        // A one-element array lets the Runnable pass its result out to this thread.
        final LoginAndPassword[] result = new LoginAndPassword[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    result[0] = showDialog(pHostPort);
                }
            });
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. result[0] may still be null here, which is then
            // returned as if the dialog had been cancelled.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException(ex.getCause());
        }
        return result[0];
    }

    private LoginAndPassword showDialog(String pHostPort) {
        final ResourceMap resourceMap = mContext.getResourceMap(ProxyAuthenticationProvider.class);
        final JTextField login = new JTextField(20);
        final JPasswordField password = new JPasswordField(20);

        // Three columns (labels, a gap, then the fields) and five rows: the message, a gap, the
        // login row, a gap, the password row.
        final JPanel panel = new JPanel(new FormLayout("r:p, 3dlu, p:g", "p, 7dlu, p, 3dlu, p"));
        final CellConstraints cc = new CellConstraints();
        panel.add(new JLabel(resourceMap.getString("ProxyAuthenticationProvider.message", pHostPort)), cc.xyw(1, 1, 3));
        panel.add(new JLabel(resourceMap.getString("ProxyAuthenticationProvider.login")), cc.xy(1, 3));
        panel.add(login, cc.xy(3, 3));
        panel.add(new JLabel(resourceMap.getString("ProxyAuthenticationProvider.password")), cc.xy(1, 5));
        panel.add(password, cc.xy(3, 5));

        final int answer = JOptionPane.showConfirmDialog(null, panel, resourceMap.getString("ProxyAuthenticationProvider.title"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Both Cancel and closing the window give no credentials.
        if (answer != JOptionPane.OK_OPTION) {
            return null;
        }
        return new LoginAndPasswordImpl(pHostPort, login.getText(), password.getPassword());
    }
}
