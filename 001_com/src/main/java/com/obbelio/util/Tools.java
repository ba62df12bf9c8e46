package com.obbelio.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Management functions (web).
 */
public class Tools {

    private static Log log = LogFactory.getLog(Tools.class);
    private static Ini iniFile;
    public static final int GIF_RASTER_FORMAT = 0;
    public static final int JPG_RASTER_FORMAT = 1;

    /**
     * If constructing Ini throws, the error is only logged and iniFile stays null, so getIni()
     * returns null and the next call retries the load.
     */
    static void init() {
        try {
            iniFile = new Ini();
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Replace html accentuation.
     *
     * @param original the original string to process.
     * @return the html string
     */
    public static String convert(String original) {
        if (original == null || original.equals("null")) {
            original = "";
        }
        // Replacements run in sequence, each on the previous result. The entities are written
        // without a trailing semicolon. Null input or the literal text "null" yields "".
        original = replace(original, "é", "&eacute");
        original = replace(original, "É", "&Eacute");
        original = replace(original, "è", "&egrave");
        original = replace(original, "È", "&Egrave");
        original = replace(original, "ë", "&euml");
        original = replace(original, "Ë", "&Euml");
        original = replace(original, "ê", "&ecirc");
        original = replace(original, "Ê", "&Ecirc");
        original = replace(original, "à", "&agrave");
        original = replace(original, "À", "&Agrave");
        original = replace(original, "î", "&icirc");
        original = replace(original, "Î", "&Icirc");
        original = replace(original, "ï", "&iuml");
        original = replace(original, "Ï", "&Iuml");
        original = replace(original, "ô", "&ocirc");
        original = replace(original, "Ô", "&Ocirc");
        original = replace(original, "ç", "&ccedil");
        original = replace(original, "Ç", "&Ccedil");
        original = replace(original, "ù", "&ugrave");
        original = replace(original, "Ù", "&Ugrave");

        return original;
    }

    /**
     * retourne un fichier bundle de ressources en fonction du locale et de l'emplacement de celui-ci
     *
     * @param locale de la page
     * @return the resource bundle
     */
    public static ResourceBundle getBundle(Locale locale) {
        // The cast requires "serverLang" to resolve to a properties-file bundle. A class-based
        // bundle would raise ClassCastException.
        PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle("serverLang", locale);
        return prb;
    }

    public static Locale getDefaultLocale() {
        Locale locale = null;

        // "locale.preferred" is split on underscores into language, country and variant. Missing
        // parts stay "", e.g. "fr_CA" gives Locale("fr", "CA", "") and "en" gives Locale("en", "",
        // "").
        StringTokenizer st = new StringTokenizer(Tools.getString("locale.preferred"), "_");
        String[] params = new String[]{"", "", ""};
        for (int k = 0; k < params.length && st.hasMoreTokens(); k++) {
            params[k] = st.nextToken();
        }
        locale = new Locale(params[0], params[1], params[2]);

        return locale;
    }

    /**
     * Gets a string and converts it to a Double @return the double of the String
     *
     * @param parameter the value to convert.
     * @return the double value.
     */
    static double getDoubleValue(String parameter) {
        try {
            // Null or unparsable input yields -1.0, which cannot be told apart from a stored value
            // of -1.
            return Double.valueOf(parameter);
        } catch (Exception e) {
            return -1.0d;
        }
    }

    /**
     * Gets a string and converts it to a Float @return the float of the String
     *
     * @param parameter the string to convert.
     * @return the converted float value.
     */
    static float getFloatValue(String parameter) {
        try {
            return Float.valueOf(parameter);
        } catch (Exception e) {
            return -1.0f;
        }
    }

    /**
     * return the ini file.
     *
     * @return the inifile currently loaded.
     */
    public static Ini getIni() {
        // The Ini is loaded on first use rather than at class load.
        if (iniFile == null) {
            init();
        }
        return iniFile;
    }

    /**
     * Gets a string and converts it to a Integer @return the Integer of the String
     *
     * @param parameter the string to convert.
     * @return the converted integer value.
     */
    static int getIntegerValue(String parameter) {
        try {
            // The value is parsed as a float and truncated toward zero: "3.9" gives 3 and "-2.7"
            // gives -2. Above 2^24 float precision is lost, so "16777217" gives 16777216.
            // Unparsable input gives -1.
            return (int) Float.valueOf(parameter).floatValue();
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getIni().get(key);
        if (value == null) {
            return defaultValue;
        }
        // Boolean(String) is true only for "true" in any letter case. Any other text is false.
        return new Boolean(value);
    }
    
    public static boolean getBoolean(String key) {
        String value = getIni().get(key);
        // A missing key (null) also yields false.
        return new Boolean(value);
    }
    
    public static Enumeration getKeys() {
        return getIni().getKeys();
    }

    public static long getLong(String key) {
        String value = getIni().get(key);
        // Long.MIN_VALUE marks an absent key. A present but unparsable value is rethrown unchecked
        // with only the message text.
        long value_l = Long.MIN_VALUE;

        if (value != null) {
            try {
                value_l = Long.parseLong(value);
            } catch (NumberFormatException ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return value_l;
    }

    public static int getRasterFormat() {
        // Only "gif", in any case, selects GIF. An absent key or any other value gives JPG.
        if (getString("raster.format") != null && getString("raster.format").equalsIgnoreCase("gif")) {
            return GIF_RASTER_FORMAT;
        }
        return JPG_RASTER_FORMAT;
    }

    public static String getString(String key) {
        // The "" start value survives only if get() throws MissingResourceException. An absent key
        // returns null, and present values come back trimmed.
        String value = "";
        try {
            value = getIni().get(key);
        } catch (MissingResourceException e) {
            log.error("Unable to find resource : " + key, e);
        }
        if(value != null){
            value = value.trim();
        }else {
            log.debug("Cannot find ressource (" + key + ") in the properties file");
        }
        
        return value;
    }

    public static int getInt(String key) {
        String value = getIni().get(key);
        // Integer.MIN_VALUE marks an absent key. Unparsable values throw rather than defaulting.
        int value_i = Integer.MIN_VALUE;

        if (value != null) {
            try {
                value_i = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                throw new RuntimeException(ex.toString());
            }
        }

        return value_i;
    }

    public static int getInt(String key, int value) {

        // The default applies only when the key is absent. A present but unparsable value still
        // throws from getInt(key).
        if (getString(key) == null) {
            return value;
        }
        return getInt(key);
    }

    public static String getString(String key, String defaultValue) {
        // Unlike getString(key), this value is not trimmed.
        String value = getIni().get(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Replace an occurrence by an other from a string
     *
     * @param string the original string
     * @param old    the string to remove
     * @param n      the new string
     * @return the new value
     */
    public static String replace(String string, String old, String n) {
        if (string == null) {
            return null;
        }
        //si la nouvelle valeur est à null, on affecte la valeur vide
        if (n == null) {
            n = "";
        }

        // The search resumes after the inserted text, so a replacement containing old is not
        // replaced again. For example, replace("aa", "a", "ab") gives "abab".
        for (int index = string.indexOf(old); index != -1; index = string.indexOf(old, index + n.length())) {
            string = string.substring(0, index) + n + string.substring(index + old.length());
        }

        return string;
    }

    /**
     * Convert accentuation to a special char
     *
     * @param original the original string
     * @return the new string
     */
    public static String convertAccents(String original) {
        if (original == null || original.equals("null")) {
            return "";
        }
        // Each listed accented letter, plus the euro sign and any literal '?', becomes "_".
        original = replace(original, "é", "_");
        original = replace(original, "É", "_");
        original = replace(original, "è", "_");
        original = replace(original, "È", "_");
        original = replace(original, "ë", "_");
        original = replace(original, "Ë", "_");
        original = replace(original, "ê", "_");
        original = replace(original, "Ê", "_");
        original = replace(original, "à", "_");
        original = replace(original, "À", "_");
        original = replace(original, "î", "_");
        original = replace(original, "Î", "_");
        original = replace(original, "ï", "_");
        original = replace(original, "Ï", "_");
        original = replace(original, "ô", "_");
        original = replace(original, "Ô", "_");
        original = replace(original, "ç", "_");
        original = replace(original, "Ç", "_");
        original = replace(original, "ù", "_");
        original = replace(original, "Ù", "_");

        original = replace(original, "€", "_");
        original = replace(original, "?", "_");

        return original;
    }

    /**
     * Permet d'échapper tous les caractères non pris en compte par la page html lorsqu'ils
     * s'affichent
     *
     * @param strOriginale Chaine originale
     * @return Chaine convertie
     */
    public static String escapeForHTML(String strOriginale) {
        String strConvertie = "";

        // strOriginale must not be null. Each UTF-16 unit above 127 becomes a decimal reference,
        // e.g. 'é' gives "&#233;", and a surrogate pair gives two references. ASCII, including <
        // and &, passes through unchanged.
        for (int i = 0; i < strOriginale.length(); i++) {
            int c = strOriginale.charAt(i);

            if (c <= 127) {
                // 127 = DEL
                strConvertie += (char) c;
            } else {
                strConvertie += "&#" + c + ";";
            }
        }
        return strConvertie;
    }
    
    /**
     * converts a JAVA locale string form (ex: en_US) to a java Locale object.
     * @param locale java locale string form.
     * @return java locale object.
     */
    public static Locale getLocaleFromString(String locale){
        String lang = locale;
        String country = "";
        // Splits only on the first underscore: "en_US" gives ("en", "US"), while "en_US_X" gives
        // country "US_X".
        int index = locale.indexOf("_");
        if (index != -1) {
            lang = locale.substring(0, index);
            country = locale.substring(index + 1);
        }
        return new Locale(lang, country);
    }
}
