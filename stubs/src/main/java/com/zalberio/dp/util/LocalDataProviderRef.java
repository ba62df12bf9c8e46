/* Stand-in for the mapping engine: a reference to a data provider that runs in this JVM. The
   provider is the one that the helper names: for a helper class pkg.NameDataProviderHelper (or a
   superclass so named) it is pkg.NameDataProvider, else pkg.DataProviderImpl. It is created
   through the first constructor that fits: one taking the helper; (url, user, password,
   connection properties), (url, user, password) or (url, connection properties, driver class)
   read from the helper's getters; one taking data providers, located from the helpers that the
   helper holds; else the constructor without arguments. */
package com.zalberio.dp.util;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public class LocalDataProviderRef implements DataProviderRef, Serializable {

    private static final String HELPER_SUFFIX = "DataProviderHelper";

    private final DataProviderHelper dataProviderHelper;

    public LocalDataProviderRef(DataProviderHelper dataProviderHelper) throws Exception {
        this.dataProviderHelper = dataProviderHelper;
    }

    public DataProviderHelper getDataProviderHelper() {
        return dataProviderHelper;
    }

    /** A new provider for the helper; the key is not read. */
    public DataProvider locateDataProvider(String key) throws Exception {
        Class<?> providerClass = findProviderClass(dataProviderHelper.getClass());
        try {
            return create(providerClass);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }

    private static Class<?> findProviderClass(Class<?> helperClass) throws ClassNotFoundException {
        for (Class<?> c = helperClass; c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if (!name.endsWith(HELPER_SUFFIX)) {
                continue;
            }
            String pkg = c.getPackage() == null ? "" : c.getPackage().getName() + ".";
            String[] candidates = { name.substring(0, name.length() - "Helper".length()), pkg + "DataProviderImpl" };
            for (int i = 0; i < candidates.length; i++) {
                try {
                    Class<?> found = Class.forName(candidates[i], true, c.getClassLoader());
                    if (DataProvider.class.isAssignableFrom(found)) {
                        return found;
                    }
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
        }
        throw new ClassNotFoundException("No data provider for helper " + helperClass.getName());
    }

    private DataProvider create(Class<?> providerClass) throws Exception {
        Constructor<?>[] constructors = providerClass.getConstructors();
        for (Constructor<?> c : constructors) {
            Class<?>[] p = c.getParameterTypes();
            if (p.length == 1 && p[0].isInstance(dataProviderHelper)) {
                return (DataProvider) c.newInstance(dataProviderHelper);
            }
        }
        String url = (String) read("getURL", "getUrl");
        String user = (String) read("getUser", null);
        String password = (String) read("getPassword", null);
        Properties props = (Properties) read("getConnectionProperties", null);
        String driver = (String) read("getDriverClass", "getDriverClassName");
        for (Constructor<?> c : constructors) {
            Class<?>[] p = c.getParameterTypes();
            if (Arrays.equals(p, new Class<?>[] { String.class, String.class, String.class, Properties.class })) {
                return (DataProvider) c.newInstance(url, user, password, props);
            }
            if (Arrays.equals(p, new Class<?>[] { String.class, String.class, String.class })) {
                return (DataProvider) c.newInstance(url, user, password);
            }
            if (Arrays.equals(p, new Class<?>[] { String.class, Properties.class, String.class })) {
                return (DataProvider) c.newInstance(url, props, driver);
            }
        }
        for (Constructor<?> c : constructors) {
            Object[] args = providerArguments(c.getParameterTypes());
            if (args != null) {
                return (DataProvider) c.newInstance(args);
            }
        }
        return (DataProvider) providerClass.getConstructor().newInstance();
    }

    /** The providers of the helpers that the helper holds, one per parameter by type, or null. */
    private Object[] providerArguments(final Class<?>[] types) throws Exception {
        if (types.length == 0) {
            return null;
        }
        for (Class<?> t : types) {
            if (!DataProvider.class.isAssignableFrom(t)) {
                return null;
            }
        }
        List<DataProvider> providers = new ArrayList<DataProvider>();
        Method[] getters = dataProviderHelper.getClass().getMethods();
        Arrays.sort(getters, new Comparator<Method>() {
            public int compare(Method a, Method b) {
                return a.getName().compareTo(b.getName());
            }
        });
        for (Method m : getters) {
            if (m.getParameterTypes().length == 0 && DataProviderHelper.class.isAssignableFrom(m.getReturnType())) {
                DataProviderHelper h = (DataProviderHelper) m.invoke(dataProviderHelper);
                if (h != null) {
                    providers.add(new LocalDataProviderRef(h).locateDataProvider(null));
                }
            }
        }
        // the parameters of a narrower type than DataProvider take their provider first
        Integer[] order = new Integer[types.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = Integer.valueOf(i);
        }
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return (types[a.intValue()] == DataProvider.class ? 1 : 0) - (types[b.intValue()] == DataProvider.class ? 1 : 0);
            }
        });
        Object[] args = new Object[types.length];
        for (Integer i : order) {
            for (int j = 0; j < providers.size() && args[i.intValue()] == null; j++) {
                if (types[i.intValue()].isInstance(providers.get(j))) {
                    args[i.intValue()] = providers.remove(j);
                }
            }
            if (args[i.intValue()] == null) {
                return null;
            }
        }
        return args;
    }

    private Object read(String getter, String otherGetter) throws Exception {
        String[] names = { getter, otherGetter };
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            try {
                return dataProviderHelper.getClass().getMethod(names[i]).invoke(dataProviderHelper);
            } catch (NoSuchMethodException e) {
                // try the other name
            }
        }
        return null;
    }
}
