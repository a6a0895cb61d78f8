/*
 * Sends messages to the remote Facade EJB and fills in their message identifiers. send reads the
 * type from the <TIP> element and passes both message and type to a Facade. The Facade comes from
 * a home looked up over JNDI once and cached in a shared volatile static field. A failed lookup or
 * create clears that field so the next call looks it up again, and clearFacadeHome forces the
 * same. mapMessage stands apart: it extracts or inserts the <MSG> identifier and returns it with
 * the possibly rewritten message.
 */
package com.torravio.interfaces.client;

import com.TorraVio.facade.Facade;
import com.TorraVio.facade.FacadeHome;
import com.torravio.common.Uid;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.interfaces.common.LegacyHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

/**
 * Cliente de Fit1
 */
public final class LegacyClient {
    /**
     * MSG_TAG_CLOSE
     */
    public final static String MSG_TAG_CLOSE = "</MSG>";
    /**
     * MSG_TAG
     */
    public final static String MSG_TAG = "<MSG>";
    /**
     * Home del EJB de Facade
     */
    private static volatile FacadeHome facadeHome = null;

    private LegacyClient() {
        super();
    }

    public static String send(String pMessage) throws Exception {
        String messageType = getType(pMessage);
        return getFacade().nativeTorraVioInvoke(pMessage, messageType);
    }

    /**
     * Double-checked locking: the volatile read outside the lock avoids synchronizing on every
     * call, and the second read inside the lock stops two threads from both doing the JNDI lookup;
     * a new Facade is still created from the home on every call.
     */
    private static Facade getFacade() throws Exception {
        try {
            FacadeHome home = facadeHome;
            if (home == null) {
                synchronized (LegacyClient.class) {
                    home = facadeHome;
                    if (home == null) {
                        Context ic = getInitialContext();
                        home = (FacadeHome) ic.lookup("Facade");
                        facadeHome = home;
                    }
                }
            }
            return home.create();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the cached home makes the next call repeat the lookup instead of reusing a
            // home that just failed.
            facadeHome = null;
            throw new TorravioException("LEG-051", "FIT1 NO DISPONIBLE", e, new Object[0]);
        }
    }

    /**
     * Obtiene el identificador del mensaje (o genera uno si no existe) y los datos con ese identificador.
     */
    public static Map mapMessage(String pData) {
        String id = Uid.getString();
        Map resp = new HashMap();
        String data = pData;
        try {
            // Takes the text between <MSG> and </MSG>, so <MSG>42</MSG> yields id 42; blank
            // content is forced into the catch, where the generated id is kept.
            String aux = pData.substring(pData.indexOf(MSG_TAG) + MSG_TAG.length(), pData.indexOf(MSG_TAG_CLOSE));
            if (aux.compareTo("") == 0) {
                throw new Exception();
            }
            id = aux;
        } catch (Exception e) {
            // When <MSG> is present, as in <MSG></MSG>, the generated id is written between the
            // tags; otherwise a self-closing <MSG/> or, failing that, the position just before
            // <TIP>FIN</TIP> gets a full tag pair.
            if (pData.indexOf(MSG_TAG) >= 0) {
                data = pData.substring(0, pData.indexOf(MSG_TAG) + MSG_TAG.length()) + id
                        + pData.substring(pData.indexOf(MSG_TAG_CLOSE));
            } else if (pData.indexOf("<MSG/>") >= 0) {
                // The +6 is the length of <MSG/>, so the self-closing tag is replaced rather than
                // kept.
                data = pData.substring(0, pData.indexOf("<MSG/>")) + MSG_TAG + id + MSG_TAG_CLOSE
                        + pData.substring(pData.indexOf("<MSG/>") + 6);
            } else {
                data = pData.substring(0, pData.indexOf("<TIP>FIN</TIP>")) + MSG_TAG + id + MSG_TAG_CLOSE
                        + pData.substring(pData.indexOf("<TIP>FIN</TIP>"));
            }
        }
        resp.put("ID", id);
        resp.put("DATA", data);
        return resp;
    }

    private static String getType(String pData) throws Exception {
        // The +5 skips the five characters of <TIP>, so <TIP>ABC</TIP> gives type ABC; a blank
        // type is rejected with MSG-001.
        String type = pData.substring(pData.indexOf("<TIP>") + 5, pData.indexOf("</TIP>"));
        if (StringUtils.isBlank(type)) {
            throw new TorravioException("MSG-001", "Imposible determinar el tipo de mensaje");
        } else {
            return type;
        }
    }

    private static Context getInitialContext() throws Exception {
        Hashtable env = new Hashtable();
        String contextUrl;
        Configuration conf = PropertiesHandler.getConfig("fitlegacy");
        // The JNP branch sets no credentials; the RMI branch also passes the fit1.rmi username and
        // password as security principal and credentials.
        if (LegacyHelper.isJnpContext()) {
            contextUrl = conf.getString("fit1.jnp.url");
            env.put(Context.INITIAL_CONTEXT_FACTORY, conf.getString("fit1.jnp.contextFactory"));
        } else {
            contextUrl = conf.getString("fit1.rmi.url");
            env.put(Context.INITIAL_CONTEXT_FACTORY, conf.getString("fit1.rmi.contextFactory"));
            env.put(Context.SECURITY_PRINCIPAL, conf.getString("fit1.rmi.username"));
            env.put(Context.SECURITY_CREDENTIALS, conf.getString("fit1.rmi.password"));
        }
        env.put(Context.PROVIDER_URL, contextUrl);
        return new InitialContext(env);
    }
    
    /**
     * The next getFacade call redoes the JNDI lookup.
     */
    public static void clearFacadeHome(){
        facadeHome = null;
    }

}
