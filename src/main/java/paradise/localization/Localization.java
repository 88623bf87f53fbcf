package paradise.localization;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Utility class to manage the localization of ControlsFX. */
public class Localization {

	private Localization() { super(); }

	/**
	 * bundleLocale is the locale the cached bundle was loaded for; it is null until the first
	 * load.
	 */
	private static Locale locale = null, bundleLocale = null;
	private static ResourceBundle bundle = null;

	/** @return the default {@link Locale} */
	public static final Locale currentLocale() { return Locale.getDefault(); }

	/** @return the resource bundle for the default locale, reloaded when that locale changes. */
	private final static synchronized ResourceBundle getBundle() {
		final Locale dfltLocale = Locale.getDefault();
		// Reloads only when the default locale has changed since the last load. Synchronization
		// keeps the bundle and its locale paired across threads.
		if (!dfltLocale.equals(bundleLocale)) {
			bundleLocale = dfltLocale;
			bundle = ResourceBundle.getBundle("controlsfx", bundleLocale, Localization.class.getClassLoader());
		}
		return bundle;
	}

	/**
	 * @param key the resource key
	 * 
	 * @return a string from the default resource bundle identified by <b>key</b>.
	 * <p><i>If the bundle has no string identified by <b>key</b>, the key enclosed in angle brackets
	 * is returned.</i></p>
	 */
	public final static String getString(String key) {
		// getBundle runs inside the try, so a missing "controlsfx" bundle also yields "<key>".
		try { return getBundle().getString(key); }
		catch (MissingResourceException mRE) { return String.format("<%s>", key); }
	}

	/**
	 * @param key the resource key
	 * 
	 * @return <b>key</b> prefixed with {@code @@}, marking it as a key to be resolved.
	 */
	public final static String markAsKey(String key) { return "@@"+key; }

	/**
	 * @param text the text to resolve
	 * 
	 * @return the key-value mapped on the default resource bundle, when <b>text</b> conforms to the
	 * {@linkplain Localization#markAsKey(String) mark-as-resource} format;
	 * <p><i>Otherwise, <b>text</b> is returned.</i></p>
	 */
	public static String resolve(String text) { return (text!=null && text.startsWith("@@"))? getString(text.substring(2).trim()) : text; }

}
