/*
 * Callbacks that SockJsClient invokes with connection status, JSON messages and errors.
 */
package com.melvevan.sockjsandroidclient;

public interface SockJsClientListener {
	public void onOpen(String status);  
    public void onMessage(String message);  
    public void onError(String error); 
    public void onClose(String close);
}
