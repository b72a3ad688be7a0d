package com.drasatia.studio.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Assume;

import cmsstub.CmsServer;
import neo.nursery.GlobalBus;

/**
 * The program as its start joins it, for the tests of the jobs: the web-service stand-in on a free
 * port, then the start-up paths of the {@code start} execution in pom.xml created and started by
 * GlobalBus, so that ContentStudioBootstrapper launches ContentStudio against the stand-in. A
 * launched BSAF application lives once per JVM: surefire runs each test class in its own JVM.
 */
public final class RunningStudio {

    /**
     * The limit for waitFor, in milliseconds (60 s).
     */
    private static final long TIMEOUT = 60000;

    /**
     * Set once per JVM; start() is synchronized, so two calls do not both start the program.
     */
    private static RunningStudio sInstance;

    private final CmsServer mServer;

    private RunningStudio(CmsServer pServer) {
        mServer = pServer;
    }

    /** Starts the stand-in and the program, once per JVM, and waits for the login window. */
    public static synchronized RunningStudio start() throws Exception {
        // On a headless machine the test is skipped, not failed.
        Assume.assumeFalse("the program needs a display", GraphicsEnvironment.isHeadless());
        if (sInstance == null) {
            // Port 0 lets the system pick a free port.
            CmsServer server = CmsServer.start(0);
            // Written before the start-up paths are looked up, because starting them launches the
            // program with this configuration.
            pointStartAt(server.getBaseURI());
            // the local storage (the last session's editors) of this run apart from those of earlier runs,
            // unless the test gave the run its own home
            if (new File(System.getProperty("user.home")).getName().equals("test-home")) {
                System.setProperty("user.home", Files.createTempDirectory("studio-home").toString());
            }
            // the HTTP cache of this run apart from those of earlier runs
            System.setProperty("com.drasatia.studio.cache.directory."
                    + System.getProperty("os.name").toLowerCase().replaceAll("[^0-9a-z]+", ""),
                    Files.createTempDirectory("studio-cache").toString());
            // Each lookup creates and starts its component, in the order the pom gives; null means
            // it did not start.
            for (String path : startPaths()) {
                if (GlobalBus.lookupSafe(path) == null) {
                    throw new IllegalStateException("No component at " + path);
                }
            }
            // Set before the wait, so a timed-out start is not tried again by later calls in the
            // same JVM.
            sInstance = new RunningStudio(server);
            waitFor(() -> ContentStudio.getInstance() != null && ContentStudio.getInstance().getMainView()
                    .getComponent() instanceof LoginUI);
        }
        return sInstance;
    }

    /** Starts the program and logs in through its login window; returns when the main window is built. */
    public static RunningStudio loggedIn(String pUser, String pPassword) throws Exception {
        RunningStudio studio = start();
        studio.logIn(pUser, pPassword);
        // Both the user and the main window are needed; the main window is built after the login
        // succeeds.
        waitFor(() -> studio.studio().getUser() != null && studio.studio().getContentStudioRootUI() != null);
        return studio;
    }

    /** Types the user name and password into the login window and presses its login button. */
    public void logIn(final String pUser, final String pPassword) throws Exception {
        onEdt(() -> {
            Container login = (Container) studio().getMainView().getComponent();
            // JPasswordField is a JTextField, so it is excluded when looking for the user name
            // field.
            find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText(pUser);
            find(login, JPasswordField.class, f -> true).setText(pPassword);
            // The login button is known by the simple class name of its action.
            find(login, AbstractButton.class, b -> b.getAction() != null
                    && b.getAction().getClass().getSimpleName().equals("LoginAction")).doClick();
            return null;
        });
    }

    /**
     * Ends the user's session as the program does when it quits (its session data saved), and shows
     * the login window again: the next {@link #logIn} is the user's next login.
     */
    public void logOut() throws Exception {
        onEdt(() -> {
            studio().userLoggedOut(studio().getUser(), false);
            return null;
        });
    }

    public ContentStudio studio() {
        return ContentStudio.getInstance();
    }

    public CmsServer server() {
        return mServer;
    }

    public URI serviceURI() {
        return mServer.getBaseURI();
    }

    /** Runs the call on the event dispatch thread and returns its result. */
    public static <T> T onEdt(final Callable<T> pCall) throws Exception {
        // The Runnable cannot throw a checked exception, so the result and the exception are
        // carried out in these.
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(pCall.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            // The call's exception is thrown again in the caller's thread. An Error, such as a
            // failed assertion, is not caught here; invokeAndWait wraps it in an
            // InvocationTargetException.
            throw failure.get();
        }
        return result.get();
    }

    /** Waits until the condition, checked on the event dispatch thread, holds. */
    public static void waitFor(final BooleanSupplier pCondition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is always checked at least once, then every 100 ms until it holds or the
        // limit has passed.
        while (!onEdt(() -> pCondition.getAsBoolean())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(100);
        }
    }

