package com.TorraVio.facade;

import com.TorraVio.xml.Mensaje.MensajeXml;
import com.TorraVio.xml.Parser.ParserMensaje;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the FIT1 server, a host program that can't be had here. It creates an RMI registry on this
 * machine with "Facade" bound to a FacadeHome whose create() hands out a Facade, and runs until it is stopped.
 * Its Facade answers each message as received, with RES/COD set to 0, RES/DSC naming the message type, and each
 * empty NRO of RES filled with an operation number that it counts up.<br>
 * Start: FacadeServer [port], 1099 by default.
 */
public final class FacadeServer implements FacadeHome, Facade {

    private static final AtomicLong OPERATIONS = new AtomicLong();

    private final Registry registry;

    public FacadeServer(int port) throws RemoteException {
        System.setProperty("java.rmi.server.hostname", "localhost");
        UnicastRemoteObject.exportObject(this, 0);
        registry = LocateRegistry.createRegistry(port);
        registry.rebind("Facade", this);
    }

    public void stop() throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    @Override
    public Facade create() {
        return this;
    }

    @Override
    public String nativeTorraVioInvoke(String message, String type) throws RemoteException {
        try {
            MensajeXml mensaje = ParserMensaje.parseString(message);
            Element res = (Element) mensaje.getDocument().getElementsByTagName("RES").item(0);
            if (res != null) {
                setText(res, "COD", "0");
                setText(res, "DSC", "Mensaje de tipo " + type + " procesado");
                NodeList numbers = res.getElementsByTagName("NRO");
                for (int i = 0; i < numbers.getLength(); i++) {
                    if (numbers.item(i).getTextContent().trim().isEmpty()) {
                        numbers.item(i).setTextContent(String.valueOf(OPERATIONS.incrementAndGet()));
                    }
                }
            }
            return mensaje.toString();
        } catch (Exception e) {
            throw new RemoteException("Mensaje no valido", e);
        }
    }

    private static void setText(Element parent, String tag, String text) {
        Node node = parent.getElementsByTagName(tag).item(0);
        if (node == null) {
            node = parent.appendChild(parent.getOwnerDocument().createElement(tag));
        }
        node.setTextContent(text);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        new FacadeServer(port);
        System.out.println("FIT1 stand-in running on rmi://localhost:" + port + "/Facade; stop it with Ctrl-C");
        // Runs until the process is stopped, also where the launcher ends with main.
        Thread.currentThread().join();
    }
}
