package com.torravio.interfaces.parser;

import com.TorraVio.xml.Mensaje.MensajeXml;
import com.TorraVio.xml.Parser.ParserMensaje;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.XMLParser;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.uci.Tdetailintegrationmessagemapping;
import com.torravio.interfaces.common.LegacyHelper;
import com.torravio.util.Pair;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Convierte entre el objeto Detail fit2 y el MensajeXml fit1 segun el mapeo del tipo de proceso.
 */
public class LegacyParser {

    private static final Logger log = LoggerFactory.getLogger(LegacyParser.class);

    public static final String NVL = "NVL";

    public static final String VAL = "VAL";

    public static final String _CAMPO_ = "Campo ";

    public static final String _REGISTRO_ = ", registro ";

    public static final String _LEG_007_ = "LEG-007";

    /**
     * Escaped because String.split takes a regular expression. Example: "CAMPO.DEP" splits into
     * two parts.
     */
    public static final String SPLIT_REGEX = "\\.";

    /**
     * Objeto Detail fit2.
     */
    private Detail detail = new Detail();

    /**
     * Objeto MensajeXml fit1.
     */
    private MensajeXml mensajeXml = new MensajeXml();

    /**
     * Tipo de proceso (activator).
     */
    private String processType = "";

    /** Query para obtener el mapeo de cada proceso */
    private static final String HQL_MENSAJEXML_MAPFIELDS = "from com.torravio.hb.persistence.uci.Tdetailintegrationmessagemapping tmmd where tmmd.pk.cmapeomensajeintegracion=:cmapeomensaje order by tmmd.pk.secuencia";

    private static final String MENSAJEXML_CRITERION_PATTERN = "/TORRAVIO/DET/BLQ[@NBQ=''{0}'']/CRI[COD[text()=''{1}'']]/VAL";

    private static final String MENSAJEXML_CONTROLFIELD_PATTERN = "/TORRAVIO/DET/BLQ[@NBQ=''{0}'']/CAM[NOM[text()=''{1}'']][1]/{2}";

    /**
     * {2} is the 1-based position among the block's CAM elements with that NOM, which is how
     * record numbers map onto the message. {3} is NVL or VAL.
     */
    private static final String MENSAJEXML_BLOCKFIELD_PATTERN = "/TORRAVIO/DET/BLQ[@NBQ=''{0}'']/CAM[NOM[text()=''{1}'']][{2}]/{3}";

    /**
     * Takes the first CAM with that NOM and, inside it, the first DEP with the given NOM.
     */
    private static final String MENSAJEXML_DEPFIELD_PATTERN = "/TORRAVIO/DET/BLQ[@NBQ=''{0}'']/CAM[NOM[text()=''{1}'']][1]/DEP[NOM[text()=''{2}'']][1]/{3}";

    /**
     * Like the dependency pattern, but {2} selects the record position of the CAM.
     */
    private static final String MENSAJEXML_DEPRECORDFIELD_PATTERN = "/TORRAVIO/DET/BLQ[@NBQ=''{0}'']/CAM[NOM[text()=''{1}'']][{2}]/DEP[NOM[text()=''{3}'']][1]/{4}";

    private static final String MENSAJEXML_RESPONSE_CODE_PATTERN = "/TORRAVIO/RES/COD";

    private static final String MENSAJEXML_RESPONSE_MESSAGE_PATTERN = "/TORRAVIO/RES/DSC";

    private static final String MENSAJEXML_RESPONSE_STACKTRACE_PATTERN = "/TORRAVIO/RES/DSP";

    /**
     * Selects the first NRO element that comes after a sibling ODB whose text is {0}.
     */
    private static final String MENSAJEXML_RESPONSEFIELD_PATTERN = "/TORRAVIO/RES/NRO[preceding-sibling::ODB[text()=''{0}'']][1]";

    private static final String MENSAJEXML_BLOCK_PATTERN = "/TORRAVIO/DET/BLQ[@NBQ=''{0}'']";

    /**
     * {0} is a direct child of DET, not a BLQ block.
     */
    private static final String MENSAJEXML_COMPONENTFIELD_PATTERN = "/TORRAVIO/DET/{0}/{1}";

    /** Map de las querys de mapeo de cada proceso */
    private static final ConcurrentHashMap<String, List<Tdetailintegrationmessagemapping>> MESSAGESMAPDETAIL_MAP = new ConcurrentHashMap<String, List<Tdetailintegrationmessagemapping>>();

    /**
     * Map con los nodos de un registro de cada bloque del mensajeXML. Se utilizan como plantilla para agregar
     * registros adicionales al bloque.
     */
    private final Map<String, List<Node>> recordsPerBlock = new HashMap<String, List<Node>>();

    /**
     * Cantidad de registros por bloque. Se utiliza para actualizar el atributo NRG del bloque deacuerdo a los
     * registros agregados.
     */
    private final Map<String, Integer> numberOfRecordsPerBlock = new HashMap<String, Integer>();

    /**
     * Constructor con los objetos Detail y MensajeXml y el tipo de proceso por defecto.
     * 
     * @param pDetail
     * @param pMensajeXml
     */
    public LegacyParser(Detail pDetail, MensajeXml pMensajeXml) {
        // "001" is the mapping key used when no process type is given.
        this(pDetail, pMensajeXml, "001");
    }

    /**
     * Constructor con objetos Detail y MensajeXml especificos del proceso (activator).
     * 
     * @param pDetail
     * @param pMensajeXml
     * @param pProcessType
     */
    public LegacyParser(Detail pDetail, MensajeXml pMensajeXml, String pProcessType) {
        this.detail = pDetail;
        this.mensajeXml = pMensajeXml;
        this.processType = pProcessType;
    }

