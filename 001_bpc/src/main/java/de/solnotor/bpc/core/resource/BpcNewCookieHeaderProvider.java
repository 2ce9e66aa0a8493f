package de.solnotor.bpc.core.resource;

import de.solnotor.bpc.util.StringUtil;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.NewCookie;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.cxf.jaxrs.impl.NewCookieHeaderProvider;
import org.apache.cxf.jaxrs.impl.RuntimeDelegateImpl;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.misc.Unsafe;

/**
 * Header provider for {@link NewCookie} which appends the 'SameSite' attribute depending on a marker in the cookie comment.
 */
public class BpcNewCookieHeaderProvider extends NewCookieHeaderProvider {

	private static final Logger LOGGER = LogManager.getLogger(BpcNewCookieHeaderProvider.class);

	/**
	 * Markers are matched by substring in the cookie comment. If several are present, None wins
	 * over Lax and Lax wins over Strict.
	 */
	public static final String SAME_SITE_NONE = "__SAME_SITE_NONE__";
	public static final String SAME_SITE_LAX = "__SAME_SITE_LAX__";
	public static final String SAME_SITE_STRICT = "__SAME_SITE_STRICT__";

	/**
	 * Swaps the NewCookie entry in the header delegate map of the CXF runtime delegate.
	 * RuntimeDelegate.getInstance() must be the CXF implementation, otherwise the cast throws
	 * ClassCastException.
	 */
	private static void setHeaderProviderForNewCookieClass(NewCookieHeaderProvider headerProvider) throws NoSuchFieldException, IllegalAccessException {
		// use reflection to get the map with all registered header providers
		Field headerProvidersField = RuntimeDelegateImpl.class.getDeclaredField("headerProviders");
		headerProvidersField.setAccessible(true);
		RuntimeDelegate runtimeDelegate = RuntimeDelegate.getInstance();
		RuntimeDelegateImpl runtimeDelegateImpl = (RuntimeDelegateImpl) runtimeDelegate;
		Map<Class<?>, RuntimeDelegate.HeaderDelegate<?>> headerProviders = (Map<Class<?>, RuntimeDelegate.HeaderDelegate<?>>) headerProvidersField.get(runtimeDelegateImpl);

		// replace the header provider for the NewCookie class with our BPC specific one
		headerProviders.put(NewCookie.class, headerProvider);
	}

	public static void setAsUglyWorkaround_Old() {
		try {
			setHeaderProviderForNewCookieClass(new BpcNewCookieHeaderProvider());
		} catch (Exception ex) {
			LOGGER.error("Failed to enable the BPC specific 'NewCookieHeaderProvider' to set the 'SameSite' attribute to cookies.", ex);
		}
	}

	public static void removeUglyWorkaround_Old() {
		try {
			setHeaderProviderForNewCookieClass(new NewCookieHeaderProvider());
		} catch (Exception ex) {
			LOGGER.error("Failed to restore the original 'NewCookieHeaderProvider'.", ex);
		}
	}

	/**
	 * Holds the delegate saved by setAsUglyWorkaround_Oldest so that removeUglyWorkaround_Oldest
	 * can restore it. Null means there is nothing to restore.
	 */
	private static Object originalNewCookieHeaderProvider = null;

