package com.TorraVio.facade;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the FIT1 system's client library, which can't be had here: the remote entry point that takes a
 * FIT1 message of a type and gives FIT1's answer.
 */
public interface Facade extends Remote {

    String nativeTorraVioInvoke(String message, String type) throws RemoteException;
}
