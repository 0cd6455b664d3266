/*
 * Calls static methods on classes that may be absent at run time, finding the class and method by
 * name through reflection on every call.
 */
package io.dcloud.common.adapter.util;

import java.lang.reflect.Method;

/**
 * 以反射调用运行时中可选模块的静态方法
 */
public class InvokeExecutorHelper {

	public static final InvokeExecutor QHPushHelper = new InvokeExecutor("io.dcloud.feature.push.QHPushHelper");

	public static class InvokeExecutor {
		private final String mClassName;

		InvokeExecutor(String className) {
			mClassName = className;
		}

		/**
		 * 调用名为 methodName、参数个数相同的静态方法；模块不存在或调用失败时返回 null
		 */
		public Object invoke(String methodName, Object... args) {
			try {
				for (Method method : Class.forName(mClassName).getMethods()) {
					// Methods match on name and argument count only, so among overloads with the
					// same arity the first public one found wins; wrong argument types fail in
					// invoke and give null.
					if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
						return method.invoke(null, args);
					}
				}
			} catch (Exception e) {
				Logger.e("invoke " + mClassName + "." + methodName + " failed: " + e);
			}
			return null;
		}
	}
}