	/**
	 * Clears FINAL from the field's modifiers so that Field.set accepts a write to a static final
	 * field.
	 */
	private static void removeFinalModifier(Field field) throws IllegalAccessException, NoSuchFieldException {
		try {
			Field modifiersField = Field.class.getDeclaredField("modifiers");
			modifiersField.setAccessible(true);
			modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
		} catch (NoSuchFieldException ex) {
			// the "modifiers" field is not reflectively visible, so use a private lookup instead
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Field.class, MethodHandles.lookup());
            VarHandle modifiersHandle = lookup.findVarHandle(Field.class, "modifiers", int.class);
            modifiersHandle.set(field, field.getModifiers() & ~Modifier.FINAL);
		}
	}

	public static void setAsUglyWorkaround_Oldest() {
		try {
			// use reflection to get the static header delegate of the NewCookie class
			Field delegateField = NewCookie.class.getDeclaredField("delegate");
			removeFinalModifier(delegateField);
			delegateField.setAccessible(true);
			// Saved before overwriting so the restore method puts back this exact instance.
			originalNewCookieHeaderProvider = delegateField.get(null);

			// replace the header provider for the NewCookie class with our BPC specific one
			delegateField.set(null, new BpcNewCookieHeaderProvider());
		} catch (Exception ex) {
			LOGGER.error("Failed to enable the BPC specific 'NewCookieHeaderProvider' to set the 'SameSite' attribute to cookies.", ex);
		}
	}

	public static void removeUglyWorkaround_Oldest() {
		if (originalNewCookieHeaderProvider != null) {
			try {
				// use reflection to get the static header delegate of the NewCookie class
				Field delegateField = NewCookie.class.getDeclaredField("delegate");
				removeFinalModifier(delegateField);
				delegateField.setAccessible(true);

				// replace the header provider for the NewCookie class with the original one
				delegateField.set(null, originalNewCookieHeaderProvider);
				// Cleared so that a second restore call does nothing.
				originalNewCookieHeaderProvider = null;
			} catch (Exception ex) {
				LOGGER.error("Failed to restore the original 'NewCookieHeaderProvider'.", ex);
			}
		}
	}

	private static Unsafe getUnsafe() throws NoSuchFieldException, IllegalAccessException {
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (Unsafe) f.get(null);
	}

	/**
	 * Writes the static field directly through Unsafe, so the final modifier does not block the
	 * write.
	 */
	private static void setFinalStatic(Field field, Object newValue) throws Exception {
		Unsafe unsafe = getUnsafe();
		Object fieldBase = unsafe.staticFieldBase(field);
		long fieldOffset = unsafe.staticFieldOffset(field);
		unsafe.putObject(fieldBase, fieldOffset, newValue);
	}

	private static Object getStaticFinal(Field field) throws NoSuchFieldException, IllegalAccessException {
		Unsafe unsafe = getUnsafe();
		Object fieldBase = unsafe.staticFieldBase(field);
		long fieldOffset = unsafe.staticFieldOffset(field);
		return unsafe.getObject(fieldBase, fieldOffset);
	}

	public static void setAsUglyWorkaround() {
		try {
			// make sure that the "delegate" field is set
			new NewCookie("just", "to_initialize");
			// now set our BPC specific header delegate to the static field
			setFinalStatic(NewCookie.class.getDeclaredField("delegate"), new BpcNewCookieHeaderProvider());
		} catch (Exception ex) {
			LOGGER.error("Failed to enable the BPC specific 'NewCookieHeaderProvider' to set the 'SameSite' attribute to cookies.", ex);
		}
	}

	public static void removeUglyWorkaround() {
		try {
			setFinalStatic(NewCookie.class.getDeclaredField("delegate"), new NewCookieHeaderProvider());
		} catch (Exception ex) {
			LOGGER.error("Failed to restore the original 'NewCookieHeaderProvider'.", ex);
		}
	}

	@Override
	public String toString(NewCookie value) {
		String comment = value.getComment();
		if (!StringUtil.isNullOrEmpty(comment)) {
			// drop the Comment and Version attributes and append the SameSite information
			if (comment.contains(SAME_SITE_NONE)) {
				return removeUnwantedFields(super.toString(value)) + ";SameSite=None";
			}
			if (comment.contains(SAME_SITE_LAX)) {
				return removeUnwantedFields(super.toString(value)) + ";SameSite=Lax";
			}
			if (comment.contains(SAME_SITE_STRICT)) {
				return removeUnwantedFields(super.toString(value)) + ";SameSite=Strict";
			}
		}
		// the cookie string may still contain the "Comment" and "Version" attributes here
		return super.toString(value);
	}

	/**
	 * Splits on ';' and drops elements starting with Comment or Version. The match is
	 * case-sensitive and anchored at the element start, so an element with a leading space is
	 * kept. For example, "a=b;Version=1;Comment=x;Path=/" becomes "a=b;Path=/".
	 */
	private String removeUnwantedFields(String oldCookieString) {
		List<String> oldCookieElements = StringUtil.explode(oldCookieString, ";");
		List<String> newCookieElements = new ArrayList<>();
		for (String oldCookieElement : oldCookieElements) {
			if (oldCookieElement.startsWith("Comment") || oldCookieElement.startsWith("Version")) {
				continue;
			}
			newCookieElements.add(oldCookieElement);
		}
		return StringUtil.implode(";", newCookieElements);
	}

}
