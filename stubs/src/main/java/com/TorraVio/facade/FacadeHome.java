package com.TorraVio.facade;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the FIT1 system's client library, which can't be had here: the remote home of its Facade, looked
 * up over JNDI under the name "Facade".
 */
public interface FacadeHome extends Remote {

    Facade create() throws RemoteException;
}
