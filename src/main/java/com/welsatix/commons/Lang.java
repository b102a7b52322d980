/*
 * Translates message keys into text for a locale, reading one resource bundle family and keeping
 * one translator per locale in a shared cache. Callers get an instance through getInstance, which
 * parses a locale string or reads the configured user locale, then call get. The varargs get puts
 * parameters into '%' markers with a small state machine. A key that is not found comes back as
 * the key itself.
 */
package com.welsatix.commons;

import com.welsatix.dms.Configuration;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class Lang {

   private static Logger logger = Logger.getLogger(Lang.class);

   /**
    * Locale codes in underscore form, parsed by getLocaleForString; 'bg' becomes language bg with
    * an empty country.
    */
   private static final String[] AVAILABLE_LANGUAGES = { "en_US", "bg" };

   private static final String BUNDLE_NAME = "com.welsatix.dms.language";

   private Locale locale;

   private ResourceBundle resourceBundle;

   /**
    * Shared cache of translators; only locales whose bundle loaded are stored, so a failed locale
    * is tried again on each request.
    */
   private static ConcurrentHashMap<Locale, Lang> instances = new ConcurrentHashMap<Locale, Lang>();

   /**
    * States for the placeholder scanner in get(String, Object...): plain text, just after a '%',
    * and a '%' that is the last character.
    */
   private static final int CHAR = 1;

   private static final int VAR = 2;

   private static final int END = 3;

   private Lang(String language, String country) {
      this(new Locale(language, country));
   }

   private Lang(Locale locale) {
      this.locale = locale;
      try {
         resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME, locale, Lang.class.getClassLoader());
      } catch (MissingResourceException e) {
         logger.fatal("Could not load resource bundle for locale: " + locale);
      }
   }

   public static Lang getInstance() {
      Configuration conf = Configuration.getInstance();
      return getInstance(conf.get("user.locale"));
   }

   public static Lang getInstance(String loc) {
      return getInstance(getLocaleForString(loc));
   }

   public static Lang getInstance(String language, String country) {
      return getInstance(new Locale(language, country));
   }

   /**
    * Synchronized so concurrent first requests for one locale build a single instance; returns
    * null when the bundle cannot load, so no caller receives a translator without a bundle.
    */
   public synchronized static Lang getInstance(Locale locale) {

      if (locale == null) {
         return null;
      }

      Lang inst = instances.get(locale);

      if (inst == null) {
         inst = new Lang(locale);
         if (inst.resourceBundle == null) {
            inst = null;
         } else {
            instances.put(locale, inst);
            logger.debug("Instantiated translator for locale: " + locale);
         }
      }

      return inst;

   }

   /**
    * Splits on '_': 'en_US' gives en/US, 'bg' gives bg with no country, and extra parts are
    * ignored; input made only of underscores splits to nothing and yields null.
    */
   private static Locale getLocaleForString(String loc) {
      String[] params = loc.split("_");
      if (params.length == 1) {
         return new Locale(params[0], "");
      } else if (params.length > 1) {
         return new Locale(params[0], params[1]);
      } else {
         logger.fatal("Could not instantiate locale: " + loc);
         return null;
      }
   }

   private String lookup(String key) {
      try {
         // Bundle files are saved in UTF-8, the encoding in which Java reads property bundles
         return resourceBundle.getString(key);
      } catch (MissingResourceException e) {
         logger.error("Cannot find value for key \"" + key + "\"; bundle=" + BUNDLE_NAME + "; locale=" + locale);
      }
      // Falling back to the key keeps the result non-null and lets get(key, params) spot a miss by
      // comparing text with key.
      return key;
   }

   public String get(String key) {
      return lookup(key);
   }

   public String get(String key, Object... params) {

      String text = lookup(key);

      int state = CHAR;
      int j = 0;

      StringBuilder res = new StringBuilder(text.length() + 200);

      for (int i = 0; i < text.length(); i++) {

         char ch = text.charAt(i);

         // A second '%' right after the first emits a literal '%'; a '%' as the last character
         // switches to END so its parameter is still emitted.
         if (ch == '%') {
            if (state == CHAR) {
               state = VAR;
            } else if (state == VAR) {
               res.append('%');
               state = CHAR;
            }
            if (i == text.length() - 1 && state == VAR) {
               state = END;
            }
         }

         if (ch != '%' || state == END) {

            // The character after a '%' is kept, so 'a % b' with X gives 'a X b', and 'Sum: %'
            // with 5 gives 'Sum: 5'.
            if (state == VAR || state == END) {
               if (j < params.length) {
                  res.append(params[j++].toString());
               } else {
                  res.append('?');
                  logger.error("Missing parameter at index " + j + " for key \"" + key + "\"; bundle=" + BUNDLE_NAME + "; locale=" + locale);
               }
               if (state != END) {
                  state = CHAR;
               }
            }

            if (state != END) {
               res.append(ch);
            }

         }

      }

      if (params.length > j && !key.equals(text)) { // do not log if key is not
                                                    // found
         logger.warn("Presented more parameters than required (" + params.length + ">" + j + ") for key \"" + key + "\"; bundle=" + BUNDLE_NAME + "; locale=" + locale);
      }

      return res.toString();

   }

   public String[] getSupportedLocales() {
      return AVAILABLE_LANGUAGES;
   }

   public String[] getAvailableLanguages(String inLoc) {

      Locale inLocale = getLocaleForString(inLoc);

      String[] res = new String[AVAILABLE_LANGUAGES.length];

      for (int i = 0; i < AVAILABLE_LANGUAGES.length; i++) {
         Locale loc = getLocaleForString(AVAILABLE_LANGUAGES[i]);
         if (loc == null) {
            res[i] = AVAILABLE_LANGUAGES[i];
         } else {
            // Names are given in inLoc's language, or in the default display locale when inLoc
            // does not parse.
            res[i] = inLocale == null ? loc.getDisplayName() : loc.getDisplayName(inLocale);
         }

      }

      return res;
   }

}
