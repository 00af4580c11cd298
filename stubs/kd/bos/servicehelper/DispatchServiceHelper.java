package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform: calls a method of another module's service class
 * {@code kd.<cloud>.<app>.service.<service>}.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Object target = Class.forName("kd." + cloud + "." + app + ".service." + service).getDeclaredConstructor().newInstance();
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
        throw new KDBizException("No service method " + service + "." + method);
    }
}
