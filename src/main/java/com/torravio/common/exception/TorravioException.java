package com.torravio.common.exception;

import java.text.MessageFormat;

import org.apache.commons.lang.ArrayUtils;

/**
 * Error de la aplicacion con su codigo.
 */
public class TorravioException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public TorravioException(String code, String message) {
        this(code, message, null);
    }

    public TorravioException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * The parameters, when given, fill the {0}, {1}... placeholders of the message.
     */
    public TorravioException(String code, String message, Throwable cause, Object[] params) {
        this(code, ArrayUtils.isEmpty(params) ? message : MessageFormat.format(message, params), cause);
    }

    public String getCode() {
        return code;
    }
}
