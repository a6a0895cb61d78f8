/*
 * Holds a request as an ordered header of tags, top-level fields kept in a Record numbered 0,
 * tables keyed by alias and an optional GeneralResponse, and converts it to and from XML. valueOf
 * parses the text and walks only the root's element children, sending each one by its tag. toXml
 * starts from the document that getHeaderNode creates and appends fields, tables and the response
 * in that order. Values read from XML are always strings, and any value is written back through
 * toString. LinkedHashMaps keep insertion order, so a round trip keeps the order of tags, fields
 * and tables.
 */
package com.torravio.dto.management;

import com.torravio.dto.GeneralResponse;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Pedido del lado fit2: cabecera de etiquetas, campos por nombre, tablas por alias y la respuesta.<br>
 * Its XML form keeps the FIT1 envelope, root TORRAVIO with the header as CAB, and FIELD, TABLE (CRITERION,
 * RECORD) and RESPONSE beside it; other elements, such as a template's DET and RES, are passed over when read, so
 * one file can hold a Detail and a FIT1 template.
 */
public class Detail {

    /**
     * A repeated tag keeps its first position but takes the last text put.
     */
    private final Map<String, String> header = new LinkedHashMap<String, String>();

    /**
     * Reuses Record for its by-name lookup; its number is never written, because addFields writes
     * only the fields.
     */
    private final Record fields = new Record(0);

    /**
     * In valueOf a second TABLE with the same alias replaces the first.
     */
    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();

    private GeneralResponse response;

    /**
     * Throws on malformed XML. The root's tag is not checked, and unknown child tags are skipped.
     * A repeated FIELD name reuses the same Field, so the last text wins.
     */
    public static Detail valueOf(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Detail detail = new Detail();
        for (Element element : children(root)) {
            String tag = element.getTagName();
            if ("CAB".equals(tag)) {
                for (Element child : children(element)) {
                    detail.header.put(child.getTagName(), child.getTextContent());
                }
            } else if ("FIELD".equals(tag)) {
                detail.findFieldByNameCreate(element.getAttribute("name")).setValue(element.getTextContent());
            } else if ("TABLE".equals(tag)) {
                Table table = new Table(element.getAttribute("alias"));
                detail.tables.put(table.alias, table);
                readTable(element, table);
            } else if ("RESPONSE".equals(tag)) {
                // attribute() gives null for an absent attribute, matching toXml, which leaves out
                // null userMessage and stackTrace.
                detail.response = new GeneralResponse(attribute(element, "code"), attribute(element, "userMessage"));
                detail.response.setStackTrace(attribute(element, "stackTrace"));
            }
        }
        return detail;
    }

    private static void readTable(Element element, Table table) {
        for (Element child : children(element)) {
            String name = child.getAttribute("name");
            if ("CRITERION".equals(child.getTagName())) {
                // A criterion with an existing name replaces the earlier one.
                table.criteria.put(name, new Criterion(name, child.getTextContent()));
            } else if ("RECORD".equals(child.getTagName())) {
                // A RECORD without a number gives "" here, and Integer.valueOf throws
                // NumberFormatException, which aborts the whole parse.
                Record record = new Record(Integer.valueOf(child.getAttribute("number")));
                for (Element field : children(child)) {
                    record.findFieldByNameCreate(field.getAttribute("name")).setValue(field.getTextContent());
                }
                table.addRecord(record);
            }
        }
    }

    public String toXml() throws Exception {
        // The header node's owner document becomes the output document, so CAB needs no import.
        // The root is appended first so that it becomes the document element.
        Node cab = getHeaderNode();
        Document document = cab.getOwnerDocument();
        Element root = document.createElement("TORRAVIO");
        document.appendChild(root).appendChild(cab);
        addFields(root, fields);
        for (Table table : tables.values()) {
            Element element = add(root, "TABLE", "alias", table.alias, null);
            for (Criterion criterion : table.criteria.values()) {
                add(element, "CRITERION", "name", criterion.name, criterion.getValue());
            }
            for (Record record : table.records.values()) {
                // Records come out in ascending number because Table keeps them in a TreeMap,
                // whatever order they were added in.
                addFields(add(element, "RECORD", "number", record.number, null), record);
            }
        }
        if (response != null) {
            // The code is always written as an attribute; the other two attributes only when they
            // are set.
            Element element = add(root, "RESPONSE", "code", response.getCode(), null);
            if (response.getUserMessage() != null) {
                element.setAttribute("userMessage", response.getUserMessage());
            }
            if (response.getStackTrace() != null) {
                element.setAttribute("stackTrace", response.getStackTrace());
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indenting adds whitespace text nodes, which children() skips when the text is read back.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * The header as a CAB element, one child a tag, in a document of its own.
     */
    public Node getHeaderNode() {
        Document document;
        try {
            // Each call creates a new document, so nodes from different calls belong to different
            // documents.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            // Parser configuration failures are wrapped so that the method declares no checked
            // exception.
            throw new IllegalStateException(e);
        }
        Element cab = document.createElement("CAB");
        for (Map.Entry<String, String> tag : header.entrySet()) {
            cab.appendChild(document.createElement(tag.getKey())).setTextContent(tag.getValue());
        }
        return cab;
    }

    /**
     * Tipo de mensaje, la etiqueta TIP de la cabecera.
     */
    public String getType() {
        return header.get("TIP");
    }

    public Collection<Field> getFields() {
        return fields.fields.values();
    }

    public Field findFieldByName(String name) {
        return fields.findFieldByName(name);
    }

    public Field findFieldByNameCreate(String name) {
        return fields.findFieldByNameCreate(name);
    }

    public Table findTableByAlias(String alias) {
        return tables.get(alias);
    }

    public GeneralResponse getResponse() {
        return response;
    }

    public void setResponse(GeneralResponse response) {
        this.response = response;
    }

    private static void addFields(Element parent, Record record) {
        for (Field field : record.fields.values()) {
            add(parent, "FIELD", "name", field.getName(), field.getValue());
        }
    }

    /**
     * The key goes through String.valueOf, so a number such as a record's 3 becomes "3". Null text
     * leaves the element empty. The new element is returned so callers can nest into it.
     */
    private static Element add(Element parent, String tag, String attribute, Object key, Object text) {
        Element element = parent.getOwnerDocument().createElement(tag);
        element.setAttribute(attribute, String.valueOf(key));
        if (text != null) {
            element.setTextContent(text.toString());
        }
        parent.appendChild(element);
        return element;
    }

    private static String attribute(Element element, String name) {
        // getAttribute returns "" for a missing attribute; hasAttribute separates absent from
        // empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Direct children that are elements only. Text, whitespace and comment nodes are skipped, so
     * indentation in the input does not matter.
     */
    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                children.add((Element) nodes.item(i));
            }
        }
        return children;
    }
}
