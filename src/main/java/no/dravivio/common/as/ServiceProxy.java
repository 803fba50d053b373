/*
 * Stands in for a service that is given only as an interface. It builds a dynamic proxy
 * implementing that interface plus BaseService and serves as the proxy's invocation handler.
 * Lifecycle calls on the proxy run on this handler. Its startup asks the ConnectorFactory found
 * through ServiceLocator for a connector object and keeps it as the target. Every other interface
 * call is matched by name and parameter types and forwarded to that target. Until a target exists,
 * through startup or setTarget, such calls fail and isReady is false.
 */
package no.dravivio.common.as;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import no.dravivio.common.ICleanUp;

import org.apache.log4j.Logger;

public class ServiceProxy implements InvocationHandler, BaseService {

    private static Logger log = Logger.getLogger("ServiceProxy");
    private MethodMap methods = new MethodMap();
    private String serviceName;
    private Object target;
    private Class[] interfaces;
    private BaseService proxy;

    public ServiceProxy(String serviceName, Class[] interfaces) {
        this.serviceName = serviceName;
        Collection tmp = new ArrayList(Arrays.asList(interfaces));
        tmp.add(BaseService.class);
        // BaseService is appended so the proxy can be cast to BaseService and its lifecycle calls
        // reach this handler.
        this.interfaces = (Class[]) tmp.toArray(new Class[tmp.size()]);
    }

    public BaseService getProxy() {
        if (proxy == null) {
            // Created once and reused; the interface methods are handed to the method map at the
            // same moment, so invoke can look them up.
            proxy = (BaseService) Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, this);
            methods.addAll(interfaces);
        }
        
        return proxy;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    //-----------------------------------------------------------------------
    // InvocationHandler implementation
    //-----------------------------------------------------------------------
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = null;
        try {
            if (method.getDeclaringClass().equals(Object.class)) {
                // equals is answered by identity with the proxy; other Object methods, such as
                // hashCode and toString, run on this handler.
                result = method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : method.invoke(this, args);
            } else if (method.getDeclaringClass().equals(BaseService.class)) {
                result = method.invoke(this, args);
            } else {
                if (target == null) {
                    throw new IllegalStateException("Cannot invoke operation on non-init'ed service proxy");
                }
                Class[] sig = method.getParameterTypes();
                String name = method.getName();
                // Matched on name and parameter types, so overloads are told apart. A miss is
                // logged and throws NoSuchMethodException naming the parameter types.
                Method found = methods.getMethod(name, sig);
                if (found == null) {
                    log.error("Failed invoking remote method " + method.getDeclaringClass().getName() + "." + method.getName());
                    String sigstr = "";
                    for (int i = 0; i < sig.length; i++) {
                        sigstr += sig[i].getName();
                    }
                    throw new NoSuchMethodException(name + "(" + sigstr + ")");
                }
                result = found.invoke(target, args);
            }
        } catch (InvocationTargetException ite) {
            // Unwraps the reflection wrappers so callers see the target's own exception.
            throw ite.getCause();
        } catch (UndeclaredThrowableException ute) {
            throw ute.getCause();
        }

        return result;
    }

    //-----------------------------------------------------------------------
    // BaseService implementation
    //-----------------------------------------------------------------------
    @Override
    public void init(Properties properties) {
    }

    @Override
    public void startup() {
        ConnectorFactory factory = (ConnectorFactory) ServiceLocator.getInstance().lookup("ConnectorFactory", true);
        try {
            // On failure the error is only logged and target stays null, so isReady stays false
            // and forwarded calls throw IllegalStateException.
            target = factory.createConnector(serviceName, interfaces);
        } catch (Exception e) {
            log.error("Failed to create connector to service " + serviceName, e);
        }
    }

    @Override
    public void shutdown() {
        // Cleanup runs only for a target that is itself a dynamic proxy whose handler implements
        // ICleanUp; the target reference is kept.
        if (target != null && Proxy.isProxyClass(target.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(target);
            if (handler instanceof ICleanUp) {
                ((ICleanUp) handler).cleanUp();
            }
        }
    }

    @Override
    public boolean isReady() {
        return target != null;
    }
}