    /** The first component of the type under the container (depth first) that the test accepts. */
    public static <T extends Component> T find(Container pRoot, Class<T> pType, Predicate<T> pTest) {
        List<T> found = findAll(pRoot, pType, pTest);
        // A missing component fails the test here instead of giving null.
        if (found.isEmpty()) {
            throw new AssertionError("no " + pType.getSimpleName() + " found");
        }
        return found.get(0);
    }

    public static <T extends Component> List<T> findAll(Container pRoot, Class<T> pType, Predicate<T> pTest) {
        List<T> found = new ArrayList<T>();
        collect(pRoot, pType, pTest, found);
        // A window's dialogs are not among its children, so its owned windows are searched too,
        // though not theirs.
        if (pRoot instanceof Window) {
            for (Window owned : ((Window) pRoot).getOwnedWindows()) {
                collect(owned, pType, pTest, found);
            }
        }
        return found;
    }

    /** Waits for a dialog (a modal one shown by an action started with invokeLater, say) and returns it. */
    public static JDialog dialog() throws Exception {
        final AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // If several dialogs are showing, the last one Window.getWindows() lists is taken.
                if (window instanceof JDialog && window.isShowing()) {
                    dialog.set((JDialog) window);
                }
            }
            return dialog.get() != null;
        });
        return dialog.get();
    }

    /**
     * A request of the user (whose password is the user name) to the stand-in, apart from the program
     * and its HTTP cache; the body, if any, of the content type.
     */
    public static HttpURLConnection request(URI pURI, String pMethod, String pUser, String pContentType, String pBody)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pURI.toURL().openConnection();
        connection.setRequestMethod(pMethod);
        connection.setUseCaches(false);
        // Basic authentication with the user name as the password: "jane" sends "jane:jane" in
        // Base64.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((pUser + ":" + pUser).getBytes(StandardCharsets.UTF_8)));
        if (pBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", pContentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(pBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /** What the stand-in gives jane at the URI. */
    public static String read(URI pURI) throws IOException {
        // For an error status, getInputStream throws an IOException.
        try (InputStream in = request(pURI, "GET", "jane", null, null).getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** The files as a drag of them from the desktop carries them. */
    public static Transferable files(final File... pFiles) {
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor pFlavor) {
                return DataFlavor.javaFileListFlavor.equals(pFlavor);
            }

            public Object getTransferData(DataFlavor pFlavor) {
                // The same list is given whatever flavor is asked for.
                return Arrays.asList(pFiles);
            }
        };
    }

    private static <T extends Component> void collect(Component pComponent, Class<T> pType, Predicate<T> pTest,
            List<T> pFound) {
        if (pType.isInstance(pComponent) && pTest.test(pType.cast(pComponent))) {
            pFound.add(pType.cast(pComponent));
        }
        if (pComponent instanceof Container) {
            for (Component child : ((Container) pComponent).getComponents()) {
                collect(child, pType, pTest, pFound);
            }
        }
    }

    /** The start-up paths, in order, of the execution that starts the program (pom.xml). */
    private static List<String> startPaths() throws IOException {
        // Both this path and the one in pointStartAt are relative to the working directory.
        String pom = FileUtils.readFileToString(new File("pom.xml"), StandardCharsets.UTF_8);
        // Non-greedy, so the match ends at the first </execution> after the start id.
        Matcher execution = Pattern.compile("<id>start</id>(.*?)</execution>", Pattern.DOTALL).matcher(pom);
        // Without a start execution there is no match, and group(1) throws an
        // IllegalStateException.
        execution.find();
        List<String> paths = new ArrayList<String>();
        // Only arguments beginning with "/" are taken as start-up paths.
        Matcher path = Pattern.compile("<argument>(/[^<]*)</argument>").matcher(execution.group(1));
        while (path.find()) {
            paths.add(path.group(1));
        }
        return paths;
    }

    /**
     * Points ContentStudioBootstrapper at the stand-in: its configuration, given again in the test
     * classes (ahead of the program's classes on the class path), with the stand-in's URI.
     */
    private static void pointStartAt(URI pServiceURI) throws Exception {
        String path = "nursery/com/drasatia/studio/service/ContentStudioBootstrapper.properties";
        String configuration = FileUtils.readFileToString(
                new File("001_studio/src/main/resources/" + path), StandardCharsets.UTF_8);
        // The test classes directory, found from where this class was loaded. The copy written
        // there comes first on the class path.
        File testClasses = new File(RunningStudio.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // (?m) makes ^ and $ match at each line, so only the webServiceURI line is replaced.
        FileUtils.writeStringToFile(new File(testClasses, path),
                configuration.replaceAll("(?m)^webServiceURI=.*$", "webServiceURI=" + pServiceURI),
                StandardCharsets.UTF_8);
    }
}
