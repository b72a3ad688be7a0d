package neo.nursery;

import com.drasatia.nursery.Inject;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.primitives.Primitives;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * The component container ("nursery"): answers a path such as
 * {@code /com/drasatia/studio/service/TaskServiceFactory} with the component configured under it.
 * <p>
 * Each component is configured by the classpath resource {@code /nursery<path>.properties}
 * (UTF-8), e.g. {@code /nursery/com/drasatia/studio/service/TaskServiceFactory.properties}:
 * <pre>
 * class=com.drasatia.studio.core.performance.TaskServiceFactory
 * corePoolSize=4
 * statusSource=/com/drasatia/studio/collectors/Client
 * </pre>
 * {@code class} names the component's class (binary name, e.g. {@code a.b.Outer$Inner}; it needs
 * a constructor without parameters). Every other key sets the {@link Inject} field of the same name
 * without its {@code m} prefix ({@code mCorePoolSize}: {@code corePoolSize}), in the class or its
 * superclasses. A field without a key takes the default of its {@link Inject} annotation, if any.
 * A key that names no such field calls the public setter of that name ({@code title}:
 * {@code setTitle(value)}); a key {@code <name>.<entry>} calls the public method
 * {@code add<Name>(entry, value)} (e.g. {@code dropHandler.Files=/a/b} calls
 * {@code addDropHandler("Files", <the component at /a/b>)}).
 * The value is read by the field's or parameter's type: text for {@code String}, numbers and
 * booleans for the primitive types and their wrappers, a URI for {@link URI}, comma-separated
 * values of the element type for {@code List<...>}; for any other type the value is the path of
 * another component.
 * <p>
 * A component is created on its first lookup, its fields injected, and started if it is an
 * {@link AbstractNurseryService}; later lookups answer the same instance. {@link #main} starts the
 * program: it looks up the paths given as arguments in turn and stops the started services, last
 * started first, when the program ends.
 */
public final class GlobalBus {

    private static final Logger LOGGER = Logger.getLogger(GlobalBus.class.getName());

    private static final String CONFIGURATION_FOLDER = "/nursery";

    private static final String CLASS_KEY = "class";

    private static final long STOP_TIMEOUT = 2000;

    /**
     * Only reached through lookup, which runs only under the class lock taken by the synchronized
     * lookupSafe. This includes the nested lookups made from convert.
     */
    private static final Map<String, Object> COMPONENTS = new HashMap<String, Object>();

    /**
     * Copy-on-write, so the shutdown hook can walk the list while a lookup on another thread is
     * still adding a service.
     */
    private static final List<AbstractNurseryService> SERVICES = new CopyOnWriteArrayList<AbstractNurseryService>();

    private GlobalBus() {
    }

    /**
     * Looks up the component configured under a path, creating and starting it on the first lookup.
     *
     * @param pPath the absolute path of the component, e.g. {@code /JDKLogConfig}.
     * @return the component, or null if none is configured under the path or it cannot be created
     *         (the reason is logged).
     */
    public static synchronized Object lookupSafe(String pPath) {
        try {
            return lookup(pPath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to create the component " + pPath, e);
            return null;
        }
    }

    /**
     * Starts the program: looks up each path given, in turn, and exits if one of them yields no
     * component.
     *
     * @param pArgs the paths of the components to start.
     */
    public static void main(String[] pArgs) {
        // The hook is registered before any lookup. System.exit(1) below runs the hooks, so
        // services started by earlier arguments are still stopped.
        Runtime.getRuntime().addShutdownHook(new Thread(GlobalBus::stopServices, "GlobalBus-shutdown"));
        // Paths are looked up in argument order. The components a component refers to are created
        // and started before it.
        for (String path : pArgs) {
            if (lookupSafe(path) == null) {
                LOGGER.severe("No component at " + path);
                System.exit(1);
            }
        }
    }

    private static Object lookup(String pPath) throws Exception {
        Object component = COMPONENTS.get(pPath);
        // Only a fully created and started component is cached. After a failure the next lookup
        // starts again from the configuration.
        if (component == null) {
            Properties configuration = loadConfiguration(pPath);
            if (configuration == null) {
                LOGGER.fine("No component configured at " + pPath);
                return null;
            }
            component = create(configuration);
            if (component instanceof AbstractNurseryService) {
                AbstractNurseryService service = (AbstractNurseryService) component;
                // A component is added to SERVICES only after its start returns, so a service
                // whose start throws is never stopped. References are started during create, so
                // they enter the list ahead of the component that uses them.
                service.start();
                SERVICES.add(service);
            }
            COMPONENTS.put(pPath, component);
        }
        return component;
    }

    private static Properties loadConfiguration(String pPath) throws IOException {
        // For example, the path /JDKLogConfig reads the classpath resource
        // /nursery/JDKLogConfig.properties.
        InputStream input = GlobalBus.class.getResourceAsStream(CONFIGURATION_FOLDER + pPath + ".properties");
        if (input == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        }
    }

    private static Object create(Properties pConfiguration) throws Exception {
        // getDeclaredConstructor with setAccessible also accepts a non-public constructor without
        // parameters.
        Constructor<?> constructor = Class.forName(pConfiguration.getProperty(CLASS_KEY).trim()).getDeclaredConstructor();
        constructor.setAccessible(true);
        Object component = constructor.newInstance();
        // The keys that no injected field consumes are left here for the setters and adders below.
        Set<String> keys = new HashSet<String>(pConfiguration.stringPropertyNames());
        keys.remove(CLASS_KEY);
        // Walks from the class up to Object. A key that matches fields in more than one class sets
        // each of them, because the lookup reads the configuration, not the remaining keys.
        for (Class<?> type = component.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Inject inject = field.getAnnotation(Inject.class);
                if (inject != null) {
                    // For example, mCorePoolSize becomes corePoolSize. A name such as mode, with
                    // no capital after the m, is used as it is.
                    String name = field.getName().matches("m[A-Z].*") ? StringUtils.uncapitalize(field.getName().substring(1)) : field.getName();
                    // Only the first annotation value serves as the default. With neither a key
                    // nor a default, the field keeps the value the constructor gave it.
                    String value = pConfiguration.getProperty(name, inject.value().length > 0 ? inject.value()[0] : null);
                    keys.remove(name);
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(component, convert(value, field.getType(), field.getGenericType()));
                    }
                }
            }
        }
        for (String key : keys) {
            // For example, dropHandler.Files splits into the name dropHandler and the entry Files.
            // The entry is everything after the first dot, so it may contain further dots.
            String name = StringUtils.substringBefore(key, ".");
            boolean adds = key.contains(".");
            // Takes the first public method, inherited ones included, with this name and parameter
            // count. That method's parameter type decides how the value is read, so keep one such
            // method per name and count.
            Method method = findMethod(component.getClass(), (adds ? "add" : "set") + StringUtils.capitalize(name), adds ? 2 : 1);
            // The value is the second parameter of add<Name>(entry, value) and the only parameter
            // of set<Name>(value).
            int last = adds ? 1 : 0;
            Object value = convert(pConfiguration.getProperty(key), method.getParameterTypes()[last], method.getGenericParameterTypes()[last]);
            if (adds) {
                method.invoke(component, StringUtils.substringAfter(key, "."), value);
            } else {
                method.invoke(component, value);
            }
        }
        return component;
    }

    private static Method findMethod(Class<?> pType, String pName, int pParameterCount) {
        for (Method method : pType.getMethods()) {
            if (method.getName().equals(pName) && method.getParameterCount() == pParameterCount) {
                return method;
            }
        }
        // An unmatched key fails the whole component, which lookupSafe then reports as null.
        throw new IllegalStateException(pType.getName() + " has no @Inject field or public method " + pName + " for its configuration");
    }

    private static Object convert(String pValue, Class<?> pType, Type pGenericType) throws Exception {
        if (pType == List.class) {
            // The field must declare its element type. A type argument that is not a plain class,
            // such as List<List<X>>, falls back to Object, and each element is then read as a
            // component path.
            Type elementType = ((ParameterizedType) pGenericType).getActualTypeArguments()[0];
            Class<?> elementClass = elementType instanceof Class ? (Class<?>) elementType : Object.class;
            List<Object> list = new ArrayList<Object>();
            // For example, "1, 2,,3" for List<Integer> gives [1, 2, 3]. An empty value gives an
            // empty list.
            for (String value : Splitter.on(',').trimResults().omitEmptyStrings().split(pValue)) {
                list.add(convert(value, elementClass, elementClass));
            }
            return list;
        }
        // Wrapping the type lets int and boolean fields share the Integer and Boolean branches.
        Class<?> type = Primitives.wrap(pType);
        if (type == String.class) {
            // Text is used as written, without trimming.
            return pValue;
        }
        if (type == URI.class) {
            return new URI(pValue.trim());
        }
        // Accepts number types with a static valueOf(String), such as Integer, Long and Double.
        // Boolean.valueOf reads anything other than "true" (in any case) as false.
        if (Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return type.getMethod("valueOf", String.class).invoke(null, pValue.trim());
        }
        // Any other type names another component. It is created and started now, before the
        // component that refers to it is complete.
        Object component = lookup(pValue.trim());
        if (component == null) {
            throw new IllegalStateException("No component configured at " + pValue.trim());
        }
        return component;
    }

    /**
     * Stops the services, last started first, each given at most {@link #STOP_TIMEOUT} ms: the JVM
     * runs its shutdown hooks at once, and once JavaFX's own hook has disposed its toolkit,
     * Platform.exit() (JavaFXBootstrapper) waits for it for ever.
     */
    private static void stopServices() {
        // Last started is stopped first. Because references start before their users, a service
        // stops before the services it uses.
        for (final AbstractNurseryService service : Lists.reverse(SERVICES)) {
            // Each stop runs on its own daemon thread. A hanging stop then delays the next service
            // by at most STOP_TIMEOUT and does not keep the JVM alive.
            Thread stop = new Thread(() -> {
                try {
                    service.stop();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unable to stop " + service.getClass().getName(), e);
                }
            }, "GlobalBus-stop");
            stop.setDaemon(true);
            stop.start();
            try {
                stop.join(STOP_TIMEOUT);
            } catch (InterruptedException e) {
                // After an interrupt, the services not yet reached are left running.
                return;
            }
        }
    }
}
