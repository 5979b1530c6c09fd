/*
 * Stand-in for the maker's event bus library, which can't be had here: a small working bus with only
 * the members that the facade calls. Calls on a proxy go, synchronously, to every registered
 * subscriber that implements the proxy's interface.
 */
package se.valtatix.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    /** Marks a method of a callback interface that is delivered through the bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Callback {
    }

    /** Marks a field that {@link #initProxies(Object)} sets to the bus's proxy of the field's type. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface EventBusProxy {
    }

    private final List<Object> mSubscribers = new CopyOnWriteArrayList<>();

    public void register(Object subscriber) {
        if (!mSubscribers.contains(subscriber)) {
            mSubscribers.add(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        mSubscribers.remove(subscriber);
    }

    public <T> T getProxy(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    for (Object subscriber : mSubscribers) {
                        if (type.isInstance(subscriber)) {
                            deliver(method, subscriber, args);
                        }
                    }
                    return null;
                }));
    }

    public void initProxies(Object object) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(EventBusProxy.class)) {
                    field.setAccessible(true);
                    try {
                        field.set(object, getProxy(field.getType()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private static void deliver(Method method, Object subscriber, Object[] args) throws Throwable {
        method.setAccessible(true);
        try {
            method.invoke(subscriber, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
