package com.TorraVio.xml.Parser;

import com.TorraVio.xml.Mensaje.MensajeXml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for the FIT1 system's XML library, which can't be had here: reads FIT1 messages.
 */
public final class ParserMensaje {

    private ParserMensaje() {
    }

    public static MensajeXml parse(Document document) {
        return new MensajeXml(document);
    }

    public static MensajeXml parseString(String xml) throws Exception {
        return parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))));
    }
}
