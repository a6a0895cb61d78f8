package com.torravio.common.conectivity;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * SessionFactory de la aplicacion, con los ajustes de hibernate.properties.
 */
public final class HbSession {

    private static SessionFactory instance;

    private HbSession() {
    }

    /**
     * Built once, from the annotated classes named in the first call.
     */
    public static synchronized SessionFactory getInstance(String[] classNames) throws ClassNotFoundException {
        if (instance == null) {
            Configuration configuration = new Configuration();
            for (String className : classNames) {
                configuration.addAnnotatedClass(Class.forName(className));
            }
            instance = configuration.buildSessionFactory();
        }
        return instance;
    }
}
