package gov.va.med.fw.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang.ClassUtils;

/**
 * Calls methods by name through reflection.
 */
public class Reflector {

	/**
	 * Calls the public method of the target with the given name whose parameters accept the
	 * arguments.
	 *
	 * @param target the object whose method is called
	 * @param methodName the name of the method
	 * @param args the arguments; null for no arguments
	 * @return what the method returns
	 * @throws NoSuchMethodException if no such method accepts the arguments
	 * @throws ReflectionException if the method cannot be accessed
	 * @throws InvocationTargetException if the method throws
	 */
	public static Object invoke(Object target, String methodName, Object[] args)
			throws NoSuchMethodException, ReflectionException, InvocationTargetException {
		Object[] arguments = (args == null) ? new Object[0] : args;
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName) && accepts(methods[i].getParameterTypes(), arguments)) {
				try {
					return methods[i].invoke(target, arguments);
				} catch (IllegalAccessException e) {
					throw new ReflectionException("Unable to access method " + methodName, e);
				}
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
	}

	private static boolean accepts(Class[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null) {
				if (types[i].isPrimitive()) {
					return false;
				}
			} else if (!ClassUtils.isAssignable(args[i].getClass(), types[i], true)) {
				return false;
			}
		}
		return true;
	}
}
