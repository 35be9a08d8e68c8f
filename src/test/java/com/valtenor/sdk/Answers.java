package com.valtenor.sdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A caller's callbacks for the tests: keeps what each callback method was given, by its name. */
final class Answers implements InvocationHandler {
    final Map<String, Object> got = new ConcurrentHashMap<>();

    <T> T as(Class<T> callbackType) {
        // One Answers can back several proxies, and all of them record into the same map.
        return callbackType.cast(Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[] {callbackType}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        // equals, hashCode and toString go to this handler itself, so the proxy can be compared
        // and printed.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        // ConcurrentHashMap refuses null values, so a missing or null first argument is stored as
        // "". Only the first argument is kept, and a later call replaces an earlier one.
        got.put(method.getName(), args == null || args[0] == null ? "" : args[0]);
        return null;
    }

    /** What the named callback got, once it has been called. */
    @SuppressWarnings("unchecked")
    <T> T await(String callbackMethod) {
        // Also stops on onDidFailWithError, so a failure is reported with its error instead of
        // after the 20-second wait.
        BeaconHost.await(() -> got.containsKey(callbackMethod) || got.containsKey("onDidFailWithError"), 20000);
        if (!got.containsKey(callbackMethod)) {
            throw new AssertionError("failed instead of " + callbackMethod + ": " + got.get("onDidFailWithError"));
        }
        // Removed so that a later await for the same callback waits for a new call.
        return (T) got.remove(callbackMethod);
    }
}