    /**
     * Procesa el objeto fit2 para generar el objeto fit1.
     * 
     * @return {@link MensajeXml}
     * @throws Exception
     */
    public MensajeXml parseFit2ToFit1() throws Exception {

        Document document = this.mensajeXml.getDocument();

        parseFit1Header(document);

        parseFit1Body(document);

        // ParserMensaje.parse reads this document with the header and body edits applied.
        return ParserMensaje.parse(document);
    }

    /**
     * Procesa el objeto MensajeXml para generar un Detail.
     * 
     * @return {@link Detail}
     * @throws Exception
     */
    public Detail parseFit1ToFit2() throws Exception {

        Document document = this.mensajeXml.getDocument();

        // The body mappings run before the response block. Both write into this parser's Detail,
        // which is the object returned.
        parseFit2Body(document);

        parseFit2Response(document);

        return getDetail();
    }

    /**
     * Procesa el header del Detail para colocarlo en el header del mensajeXml.<br>
     * 1) Inicializa las propiedades del MensajeXML con los valores configurados en fitlegacy.<br>
     * 2) Si el valor de la propiedad no fue configurado y no es SUB, TRN ni VER, se procede a cargarlo de acuerdo a
     * los valores del header del objeto Detail.
     * 
     * @param pMessage
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
    private void parseFit1Header(Document pMessage) throws Exception {
        /* Obteniendo los datos del header */
        ConcurrentHashMap<String, String> detailHeaderMap = new ConcurrentHashMap<String, String>();
        // The Detail header children become a tag-to-text map. setHeaderValue removes each entry
        // once used, so a tag repeated in CAB takes the Detail value only at its first occurrence.
        NodeList dhChilds = this.detail.getHeaderNode().getChildNodes();
        for (int i = 0; i < dhChilds.getLength(); i++) {
            Node child = dhChilds.item(i);
            detailHeaderMap.put(child.getNodeName(), child.getTextContent());
        }

