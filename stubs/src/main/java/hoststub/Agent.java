/*
 * Stand-in for the native host core and the plugins' native libraries: a Java agent that binds
 * the native methods of the project's classes to static methods of the same name and parameter
 * types in the stand-in classes of this package.
 */
package hoststub;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

import static net.bytebuddy.matcher.ElementMatchers.isNative;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

public class Agent
{
	/** Class with native methods, and the stand-in classes that implement them. */
	static final Map<String, String[]> BINDINGS = new HashMap<String, String[]>();
	static
	{
		BINDINGS.put("cz.renvelin.pixelman.javawrapper.JavaWrapper",
				new String[] {"hoststub.HostCore", "hoststub.HostFrames", "hoststub.HostDevices"});
		BINDINGS.put("cz.renvelin.pixelman.shared.SharedFuncsNative", new String[] {"hoststub.SharedNative", "hoststub.SharedNativeDevice"});
		BINDINGS.put("cz.renvelin.pixelman.jequalization.NativeFunctions", new String[] {"hoststub.EqualizationLib"});
		BINDINGS.put("cz.renvelin.pixelman.jthsequalization.NativeLib", new String[] {"hoststub.ThsEqualizationLib"});
		BINDINGS.put("cz.renvelin.pixelman.jflasher.NativeFunctions", new String[] {"hoststub.FlasherLib"});
	}

	public static void premain(String args, Instrumentation inst)
	{
		new AgentBuilder.Default()
				.with(AgentBuilder.TypeStrategy.Default.REDEFINE)
				.ignore(nameStartsWith("net.bytebuddy."))
				.type(namedOneOf(BINDINGS.keySet().toArray(new String[0])))
				.transform(Agent::bind)
				.installOn(inst);
	}

	private static DynamicType.Builder<?> bind(DynamicType.Builder<?> builder, TypeDescription type,
			ClassLoader loader, Object module, Object domain)
	{
		for (MethodDescription.InDefinedShape m : type.getDeclaredMethods().filter(isNative()))
		{
			Method standIn = findStandIn(BINDINGS.get(type.getName()), m, loader);
			// A native method with no matching public static method is left unbound. Unlike the
			// real native libraries, the agent then provides nothing for it, and a call to it
			// fails with UnsatisfiedLinkError unless some native library supplies it.
			if (standIn == null)
			{
				continue;
			}
			builder = builder.method(isNative().and(named(m.getName()))
					.and(takesArguments(m.getParameters().asTypeList().asErasures())))
					.intercept(MethodCall.invoke(standIn).withAllArguments()
							.withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC));
		}
		return builder;
	}

	/** A public static method of the same name whose parameters take the native's arguments. */
	private static Method findStandIn(String[] classNames, MethodDescription m, ClassLoader loader)
	{
		for (String className : classNames)
		{
			Class<?> c;
			try
			{
				c = Class.forName(className, false, loader == null ? Agent.class.getClassLoader() : loader);
			} catch (Throwable ex)
			{
				continue;
			}
			for (Method candidate : c.getDeclaredMethods())
			{
				if (candidate.getName().equals(m.getName()) && Modifier.isStatic(candidate.getModifiers())
						&& Modifier.isPublic(candidate.getModifiers()) && takes(candidate, m))
				{
					return candidate;
				}
			}
		}
		return null;
	}

	private static boolean takes(Method candidate, MethodDescription m)
	{
		Class<?>[] types = candidate.getParameterTypes();
		if (types.length != m.getParameters().size())
		{
			return false;
		}
		for (int i = 0; i < types.length; i++)
		{
			String name = m.getParameters().get(i).getType().asErasure().getName();
			if (!types[i].getName().equals(name) && types[i] != Object.class)
			{
				return false;
			}
		}
		return true;
	}
}
