/*
 * Constants naming the language preference file, its key, the unset sentinel and the supported
 * language codes.
 */
package core;

public class App {
    public final static String LANG_PREF = "lang_pref";
    public final static String LANG_APP = "lang_app";
    public final static String LANG_DEFAULT = "default";
    public final static String LANG_RU = "ru";
    public final static String LANG_EN = "en";
}