        /* Inicializando MensajeXML Header */
        Node mxHead = pMessage.getElementsByTagName("CAB").item(0);
        NodeList mxhChilds = mxHead.getChildNodes();
        Node defNode = null;
        Configuration conf = PropertiesHandler.getConfig("fitlegacy");
        for (int i = 0; i < mxhChilds.getLength(); i++) {
            Node child = mxhChilds.item(i);
            if (defNode == null) {
                defNode = child.cloneNode(true);
            }
            // Example: tag SUB reads the key fit1.mapping.header.SUB. A non-blank configured value
            // wins over the Detail for every tag, FTR and TPR included.
            String fieldKey = "fit1.mapping.header." + child.getNodeName(); // prefijo + Etiqueta
            String fieldValue = conf.getString(fieldKey, "");
            if (StringUtils.isNotBlank(fieldValue)) {
                child.setTextContent(fieldValue);
            } else {
                // Without configuration, SUB, TRN and VER keep the text already in the message.
                if ("SUB".equals(child.getNodeName()) || "TRN".equals(child.getNodeName())
                        || "VER".equals(child.getNodeName())) {
                    continue;
                } else {
                    setHeaderValue(child, detailHeaderMap);
                }
            }
        }
    }

    /**
     * Inicia el valor de la propiedad MensajeXml fit1.
     * 
     * @param child
     * @param detailHeaderMap
     */
    private void setHeaderValue(Node child, ConcurrentHashMap<String, String> detailHeaderMap) {
        if (detailHeaderMap.containsKey(child.getNodeName())) {
            child.setTextContent(detailHeaderMap.get(child.getNodeName()));
            detailHeaderMap.remove(child.getNodeName());
        }
        // FTR is always replaced with the current time in the pattern yyyy-MM-dd HH:mm:ss, even
        // after a Detail header value was copied.
        if ("FTR".equals(child.getNodeName())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            child.setTextContent(sdf.format(new Date(System.currentTimeMillis())));
        }
        // TPR comes from the Detail field TPR, replacing any header-map value.
        if ("TPR".equals(child.getNodeName())) {
            child.setTextContent(LegacyHelper.getDetailFieldValue(this.detail, "TPR"));
        }

    }

    /**
     * Retorna todos los campos LH_ (legacy headers) del Detail.
     * 
     * @return
     */
    private Map<String, String> getHeaderFields() {
        final Map<String, String> headerFields = new HashMap<String, String>();
        // Only fields whose name starts with LH_ are collected, keyed by their full name.
        CollectionUtils.forAllDo(IteratorUtils.toList(this.detail.getFields().iterator()), new Closure() {
            public void execute(Object o) {
                Field field = (Field) o;
                if (field.getName().startsWith("LH_")) {
                    headerFields.put(field.getName(), field.getStringValue());
                }
            }
        });
        return headerFields;
    }

    /**
     * Establece el valor de un CRITERIO en el XML a traves de la tabla:campo de origen y criterio y bloque destino.
     * 
     * @param oTable
     * @param oField
     * @param dTable
     * @param dField
     * @return
     * @throws Exception
     */
    private Pair<String, String> setCriteriaField(String oTable, String oField, String dTable, String dField)
            throws Exception {
        String xpath, value;
        // Without an origin table, the value comes from a Detail field instead of a table
        // criterion.
        if (StringUtils.isNotBlank(oTable)) {
            value = LegacyHelper.getTableCriterionValue(this.detail, oTable, oField);
        } else {
            value = LegacyHelper.getDetailFieldValue(this.detail, oField);
        }
        xpath = MessageFormat.format(LegacyParser.MENSAJEXML_CRITERION_PATTERN, dTable, dField);
        return new Pair<String, String>(xpath, value);
    }

    /**
     * Establece el valor de un CAMPO DE CONTROL en el XML.<br>
     * Se debe obtener el valor (xpath) para localizar el nodo del mensaje y asignarle el nuevo valor para el mensaje
     * fit1
     * 
     * @param xmlParser
     * @param oField
     * @param dTable
     * @param dField
     * @return
     * @throws Exception
     */
    private Pair<String, String> setControlField(XMLParser xmlParser, String oField, String dTable, String dField,
            Tdetailintegrationmessagemapping tmmd) throws Exception {
        String xpath, value;

        value = LegacyHelper.getDetailFieldValue(this.detail, oField);
        // When registrodestino is not set, record 1 is the target.
        String dRecord = StringUtils.defaultString(tmmd.getRegistrodestino(), "1");

        // Verificando si el tipo del campo es NVL o VAL
        xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, dTable, dField, dRecord, LegacyParser.NVL);
        // NVL is preferred. VAL is returned as the fallback even if it matches nothing, in which
        // case setNodeValue writes nothing.
        Node node = xmlParser.findNode(xpath);
        if (node == null) {
            xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, dTable, dField, dRecord, LegacyParser.VAL);
        }

        return new Pair<String, String>(xpath, value);
    }

    /**
     * Establece el valor de un COMPONENT FIELD al MensajeXml fit1.<br>
     * Este campo es un componente (hijo del Detail RAIZ) en el Detail de la peticion fit1.
     * 
     * @param oField
     * @param dTable
     * @param dField
     * @return
     * @throws Exception
     */
    private Pair<String, String> setComponentField(String oField, String dTable, String dField) throws Exception {
        String xpath, value;

        value = LegacyHelper.getDetailFieldValue(this.detail, oField);

        xpath = MessageFormat.format(LegacyParser.MENSAJEXML_COMPONENTFIELD_PATTERN, dTable, dField);

        return new Pair<String, String>(xpath, value);
    }

    /**
     * Establece el valor de un CAMPO DE DEPENDENCIA en el MensajeXML fit1.
     * 
     * @param xmlParser
     * @param oField
     * @param dTable
     * @param dFieldOrig
     * @return
     * @throws Exception
     */
    private Pair<String, String> setDependencyField(XMLParser xmlParser, String oField, String dTable, String dFieldOrig)
            throws Exception {
        String xpath, value;

        String[] fields = dFieldOrig.split(SPLIT_REGEX);
        // The destination must hold exactly one dot, e.g. "CAMPO.CAMPODEP". Values such as "A.B.C"
        // or "A" throw LEG-007.
        if (fields.length != 2) {
            throw new TorravioException(_LEG_007_, "CAMPO " + dFieldOrig + " TIPO " + "DEPFIELD MAL DEFINIDO, "
                    + "DEBE CUMPLIR LA FORMA CAMPO.CAMPODEP");
        }
        String dField = fields[0];
        String dDepField = fields[1];

        value = LegacyHelper.getDetailFieldValue(this.detail, oField);

        // Verificando si el tipo del campo es NVL o VAL
        xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPFIELD_PATTERN, dTable, dField, dDepField, LegacyParser.NVL);
        // NVL is preferred, with VAL as the fallback path.
        Node node = xmlParser.findNode(xpath);
        if (node == null) {
            xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPFIELD_PATTERN, dTable, dField, dDepField, LegacyParser.VAL);
        }

        return new Pair<String, String>(xpath, value);
    }

    /**
     * Establece el valor de un CAMPO de BLOQUE en el MensajeXML fit1.
     * 
     * @param xmlParser
     * @param tmmd
     * @param oTable
     * @param oField
     * @param dTable
     * @param dField
     * @throws Exception
     */
    /* Como el registro es opcional, se controla el posible NullPointerException */
    private void setRecordField(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd, String oTable, String oField,
            String dTable, String dField) throws Exception {

        // Looping happens only when the mapping fixes neither record number. Then origin record 0
        // goes to block record 1, origin 1 to block record 2, and so on. If either number is set,
        // exactly one value is copied. A record number that is set must be an integer string, or
        // Integer.valueOf throws NumberFormatException.
        boolean loop = (StringUtils.isBlank(tmmd.getRegistroorigen()) && StringUtils.isBlank(tmmd.getRegistrodestino()));
        Integer oRecord = Integer.valueOf(StringUtils.defaultString(tmmd.getRegistroorigen(), "0"));
        // Inicializando el registro destino minimo
        Integer dRecord = Integer.valueOf(StringUtils.defaultString(tmmd.getRegistrodestino(), "1"));

        Node node;
        String xpath;

        /* Agregando los nodos para el bloque en el map para archivo */
        xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCK_PATTERN, dTable);
        // Without the block the mapping is skipped, and no template or count is recorded.
        Node blockNode = xmlParser.findNode(xpath);

        if (blockNode == null) {
            log.warn("Bloque " + dTable + " no encontrado en el MensajeXML");
            return;
        }

        List<Node> blockRecordNodes = new LinkedList<Node>();

        do {
            // Obteniendo los datos de la tabla (origen)
            String value = LegacyHelper.getTableRecordFieldValue(this.detail, oTable, oRecord, oField);

            // Verificando si se coloca The Data Not Found (TDNF) segun mapeo (DefaultTDNF)
            value = LegacyHelper.verifyValue(value, tmmd);

            // The first blank or NO_OBJECT value ends the copy. A gap in the origin records
            // therefore stops every later record from being written.
            if (LegacyHelper.NO_OBJECT.equals(value) || StringUtils.isBlank(value)) {
                break;
            }
            
            // Verificando si el tipo del campo es NVL o VAL
            xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, dTable, dField, dRecord, LegacyParser.NVL);
            node = xmlParser.findNode(xpath);
            if (node == null) {
                xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, dTable, dField, dRecord, LegacyParser.VAL);
                node = xmlParser.findNode(xpath);
            }
            if (node != null) {

                // The template is taken once per parser and block, from every non-CRI child of the
                // block. It is cloned before this value is written, so appended records start with
                // the block's original texts. The count starts at 1 for the record already in the
                // message.
                if (!this.recordsPerBlock.containsKey(dTable)) {
                    // Agregando nodos para registros adicionales si es necesario
                    NodeList childs = blockNode.getChildNodes();
                    for (int i = 0; i < childs.getLength(); i++) {
                        Node childNode = childs.item(i);
                        if (!"CRI".equals(childNode.getNodeName())) {
                            blockRecordNodes.add(childNode.cloneNode(true));
                        }
                    }
                    this.recordsPerBlock.put(dTable, blockRecordNodes);
                    this.numberOfRecordsPerBlock.put(dTable, 1);
                }
                node.setTextContent(value);
            } else {
                // Agregar campo y su valor para el registro inicial (No para el mapa)
                xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, dTable, dField, "1", LegacyParser.NVL);
                node = xmlParser.findNode(xpath);
                if (node == null) {
                    xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, dTable, dField, "1", LegacyParser.VAL);
                    node = xmlParser.findNode(xpath);
                }
                if (node != null) {
                    // Record dRecord does not exist yet, while record 1 of this field does. One
                    // template copy is appended, and the count grows only here. Several mappings
                    // on the same block therefore share one count. Example: with one record in the
                    // message and three origin values, records 2 and 3 are appended and the count
                    // ends at 3.
                    if (this.recordsPerBlock.containsKey(dTable)) {
                        for (Node newNode : this.recordsPerBlock.get(dTable)) {
                            blockNode.appendChild(newNode.cloneNode(true));
                        }
                    }
                    if (numberOfRecordsPerBlock.containsKey(dTable)) {
                        Integer current = numberOfRecordsPerBlock.get(dTable);
                        this.numberOfRecordsPerBlock.put(dTable, current + 1);
                    }
                    // Colocando el valor segun el tipo del campo NVL o VAL
                    xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, dTable, dField, dRecord, LegacyParser.NVL);
                    node = xmlParser.findNode(xpath);
                    if (node == null) {
                        xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, dTable, dField, dRecord, LegacyParser.VAL);
                    }
                    node = xmlParser.findNode(xpath);
                    if (node != null) {
                        node.setTextContent(value);
                    }
                }
            }
            if (!loop) {
                break;
            }

            oRecord++;
            dRecord++;

        } while (node != null);

        // NRG is rewritten only in loop mode and only once a template was taken for this block. A
        // block without an NRG attribute is left unchanged.
        if (loop && this.numberOfRecordsPerBlock.containsKey(dTable)) {
            NamedNodeMap nnm = blockNode.getAttributes();
            Node nrgNode = nnm.getNamedItem("NRG");
            if (nrgNode != null) {
                nrgNode.setNodeValue(String.valueOf(this.numberOfRecordsPerBlock.get(dTable)));
            }
        }
    }

    /**
     * Establece el valor de un CAMPO DE DEPENDENCIA de un registro en el MensajeXML fit1.
     * 
     * @param xmlParser
     * @param tmmd
     * @param oTable
     * @param oField
     * @param dTable
     * @param dFieldOrig
     * @throws Exception
     */
    /* Como el registro es opcional, se controla el posible NullPointerException */
    private void setDependencyRecordField(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd, String oTable,
            String oField, String dTable, String dFieldOrig) throws Exception {

        // The destination must be "CAMPO.CAMPODEP" with exactly one dot, or LEG-007 is thrown.
        String[] fields = dFieldOrig.split(SPLIT_REGEX);
        if (fields.length != 2) {
            throw new TorravioException(_LEG_007_, "CAMPO " + dFieldOrig + " TIPO " + "DEPRECORDFIELD MAL DEFINIDO, "
                    + "DEBE CUMPLIR LA FORMA CAMPO.CAMPODEP");
        }
        String dField = fields[0];
        String dDepField = fields[1];

        // Same rule as setRecordField: the loop runs only when both record numbers are blank.
        // Origin 0 goes to block record 1, origin 1 to block record 2.
        boolean loop = (StringUtils.isBlank(tmmd.getRegistroorigen()) && StringUtils.isBlank(tmmd.getRegistrodestino()));

        Integer oRecord = Integer.valueOf(StringUtils.defaultString(tmmd.getRegistroorigen(), "0"));

        // Inicializando el registro destino minimo
        Integer dRecord = Integer.valueOf(StringUtils.defaultString(tmmd.getRegistrodestino(), "1"));

        Node node;
        String xpath;

        // Agregando los nodos para el bloque en el map para archivo
        xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCK_PATTERN, dTable);
        Node blockNode = xmlParser.findNode(xpath);

        if (blockNode == null) {
            log.warn("Bloque " + dTable + " no encontrado en el MensajeXML");
            return;
        }

        List<Node> blockRecordNodes = new LinkedList<Node>();

        do {
            // Obteniendo los datos de la tabla (origen)
            String value = LegacyHelper.getTableRecordFieldValue(this.detail, oTable, oRecord, oField);

            // Verificando si se coloca The Data Not Found (TDNF) segun mapeo (DefaultTDNF)
            value = LegacyHelper.verifyValue(value, tmmd);

            // The first blank or NO_OBJECT value ends the copy for every later record.
            if (LegacyHelper.NO_OBJECT.equals(value) || StringUtils.isBlank(value)) {
                break;
            }

            // Verificando si el tipo del campo es NVL o VAL
            xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPRECORDFIELD_PATTERN, dTable, dField, dRecord, dDepField, LegacyParser.NVL);
            node = xmlParser.findNode(xpath);
            if (node == null) {
                xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPRECORDFIELD_PATTERN, dTable, dField, dRecord, dDepField, LegacyParser.VAL);
                node = xmlParser.findNode(xpath);
            }

            if (node != null) {

                // The template is shared with setRecordField through recordsPerBlock. Whichever of
                // the two first finds a node in this block takes it.
                if (!this.recordsPerBlock.containsKey(dTable)) {
                    // Agregando nodos para registros adicionales si es necesario
                    NodeList childs = blockNode.getChildNodes();
                    for (int i = 0; i < childs.getLength(); i++) {
                        Node childNode = childs.item(i);
                        if (!"CRI".equals(childNode.getNodeName())) {
                            blockRecordNodes.add(childNode.cloneNode(true));
                        }
                    }
                    this.recordsPerBlock.put(dTable, blockRecordNodes);
                    this.numberOfRecordsPerBlock.put(dTable, 1);
                }
                node.setTextContent(value);
            } else {
                // Agregar campo y su valor para el registro inicial (No para el map)
                xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPRECORDFIELD_PATTERN, dTable, dField, "1", dDepField, LegacyParser.NVL);
                node = xmlParser.findNode(xpath);
                if (node == null) {
                    xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPRECORDFIELD_PATTERN, dTable, dField, "1", dDepField, LegacyParser.VAL);
                    node = xmlParser.findNode(xpath);
                }
                if (node != null) {
                    if (this.recordsPerBlock.containsKey(dTable)) {
                        for (Node newNode : this.recordsPerBlock.get(dTable)) {
                            blockNode.appendChild(newNode.cloneNode(true));
                        }
                    }
                    // As in setRecordField, the count grows only when a template copy is appended.
                    if (numberOfRecordsPerBlock.containsKey(dTable)) {
                        Integer current = numberOfRecordsPerBlock.get(dTable);
                        this.numberOfRecordsPerBlock.put(dTable, current + 1);
                    }
                    // Colocando el valor segun el tipo del campo NVL o VAL
                    xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPRECORDFIELD_PATTERN, dTable, dField, dRecord, dDepField, LegacyParser.NVL);
                    node = xmlParser.findNode(xpath);
                    if (node == null) {
                        xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPRECORDFIELD_PATTERN, dTable, dField, dRecord, dDepField, LegacyParser.VAL);
                    }
                    node = xmlParser.findNode(xpath);
                    if (node != null) {
                        node.setTextContent(value);
                    }
                }
            }
            if (!loop) {
                break;
            }

            oRecord++;
            dRecord++;

        } while (node != null);

        // NRG is updated only in loop mode and only once a template exists for the block.
        if (loop && this.numberOfRecordsPerBlock.containsKey(dTable)) {
            NamedNodeMap nnm = blockNode.getAttributes();
            Node nrgNode = nnm.getNamedItem("NRG");
            if (nrgNode != null) {
                nrgNode.setNodeValue(String.valueOf(this.numberOfRecordsPerBlock.get(dTable)));
            }
        }
    }

    /**
     * Modifica el valor del nodo XML especificado.
     * 
     * @param xmlParser
     * @param tmmd
     * @param pair
     * @throws Exception
     */
    private void setNodeValue(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd, Pair<String, String> pair)
            throws Exception {
        String xpath = pair.getFirst();
        String value = pair.getSecond();

        // Verificando si se coloca The Data Not Found (TDNF) segun mapeo (DefaultTDNF)
        value = LegacyHelper.verifyValue(value, tmmd);
        // Si value = NO_OBJECT, colocar cadena vacia
        if (LegacyHelper.NO_OBJECT.equals(value)) {
            value = "";
        }

        Node node = xmlParser.findNode(xpath);

        if (node != null) {
            node.setTextContent(value);
        }
    }

    /**
     * Procesa el cuerpo del Detail fit2 para generar el cuerpo del mensajeXML fit1.
     * 
     * @param pMessage
     * @throws Exception
     */
    private void parseFit1Body(Document pMessage) throws Exception {
        XMLParser xmlParser = new XMLParser(pMessage);

        List<Tdetailintegrationmessagemapping> ltmmd;

        ltmmd = getMappingDetail("Detail", "MensajeXml");

        for (Tdetailintegrationmessagemapping tmmd : ltmmd) {
            String fieldType = tmmd.getTipocampo();
            // Mappings without tipocampo are ignored. The list follows secuencia, so a later
            // mapping on the same node overwrites an earlier one.
            if (StringUtils.isBlank(fieldType)) {
                continue;
            }
            String oTable = StringUtils.defaultString(tmmd.getTablaorigen(), "");
            String oField = StringUtils.defaultString(tmmd.getCampoorigen(), "");
            String dTable = StringUtils.defaultString(tmmd.getTabladestino(), "");
            String dField = StringUtils.defaultString(tmmd.getCampodestino(), "");

            Pair<String, String> pair;
            if ("CRITERIA".equals(fieldType)) {
                pair = setCriteriaField(oTable, oField, dTable, dField);
            } else if ("CONTROL".equals(fieldType)) {
                pair = setControlField(xmlParser, oField, dTable, dField, tmmd);
            } else if ("DEPFIELD".equals(fieldType)) {
                pair = setDependencyField(xmlParser, oField, dTable, dField);
            } else if ("RECORDFIELD".equals(fieldType)) {
                // Record types write into the message directly and do not go through setNodeValue.
                setRecordField(xmlParser, tmmd, oTable, oField, dTable, dField);
                continue;
            } else if ("DEPRECORDFIELD".equals(fieldType)) {
                setDependencyRecordField(xmlParser, tmmd, oTable, oField, dTable, dField);
                continue;
            } else if ("COMPONENTFIELD".equals(fieldType)) {
                pair = setComponentField(oField, dTable, dField);
            } else {
                log.warn("Tipo de proceso " + fieldType + " no reconocido para el mapeo Detail -> MensajeXml");
                continue;
            }
            // Colocando el nodo con el nuevo valor al MensajeXML
            setNodeValue(xmlParser, tmmd, pair);
        }
    }

    /**
     * Procesa el cuerpo del MensajeXML fit1 para generar el cuerpo del objeto Detail fit2.
     * 
     * @throws Exception
     * @param pDocument
     */
    private void parseFit2Body(Document pDocument) throws Exception {

        XMLParser xmlParser = new XMLParser(pDocument);

        List<Tdetailintegrationmessagemapping> ltmmd;

        ltmmd = getMappingDetail("MensajeXml", "Detail");

        for (Tdetailintegrationmessagemapping tmmd : ltmmd) {
            String fieldType = tmmd.getTipocampo();
            if (StringUtils.isBlank(fieldType)) {
                continue;
            }
            String oTable = StringUtils.defaultString(tmmd.getTablaorigen(), "");
            String oField = StringUtils.defaultString(tmmd.getCampoorigen(), "");
            String dTable = StringUtils.defaultString(tmmd.getTabladestino(), "");
            String dField = StringUtils.defaultString(tmmd.getCampodestino(), "");

            // Every branch writes into the Detail itself, so nothing runs after the dispatch.
            if ("CONTROL".equals(fieldType)) {
                setResponseControlField(xmlParser, tmmd, oTable, oField, dField);
                continue;
            } else if ("DEPFIELD".equals(fieldType)) {
                setResponseDependencyField(xmlParser, tmmd, oTable, oField, dField);
                continue;
            } else if ("RESPONSEFIELD".equals(fieldType)) {
                setResponseField(xmlParser, tmmd, oField, dField);
                continue;
            } else if ("RECORDFIELD".equals(fieldType)) {
                setResponseRecordField(xmlParser, tmmd, oTable, oField, dTable, dField);
                continue;
            } else if ("DEPRECORDFIELD".equals(fieldType)) {
                setResponseDependencyRecordField(xmlParser, tmmd, oTable, oField, dTable, dField);
                continue;
            } else if ("COMPONENTFIELD".equals(fieldType)) {
                setResponseComponentField(xmlParser, tmmd, oTable, oField, dField);
                continue;
            } else {
                log.warn("Tipo de proceso " + fieldType + " no reconocido para el mapeo MensajeXml -> Detail");
                continue;
            }
        }
    }

    private void setResponseControlField(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd, String oTable,
            String oField, String dField) throws Exception {
        // This direction reads only VAL and only the first record, with no NVL fallback. The
        // Detail field is set only when the value is non-blank, so an existing value stays
        // otherwise.
        String xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, oTable, oField, "1", LegacyParser.VAL);
        Node node = xmlParser.findNode(xpath);
        String value;
        if (node != null) {
            value = node.getTextContent();
        } else {
            log.warn("Campo de control " + oField + " no encontrado en el bloque " + oTable);
            value = LegacyHelper.verifyValue("", tmmd);
        }
        if (StringUtils.isNotBlank(value)) {
            getDetail().findFieldByNameCreate(dField).setValue(value);
        }
    }

    private void setResponseComponentField(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd, String oTable,
            String oField, String dField) throws Exception {
        // The field is read as a direct child of DET named by the origin table.
        String xpath = MessageFormat.format(LegacyParser.MENSAJEXML_COMPONENTFIELD_PATTERN, oTable, oField);
        Node node = xmlParser.findNode(xpath);
        String value;
        if (node != null) {
            value = node.getTextContent();
        } else {
            log.warn("Campo de control " + oField + " no encontrado en el bloque " + oTable);
            value = LegacyHelper.verifyValue("", tmmd);
        }
        if (StringUtils.isNotBlank(value)) {
            getDetail().findFieldByNameCreate(dField).setValue(value);
        }
    }

    private void setResponseDependencyField(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd, String oTable,
            String oFieldOrig, String dField) throws Exception {

        // The origin must be "CAMPO.CAMPODEP" with exactly one dot, or LEG-007 is thrown.
        String[] fields = oFieldOrig.split(SPLIT_REGEX);
        if (fields.length != 2) {
            throw new TorravioException(_LEG_007_, "CAMPO TIPO DEPFIELD MAL DEFINIDO, "
                    + "DEBE CUMPLIR LA FORMA CAMPO.CAMPODEP");
        }
        String oField = fields[0];
        String oDepField = fields[1];

        String xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPFIELD_PATTERN, oTable, oField, oDepField, LegacyParser.VAL);
        Node node = xmlParser.findNode(xpath);
        String value;
        if (node != null) {
            value = node.getTextContent();
        } else {
            log.warn("Campo de control " + oField + " no encontrado en el bloque " + oTable);
            value = LegacyHelper.verifyValue("", tmmd);
        }
        if (StringUtils.isNotBlank(value)) {
            getDetail().findFieldByNameCreate(dField).setValue(value);
        }
    }

    private void setResponseField(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd, String oField,
            String dField) throws Exception {
        // Reads the NRO that follows the ODB named by the origin field.
        String xpath = MessageFormat.format(LegacyParser.MENSAJEXML_RESPONSEFIELD_PATTERN, oField, LegacyParser.VAL);
        Node node = xmlParser.findNode(xpath);
        String value;
        if (node != null) {
            value = node.getTextContent();
        } else {
            log.warn("Campo " + oField + " no encontrado en el bloque de respuetas");
            value = LegacyHelper.verifyValue("", tmmd);
        }
        if (StringUtils.isNotBlank(value)) {
            getDetail().findFieldByNameCreate(dField).setValue(value);
        }
    }

    private void setResponseRecordField(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd, String oTable,
            String oField, String dTable, String dField) throws Exception {
        // In this direction the numbering is reversed. Block record 1 goes to Detail record 0,
        // block record 2 to Detail record 1, and so on.
        boolean loop = (StringUtils.isBlank(tmmd.getRegistroorigen()) && StringUtils.isBlank(tmmd.getRegistrodestino()));

        // Inicializando el registro origen minimo
        Integer oRecord = Integer.valueOf(StringUtils.defaultString(tmmd.getRegistroorigen(), "1"));
        // Inicializando el registro destino minimo
        Integer dRecord = Integer.valueOf(StringUtils.defaultString(tmmd.getRegistrodestino(), "0"));

        Node node;

        // Blank values are logged and skipped, but the loop continues. It stops only at the first
        // position with no matching CAM. At that position the verifyValue default is still written
        // if it is non-blank.
        do {
            String xpath = MessageFormat.format(LegacyParser.MENSAJEXML_BLOCKFIELD_PATTERN, oTable, oField, oRecord, LegacyParser.VAL);
            node = xmlParser.findNode(xpath);

            String value;
            if (node != null) {
                value = node.getTextContent();
            } else {
                log.warn(LegacyParser._CAMPO_ + oField + " no " + "encontrado en el bloque " + oTable
                        + LegacyParser._REGISTRO_ + oRecord);
                value = LegacyHelper.verifyValue("", tmmd);
            }
            if (StringUtils.isNotBlank(value)) {
                Table table = getDetail().findTableByAlias(dTable);
                // A value is dropped with a warning unless the Detail table exists and already has
                // at least one record. Missing record numbers are then created.
                if (table == null || table.getRecordCount() <= 0) {
                    log.warn("Tabla " + dTable + " no existe o " + "no contiene registros");
                } else {
                    Record record = table.findRecordByNumber(dRecord);
                    if (record == null) {
                        record = new Record(dRecord);
                        table.addRecord(record);
                    }
                    record.findFieldByNameCreate(dField).setValue(value);
                }
            } else {
                log.warn(LegacyParser._CAMPO_ + oField + " en el bloque " + oTable + LegacyParser._REGISTRO_ + oRecord + " no contiene valor");
            }
            if (!loop) {
                break;
            }
            oRecord++;
            dRecord++;
        } while (node != null);
    }

    private void setResponseDependencyRecordField(XMLParser xmlParser, Tdetailintegrationmessagemapping tmmd,
            String oTable, String oFieldOrig, String dTable, String dField) throws Exception {
        // The origin must hold exactly one dot, or LEG-007 is thrown.
        String[] fields = oFieldOrig.split(SPLIT_REGEX);
        if (fields.length != 2) {
            throw new TorravioException(_LEG_007_, "CAMPO TIPO DEPFIELD MAL DEFINIDO, "
                    + "DEBE CUMPLIR LA FORMA CAMPO.CAMPODEP");
        }
        String oField = fields[0];
        String oDepField = fields[1];
        
        // Same numbering as setResponseRecordField: block record 1 goes to Detail record 0.
        boolean loop = (StringUtils.isBlank(tmmd.getRegistroorigen()) && StringUtils.isBlank(tmmd.getRegistrodestino()));

        // Inicializando el registro origen minimo
        Integer oRecord = Integer.valueOf(StringUtils.defaultString(tmmd.getRegistroorigen(), "1"));
        // Inicializando el registro destino minimo
        Integer dRecord = Integer.valueOf(StringUtils.defaultString(tmmd.getRegistrodestino(), "0"));

        Node node;

        // The loop runs through blank values and ends at the first position whose CAM has no
        // matching DEP.
        do {
            String xpath = MessageFormat.format(LegacyParser.MENSAJEXML_DEPRECORDFIELD_PATTERN, oTable, oField, oRecord, oDepField, LegacyParser.VAL);
            node = xmlParser.findNode(xpath);

            String value;
            if (node != null) {
                value = node.getTextContent();
            } else {
                log.warn(LegacyParser._CAMPO_ + oField + " no " + "encontrado en el bloque " + oTable
                        + LegacyParser._REGISTRO_ + oRecord);
                value = LegacyHelper.verifyValue("", tmmd);
            }
            if (StringUtils.isNotBlank(value)) {
                Table table = getDetail().findTableByAlias(dTable);
                // A value is written only into a table that already has records. Missing record
                // numbers are created.
                if (table == null || table.getRecordCount() <= 0) {
                    log.warn("Tabla " + dTable + " no existe o " + "no contiene registros");
                } else {
                    Record record = table.findRecordByNumber(dRecord);
                    if (record == null) {
                        record = new Record(dRecord);
                        table.addRecord(record);
                    }
                    record.findFieldByNameCreate(dField).setValue(value);
                }
            } else {
                log.warn(LegacyParser._CAMPO_ + oField + " en el bloque " + oTable + LegacyParser._REGISTRO_ + oRecord + " no contiene valor");
            }
            if (!loop) {
                break;
            }
            oRecord++;
            dRecord++;
        } while (node != null);
    }

    /**
     * Procesa el bloque de respuestas del MensajeXML fit1 para generar el objeto GeneralResponse fit2.
     * 
     * @param pDocument
     * @throws Exception
     */
    private void parseFit2Response(Document pDocument) throws Exception {

        XMLParser xmlParser = new XMLParser(pDocument);

        // Obteniendo y creando el nodo de respuestas de ser necesario.
        GeneralResponse response = getDetail().getResponse();
        // The response is created with code "0" only when the Detail has none. COD, DSC and DSP
        // each replace the current value only when non-blank.
        if (response == null) {
            response = new GeneralResponse("0");
            getDetail().setResponse(response);
        }

        Node node = xmlParser.findNode(LegacyParser.MENSAJEXML_RESPONSE_CODE_PATTERN);
        if (node != null) {
            if (StringUtils.isNotBlank(node.getTextContent())) {
                response.setCode(node.getTextContent());
            }
        }

        node = xmlParser.findNode(LegacyParser.MENSAJEXML_RESPONSE_MESSAGE_PATTERN);
        if (node != null) {
            if (StringUtils.isNotBlank(node.getTextContent())) {
                response.setUserMessage(node.getTextContent());
            }
        }

        node = xmlParser.findNode(LegacyParser.MENSAJEXML_RESPONSE_STACKTRACE_PATTERN);
        if (node != null) {
            if (StringUtils.isNotBlank(node.getTextContent())) {
                response.setStackTrace(node.getTextContent());
            }
        }
    }

    /**
     * Obtiene el mapeo (TDETAILINTEGRATIONMESSAGEMAPPING) del tipo de proceso, almacenandolo en cache por tipo de
     * proceso, y lo filtra por estructura origen y destino.
     * 
     * @return List<Tdetailintegrationmessagemapping>
     */
    @SuppressWarnings("unchecked")
    private List<Tdetailintegrationmessagemapping> getMappingDetail(
            final String originStructure, final String destinationStructure) {

        // The cache is keyed only by process type and holds the mappings of both directions,
        // ordered by secuencia. The direction filter runs on every call and returns a new
        // collection. Entries stay until clearMapDetails or clearMapDetailByKey runs, so changes
        // to the mapping table are not seen before that. Two threads missing the same key may both
        // run the query, and the last put wins.
        String key = getProcessType();

        List<Tdetailintegrationmessagemapping> ltmmd = LegacyParser.MESSAGESMAPDETAIL_MAP.get(key);

        if (ltmmd == null) {
            UtilHB util = new UtilHB(LegacyParser.HQL_MENSAJEXML_MAPFIELDS);
            util.setString("cmapeomensaje", getProcessType());
            ltmmd = (List<Tdetailintegrationmessagemapping>) util.getList();
            LegacyParser.MESSAGESMAPDETAIL_MAP.put(key, ltmmd);
        }

        return (List<Tdetailintegrationmessagemapping>) CollectionUtils.select(ltmmd, new Predicate() {
            @Override
            public boolean evaluate(Object o) {
                Tdetailintegrationmessagemapping tmmd = (Tdetailintegrationmessagemapping) o;
                // Both structure names must match exactly, e.g. "Detail" to "MensajeXml" for
                // requests.
                return tmmd.getPk().getEstructuraorigen().equals(originStructure)
                        && tmmd.getPk().getEstructuradestino().equals(destinationStructure);
            }
        });
    }

    /**
     * Limpia la cache de mapeo (query) Detail-MensajeXML.
     */
    public static void clearMapDetails() {
        // Forces every process type to reload its mapping on next use.
        LegacyParser.MESSAGESMAPDETAIL_MAP.clear();
    }

    /**
     * Limpia la cache de mapeo (query) Detail-MensajeXML para la llave/proceso especifico.
     */
    public static void clearMapDetailByKey(String key) {
        // The key is a process type, as passed to the constructor.
        LegacyParser.MESSAGESMAPDETAIL_MAP.remove(key);
    }

    /**
     * Retorna el objeto Detail fit2.
     * 
     * @return {@link Detail}
     */
    public Detail getDetail() {
        return this.detail;
    }

    /**
     * Establece un nuevo objeto a <i>detail</i>.
     * 
     * @param detail
     */
    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    /**
     * Retorna el objeto MensajeXml fit1.
     * 
     * @return {@link MensajeXml}
     */
    public MensajeXml getMensajeXml() {
        return this.mensajeXml;
    }

    /**
     * Establece un nuevo objeto a <i>mensajeXml</i>.
     * 
     * @param mensajeXml
     */
    public void setMensajeXml(MensajeXml mensajeXml) {
        this.mensajeXml = mensajeXml;
    }

    /**
     * Retorna el tipo de proceso.
     * 
     * @return
     */
    public String getProcessType() {
        return this.processType;
    }

    /**
     * Establece el nuevo tipo de proceso.
     * 
     * @param processType
     */
    public void setProcessType(String processType) {
        this.processType = processType;
    }
}
