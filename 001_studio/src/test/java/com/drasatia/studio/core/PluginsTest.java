/*
 * Tests that the program finds, loads and calls the plug-in providers declared through its service
 * interfaces. Each nested provider records what the program asks of it into the shared list
 * sCalls, and Spi also keeps the StudioContext it was given. The tests log in once, then poll
 * sCalls with waitFor, because the calls arrive from the event dispatch thread, background tasks
 * and the spell checker's own thread. Name order runs the interface test first. The life-cycle
 * test ends by calling the exit listeners directly, so the JVM keeps running.
 */
package com.drasatia.studio.core;

import static com.drasatia.studio.core.RunningStudio.find;
import static com.drasatia.studio.core.RunningStudio.onEdt;
import static com.drasatia.studio.core.RunningStudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.studio.LifeCycleEvent;
import com.drasatia.studio.SessionEvent;
import com.drasatia.studio.StudioContext;
import com.drasatia.studio.StudioLifeCycleListener;
import com.drasatia.studio.core.comsupport.COMInitializerStudioPluginSpi;
import com.drasatia.studio.core.roaming.RoamingProfile;
import com.drasatia.studio.plugins.DeclaredActions.Placement;
import com.drasatia.studio.plugins.PluginTask;
import com.drasatia.studio.plugins.StudioPlugin;
import com.drasatia.studio.plugins.spi.StudioPluginSpi;
import com.drasatia.studio.semantic.SemanticAnalyzer;
import com.drasatia.studio.semantic.spi.SemanticAnalyzerSpi;
import com.drasatia.studio.spellcheck.DrasatiaSpellChecker;
import com.drasatia.studio.spellcheck.spi.DrasatiaSpellCheckerSpi;

