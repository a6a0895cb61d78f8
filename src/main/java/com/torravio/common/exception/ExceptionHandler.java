package com.torravio.common.exception;

import com.torravio.dto.GeneralResponse;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Convierte una excepcion en la respuesta que viaja en el Detail.
 */
public class ExceptionHandler {

    /**
     * Code of an error that carries no TorravioException in its cause chain.
     */
    public static final String GENERAL_ERROR = "GEN-999";

    private final Throwable throwable;

    /**
     * @param throwable
     * @param language idioma de la respuesta; los mensajes se entregan en el texto de la excepcion
     */
    public ExceptionHandler(Throwable throwable, String language) {
        this.throwable = throwable;
    }

    /**
     * Code and message of the first TorravioException along the cause chain, else the general error code with the
     * exception's own message; the stack trace text in both cases.
     */
    public GeneralResponse manage() {
        GeneralResponse response = new GeneralResponse(GENERAL_ERROR, throwable.getMessage());
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof TorravioException) {
                response = new GeneralResponse(((TorravioException) cause).getCode(), cause.getMessage());
                break;
            }
        }
        response.setStackTrace(ExceptionUtils.getFullStackTrace(throwable));
        return response;
    }
}
