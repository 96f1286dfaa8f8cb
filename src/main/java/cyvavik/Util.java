package cyvavik;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Util
{
	/**
	 * Calls the public method of target with this name whose parameters accept args, or returns
	 * null where there is none. An unchecked exception of the method is passed on as it is.
	 */
	public static Object callMethod(String name, Object target, Object... args)
	{
		// getMethods includes inherited public methods and has no fixed order; the first method
		// that accepts args is called.
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean accepts = method.getName().equals(name) && types.length == args.length;

			// A null argument matches any parameter type. isInstance is false for a primitive
			// type, so a primitive parameter never accepts a boxed argument.
			for (int i = 0; accepts && i < args.length; i++)
				accepts = args[i] == null || types[i].isInstance(args[i]);

			if (!accepts)
				continue;

			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Unwrapped so the caller sees the method's own unchecked exception; checked
				// exceptions are wrapped instead.
				if (e.getCause() instanceof RuntimeException)
					throw (RuntimeException)e.getCause();

				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		return null;
	}
}