/**
 * The plug-ins the program finds through its service interfaces: the nested ones are on the
 * test class path, named in the test resources' META-INF/services as a user's plug-in would be.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginsTest {

    /**
     * Written from several threads and read on the test thread, hence the copy-on-write list.
     * Entries can repeat, and indexOf compares first occurrences.
     */
    static final List<String> sCalls = new CopyOnWriteArrayList<String>();

    /**
     * Set by Spi.createStudioPlugin when the program creates the plug-in. It stays null until
     * then; the tests read it only after the logged-in session has started.
     */
    static StudioContext sContext;

    private static RunningStudio sStudio;

    @BeforeClass
    public static void logIn() throws Exception {
        // A single login serves both tests, since the program can be started only once per JVM.
        sStudio = RunningStudio.loggedIn("jane", "jane");
    }

    @Test
    public void interfacesOfTheOtherPlugInsAreReadWhereTheProgramReadsThem() throws Exception {
        // The spell checker is created on its own schedule, so the test waits for it rather than
        // assuming it is there yet.
        waitFor(() -> sCalls.contains("spell checker"));
        onEdt(() -> {
            // Opening a story makes the program ask the semantic analyzer providers whether they
            // support its content descriptor. The descriptor's id is expected to be the article
            // model URI awaited next.
            sStudio.studio().getContentEditorContainer().open(sStudio.serviceURI().resolve("drasatia/content/story-1"), null);
            return null;
        });
        waitFor(() -> sCalls.contains("semantic analysis of " + sStudio.serviceURI().resolve("drasatia/model/com.drasatia.article")));
    }

    @Test
    public void javaPlugInsGetTheirMenusServicesAndLifeCycleCalls() throws Exception {
        waitFor(() -> sCalls.contains("userSessionStarted"));
        // (the spell checker plug-in is called from its own thread, in between or not)
        assertTrue(sCalls.contains("launched") && sCalls.indexOf("launched") < sCalls.indexOf("userSessionStarted"));
        List<Class<?>> providers = new ArrayList<Class<?>>();
        // Plug-ins are told apart by the class of the provider that created them, which should
        // include both the COM initializer and this test's Spi.
        for (StudioPlugin plugin : sContext.getService(StudioPluginManager.class).getPlugins()) {
            providers.add(plugin.getProvider().getClass());
        }
        assertTrue(providers.contains(COMInitializerStudioPluginSpi.class) && providers.contains(Spi.class));
        // The context must hand out the same instances the program itself uses, not copies, hence
        // assertSame.
        assertSame(Application.getInstance().getContext(), sContext.getService(ApplicationContext.class));
        assertSame(sStudio.studio().getMetadata(), sContext.getService(Metadata.class));
        assertSame(sStudio.studio().getRoamingProfile(), sContext.getService(RoamingProfile.class));
        // A named service, looked up by string rather than by class, is expected to be the user's
        // roaming storage URI on the server.
        assertEquals(sStudio.serviceURI().resolve("drasatia/roaming/user/"), sContext.getService("roaming-storage"));
        // A resource map made for the plug-in's class still resolves Application.title to the
        // program's title.
        assertEquals("Content Studio", sContext.createResourceMap(Spi.class).getString("Application.title"));

        // Menu 0 is the File menu. The item is found by the action's name, which the menu item
        // shows as its text.
        JMenuItem inFile = onEdt(() -> find(menu(0), JMenuItem.class, i -> "Test Plug-in".equals(i.getText())));
        // Menu 4 is expected to be the plug-ins menu. It holds the same action, declared without a
        // placement, so its first item shares the File item's action object.
        JMenu plugins = sStudio.studio().getMainFrame().getJMenuBar().getMenu(4);
        assertTrue(plugins.isVisible() && find(plugins.getPopupMenu(), JMenuItem.class, i -> true).getAction()
                == inFile.getAction());
        onEdt(() -> {
            // The click runs the plug-in's task. Its background step reads the user name from the
            // credentials, and its success step records "task: jane".
            inFile.doClick();
            return null;
        });
        waitFor(() -> sCalls.contains("task: jane"));

        onEdt(() -> { // Application.exit but for its end(), which would stop the JVM
            EventObject exit = new EventObject(this);
            // Every listener must agree to exit before any of them is told it will exit, which
            // mirrors the order Application.exit uses.
            for (Application.ExitListener listener : sStudio.studio().getExitListeners()) {
                assertTrue(listener.canExit(exit));
            }
            for (Application.ExitListener listener : sStudio.studio().getExitListeners()) {
                listener.willExit(exit);
            }
            return null;
        });
        // The willExit calls must reach the plug-in's listener as both the exiting and the
        // session-ended events.
        assertTrue(sCalls.containsAll(Arrays.asList("exiting", "userSessionEnded")));
    }

    private static java.awt.Container menu(int pIndex) {
        // The popup menu holds the menu's items, so find searches it rather than the JMenu itself.
        return sStudio.studio().getMainFrame().getJMenuBar().getMenu(pIndex).getPopupMenu();
    }

    /**
     * Named in the test resources' META-INF/services, so the program instantiates it through its
     * public no-argument constructor.
     */
    public static class Spi extends StudioPluginSpi {

        public Spi() {
            super("Test plug-in", "1.0", "Tests");
        }

        @Override
        public StudioPlugin createStudioPlugin(String pID, StudioContext pContext) {
            // The context is kept before the plug-in exists so the tests can reach the program's
            // services through it.
            sContext = pContext;
            return new StudioPlugin(this, pContext) {
                @Override
                public void initialize() {
                    // Each of the four life-cycle calls is recorded under its own name.
                    getContext().addLifeCycleListener(new StudioLifeCycleListener() {
                        public void launched(LifeCycleEvent pEvent) {
                            sCalls.add("launched");
                        }

                        public void exiting(LifeCycleEvent pEvent) {
                            sCalls.add("exiting");
                        }

                        public void userSessionStarted(SessionEvent pEvent) {
                            sCalls.add("userSessionStarted");
                        }

                        public void userSessionEnded(SessionEvent pEvent) {
                            sCalls.add("userSessionEnded");
                        }
                    });
                    AbstractAction action = new AbstractAction("Test Plug-in") {
                        public void actionPerformed(ActionEvent pEvent) {
                            // The task's result, the user name, arrives in succeeded as pTitle.
                            getContext().execute(new PluginTask<String>() {
                                public String getTitle() {
                                    return "Test";
                                }

                                public String doInBackground() {
                                    return getContext().getCredentials().getUserName();
                                }

                                public void succeeded(String pTitle) {
                                    sCalls.add("task: " + pTitle);
                                }
                            });
                        }
                    };
                    // The same action is declared twice, once placed in the File menu and once
                    // without a placement. The second is the one expected in the plug-ins menu.
                    getDeclaredActions().addAction(Placement.FILE_MENU, action);
                    getDeclaredActions().addAction(action);
                }
            };
        }
    }

    public static class SemanticSpi implements SemanticAnalyzerSpi {

        public boolean supports(ContentDescriptor pContentDescriptor) {
            // The content descriptor's id is recorded, and returning false declines the content,
            // so the program is not expected to ask this provider for an analyzer.
            sCalls.add("semantic analysis of " + pContentDescriptor.getId());
            return false;
        }

        public SemanticAnalyzer createSemanticAnalyzer(ContentDescriptor pContentDescriptor, StudioContext pContext) {
            throw new UnsupportedOperationException();
        }
    }

    public static class SpellCheckerSpi implements DrasatiaSpellCheckerSpi {

        public DrasatiaSpellChecker createSpellChecker() {
            sCalls.add("spell checker");
            // The proxy answers every spell checker method without doing anything: an empty list
            // for List results, false for boolean, 0 for int, and null for anything else.
            return (DrasatiaSpellChecker) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { DrasatiaSpellChecker.class }, (pProxy, pMethod, pArgs) ->
                            pMethod.getReturnType() == List.class ? Collections.emptyList()
                                    : pMethod.getReturnType() == boolean.class ? Boolean.FALSE
                                    : pMethod.getReturnType() == int.class ? Integer.valueOf(0) : null);
        }
    }
}
