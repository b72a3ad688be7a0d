/*
 * Runs an OpenID sign-in as a chain of background tasks, started from the constructor. The first
 * task authenticates with the provider, stores the user and logs the studio client in. The second
 * populates metadata and, on success, logs the studio in as that user. If authentication fails,
 * the main view gets a fresh login screen; if loading metadata fails, the login progress is reset
 * to zero.
 */
package com.drasatia.studio.core;

import com.drasatia.studio.core.auth.OpenIDProvider;
import com.drasatia.studio.core.tasks.PopulateMetadataTask;

import java.net.URI;

import org.jdesktop.application.TaskEvent;
import org.jdesktop.application.TaskListener;

public class OpenIDLogin {
    private final ContentStudio contentStudio;
    private final OpenIDProvider provider;
    /**
     * The task now running in the chain; replaced by the metadata task once authentication
     * succeeds.
     */
    private StudioTask currentTask;
    private final URI baseURI;
    
    public OpenIDLogin(ContentStudio pContentStudio,
                       OpenIDProvider pProvider,
                       URI pBaseURI) {
        contentStudio = pContentStudio;
        provider = pProvider;
        baseURI = pBaseURI;
        login();
    }

    private void login() {
        currentTask = new AuthenticateTask();
        currentTask.execute();
    }

    private class AuthenticateTask extends StudioTask<Void,Void> {
        private User user;
        
        protected AuthenticateTask() {
            super("com.drasatia.studio.oauth.login", true);
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Kept in a field so the metadata listener can pass the same user to
            // contentStudio.login.
            user = provider.authenticate(baseURI);
            user.store();
            contentStudio.createClientAndLogin(user, true);
            return null;
        }

        @Override
        protected void succeeded(Void pResult) {
            // The main view is shown before metadata loading starts; the studio login waits for
            // that task to succeed.
            currentTask = new PopulateMetadataTask(true);
            contentStudio.show(contentStudio.getMainView());
            currentTask.addTaskListener(
                    new TaskListener.Adapter<Metadata,Void>() {
                        @Override
                        public void succeeded(TaskEvent<Metadata> pEvent) {
                            contentStudio.login(user);
                        }
                        @Override
                        public void failed(TaskEvent<Throwable> pEvent) {
                            LoginUI.setProgress(0);
                        }
                    });
            currentTask.execute();
        }

        @Override
        protected void failed(Throwable pCause) {
            contentStudio.getMainView().setComponent(
                new LoginUI(contentStudio, false).getRootComponent());
            contentStudio.show(contentStudio.getMainView());
        }
    }
}
