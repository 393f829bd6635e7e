package com.draratro.pmo.pmoa.pmolib;

import static org.junit.Assert.assertTrue;

import com.draratro.pmo.pmoa.pmolib.core.WebRequestManager.ResponseStatus;
import com.draratro.pmo.pmoa.testsupport.StandInBase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A listener of any WebRequestManager call (a proxy of its listener interface) that keeps what the
 * library hands back: the response (context, status, result), onTokenExpired, onEndRequest.
 */
final class Reply implements InvocationHandler {
    String method;
    Object[] response;
    boolean tokenExpired;
    boolean ended;

    static <T> T listener(Class<T> listenerType, Reply reply) {
        return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(),
                new Class<?>[] {listenerType}, reply));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method m, Object[] args) throws Exception {
        if (m.getDeclaringClass() == Object.class) {
            return m.invoke(this, args);
        }
        String name = m.getName();
        if (name.equals("onEndRequest")) {
            ended = true;
        } else if (name.equals("onTokenExpired")) {
            tokenExpired = true;
        } else if (!name.equals("onBeginRequest") && !name.endsWith("Progress")) {
            method = name;
            response = args;
        }
        return null;
    }

    /** Idles the main looper (where the library posts its callbacks) until onEndRequest. */
    Reply await() {
        assertTrue("no onEndRequest", StandInBase.waitFor(() -> ended, 20000));
        return this;
    }

    ResponseStatus status() {
        return (ResponseStatus) response[1];
    }

    @SuppressWarnings("unchecked")
    <R> R result() {
        return (R) response[2];
    }
}
