/*
 * Carries the outcome of a request: a code, an optional message for the user and an optional stack
 * trace text. ExceptionHandler builds one from an exception and Detail reads and writes it as the
 * RESPONSE element.
 */
package com.torravio.dto;

/**
 * Respuesta de un pedido: codigo, mensaje al usuario y traza del error.
 */
public class GeneralResponse {

    private String code;

    private String userMessage;

    /**
     * Set only through the setter, so it stays null for a response built from a code alone.
     */
    private String stackTrace;

    public GeneralResponse(String code) {
        this(code, null);
    }

    public GeneralResponse(String code, String userMessage) {
        this.code = code;
        this.userMessage = userMessage;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
