package app.util;

import app.db.SqliteDriver;

public class NativeLoader {
    /**
     * Package dots become slashes, so package app.db yields /app/db/native/ followed by
     * Platform.directory().
     */
    public static final String LIBRARY_NAME = "sqlitejdbc";

    public static String getNativeResourcePath() {
        String packageName = SqliteDriver.class.getPackage().getName().replace(".", "/");
        return String.format("/%s/native/%s", packageName, Platform.directory());
    }

    public static String getLibraryFileName() {
        return System.mapLibraryName(LIBRARY_NAME);
    }

    public static boolean resourceExists(String name, String resource) {
        return SqliteDriver.class.getResource(name + "/" + resource) != null;
    }
}
