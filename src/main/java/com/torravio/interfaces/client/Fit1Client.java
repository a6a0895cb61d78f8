/*
 * Builds a new FitLegacyMapper on each send and passes the message to it; clearFacadeHome resets
 * the shared Facade home cached in LegacyClient.
 */
package com.torravio.interfaces.client;

import com.torravio.interfaces.mapping.FitLegacyMapper;

public class Fit1Client {
    
    public String send(String messageToSend) throws Exception {
        FitLegacyMapper fitLegacyMapper = new FitLegacyMapper();
        return fitLegacyMapper.processLegacyMessage(messageToSend);
    }
    
    public void clearFacadeHome(){
        LegacyClient.clearFacadeHome();
    }

}
