/* Stand-in for the host product's (OpManager ITOM framework) ITOMObjectInputStream: an ObjectInputStream that
   resolves only the classes named with setClassName and what their serialized form needs: their serializable
   superclasses, nested classes and serialized field types, arrays of these, and, where a field is declared as
   Object, an interface or an abstract class, or where a class writes its own contents (collections), the
   serializable JDK value and collection classes (java.lang, java.math, java.sql, java.util and
   java.util.concurrent packages) that fit. Anything else is refused. */
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ITOMObjectInputStream extends ObjectInputStream {

    private static final List<String> JDK_PACKAGES = Arrays.asList("java.lang", "java.math", "java.sql", "java.util",
            "java.util.concurrent", "java.util.concurrent.atomic", "java.util.concurrent.locks");

    private final Set<String> allowed = new HashSet<>();
    private final Set<Class<?>> processed = new HashSet<>();
    private final Set<Class<?>> openTypes = new HashSet<>();

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public void setClassName(String className) {
        setClassName(new String[] {className});
    }

    public void setClassName(String[] classNames) {
        allowed.clear();
        processed.clear();
        openTypes.clear();
        for (String name : classNames) {
            allowed.add(name);
            try {
                addNeeds(Class.forName(name, false, getClass().getClassLoader()));
            } catch (ClassNotFoundException e) {
                // stays allowed by name only
            }
        }
    }

    private void addNeeds(Class<?> cls) {
        while (cls.isArray()) {
            cls = cls.getComponentType();
        }
        if (cls.isPrimitive() || !processed.add(cls)) {
            return;
        }
        if (cls == Object.class || cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
            openTypes.add(cls);
        }
        if (!Serializable.class.isAssignableFrom(cls)) {
            return;
        }
        allowed.add(cls.getName());
        try {
            cls.getDeclaredMethod("readObject", ObjectInputStream.class);
            openTypes.add(Object.class);
        } catch (NoSuchMethodException e) {
            // default serialization: the fields below say what is needed
        }
        ObjectStreamClass desc = ObjectStreamClass.lookup(cls);
        if (desc != null) {
            for (ObjectStreamField field : desc.getFields()) {
                addNeeds(field.getType());
            }
        }
        if (cls.getSuperclass() != null) {
            addNeeds(cls.getSuperclass());
        }
    }

    private boolean isAllowed(String name) {
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        if (element.length() == 1) {
            return true;
        }
        if (element.startsWith("L") && element.endsWith(";")) {
            element = element.substring(1, element.length() - 1);
        }
        int dollar = element.indexOf('$');
        if (allowed.contains(element) || dollar > 0 && allowed.contains(element.substring(0, dollar))) {
            return true;
        }
        try {
            Class<?> cls = Class.forName(element, false, getClass().getClassLoader());
            // java.sql classes come from the platform class loader, the others from the bootstrap one
            if ((cls.getClassLoader() == null || cls.getClassLoader() == ClassLoader.getPlatformClassLoader())
                    && JDK_PACKAGES.contains(cls.getPackageName())
                    && Serializable.class.isAssignableFrom(cls)) {
                for (Class<?> open : openTypes) {
                    if (open.isAssignableFrom(cls)) {
                        return true;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        return false;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!isAllowed(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "class not allowed in this stream");
        }
        Class<?> cls = super.resolveClass(desc);
        addNeeds(cls);
        return cls;
    }
}
