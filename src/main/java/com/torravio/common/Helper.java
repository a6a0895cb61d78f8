/*
 * Keeps one Hibernate Session per thread, so code down a call chain can reach it without passing
 * it around. setSession must be called first on a thread; getSession and getBean return or use
 * whatever is stored, and closeSession clears and closes it.
 */
package com.torravio.common;

import java.io.Serializable;

import org.hibernate.Session;

/**
 * Sesion Hibernate del hilo actual.
 */
public final class Helper {

    /**
     * Each thread sees only its own value; a thread that never called setSession gets null.
     */
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    private Helper() {
    }

    public static void setSession(Session session) {
        SESSION.set(session);
    }

    public static Session getSession() {
        return SESSION.get();
    }

    public static void closeSession() {
        // The value is removed before close, so the thread is cleared even if closing throws.
        Session session = SESSION.get();
        SESSION.remove();
        if (session != null) {
            session.close();
        }
    }

    /**
     * The row with that key, or null.
     */
    public static Object getBean(Class<?> beanClass, Serializable key) {
        // Uses the current thread's session, so setSession must have run on this thread.
        return getSession().get(beanClass, key);
    }
}
