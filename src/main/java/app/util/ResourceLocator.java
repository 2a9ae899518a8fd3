package app.util;

import java.net.URL;

public class ResourceLocator {
    public static URL findResource(Class<?> cls, String name) {
        return findResource(cls.getClassLoader(), cls.getPackage(), name);
    }

    public static URL findResource(ClassLoader classLoader, Package pkg, String name) {
        return findResource(classLoader, pkg.getName(), name);
    }

    public static URL findResource(ClassLoader classLoader, String pkg, String name) {
        String packageDir = toPathPrefix(pkg);
        // Package app.util and name x.txt give app/util/x.txt, and a leading slash is added below.
        String resourceName = packageDir + name;
        if (!resourceName.startsWith("/")) {
            resourceName = "/" + resourceName;
        }
        URL url = classLoader.getResource(resourceName);
        return url;
    }

    private static String packageDirectory(Class<?> cls) {
        return packageDirectory(cls.getPackage());
    }

    private static String packageDirectory(Package pkg) {
        return toPathPrefix(pkg.getName());
    }

    /**
     * The result always ends with one slash; an empty package name gives just a slash.
     */
    private static String toPathPrefix(String pkg) {
        String packageDir = pkg.replaceAll("\\.", "/");
        if (packageDir.endsWith("/")) {
            return packageDir;
        } else {
            return packageDir + "/";
        }
    }
}
