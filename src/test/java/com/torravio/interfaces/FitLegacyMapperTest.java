/*
 * Runs FitLegacyMapper, LegacyParser, LegacyHelper and Fit1Client end to end against the
 * configured database and a FacadeServer started inside the test JVM. Shared state needs care:
 * CONF is the same cached configuration the code under test reads, so tests change it through set
 * and restore puts the old values back. Each test opens a session on the thread and clears the
 * template and mapping caches first. The server is started once per class and restarted by the
 * test that stops it.
 */
package com.torravio.interfaces;

import com.TorraVio.facade.FacadeServer;
import com.TorraVio.xml.Parser.ParserMensaje;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.interfaces.client.Fit1Client;
import com.torravio.interfaces.client.LegacyClient;
import com.torravio.interfaces.common.LegacyHelper;
import com.torravio.interfaces.mapping.FitLegacyMapper;
import com.torravio.interfaces.parser.LegacyParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Mapping through the database and FIT1: the shipped settings and sample data, H2 through HbSession
 * and Helper, and the FIT1 stand-in started in this JVM on a free port.
 */
public class FitLegacyMapperTest {

    /**
     * Process type whose file under templates serves as the sample Detail and whose mapping rows
     * and template the tests use.
     */
    private static final String TYPE = "060303MAN001";

    /**
     * PropertiesHandler returns one instance per name, so a setProperty here is seen by every
     * later getConfig("fitlegacy") call in this JVM.
     */
    private static final Configuration CONF = PropertiesHandler.getConfig("fitlegacy");

    private static FacadeServer fit1;

    private final Map<String, Object> changed = new HashMap<String, Object>();

    @BeforeClass
    public static void startFit1() throws Exception {
        fit1 = startStandIn();
    }

    private static FacadeServer startStandIn() throws Exception {
        // Binding to port 0 lets the system pick a free port; the socket is closed so the server
        // can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        FacadeServer server = new FacadeServer(port);
        // Both URLs point at the same server, so either context type can reach it.
        CONF.setProperty("fit1.rmi.url", "rmi://localhost:" + port);
        CONF.setProperty("fit1.jnp.url", "rmi://localhost:" + port);
        return server;
    }

    @AfterClass
    public static void stopFit1() throws Exception {
        fit1.stop();
    }

    @Before
    public void openSession() throws Exception {
        // The factory is built once with these classes; later calls return it and only a new
        // session is opened.
        Helper.setSession(HbSession.getInstance(new String[] {"com.torravio.hb.persistence.uci.TintegrationmessagemappingKey",
            "com.torravio.hb.persistence.uci.Tintegrationmessagemapping",
            "com.torravio.hb.persistence.uci.Tdetailintegrationmessagemapping"}).openSession());
        // Cleared so a template or mapping cached by one test cannot serve the next.
        LegacyHelper.clearTemplatesMap();
        LegacyParser.clearMapDetails();
    }

    @After
    public void restore() {
        // Puts back the value each changed key had before the test.
        for (Map.Entry<String, Object> entry : changed.entrySet()) {
            CONF.setProperty(entry.getKey(), entry.getValue());
        }
        // Closes the session and removes it from the thread.
        Helper.closeSession();
    }

    private void set(String key, Object value) {
        // Only the first original is kept, so setting a key twice in one test still restores the
        // value it had before the test.
        if (!changed.containsKey(key)) {
            changed.put(key, CONF.getProperty(key));
        }
        CONF.setProperty(key, value);
    }

    /** The Detail of test mode, with one text replaced. */
    private static Detail sample(String text, String replacement) throws Exception {
        // With sample("", "") the file is unchanged, because replacing the empty string with the
        // empty string inserts nothing.
        String xml = FileUtils.readFileToString(new File("templates", TYPE + ".xml"), "UTF-8");
        return Detail.valueOf(xml.replace(text, replacement));
    }

    private static Detail detailWith(String field, String value) {
        Detail detail = new Detail();
        detail.findFieldByNameCreate(field).setValue(value);
        return detail;
    }

    private static String field(Detail detail, String name) {
        // Null when the Detail has no field of that name.
        return detail.findFieldByName(name) == null ? null : detail.findFieldByName(name).getStringValue();
    }

    private static String recordField(Detail detail, int record, String name) {
        // Throws NullPointerException if the TCUENTA table or the record is missing, which fails
        // the calling test.
        return detail.findTableByAlias("TCUENTA").findRecordByNumber(record).findFieldByName(name).getStringValue();
    }

    private static void insert(String sql, Object... values) {
        Session session = Helper.getSession();
        session.beginTransaction();
        NativeQuery<?> query = session.createNativeQuery(sql);
        for (int i = 0; i < values.length; i++) {
            // Native query parameters are positional from 1, so values[0] fills the first question
            // mark.
            query.setParameter(i + 1, values[i]);
        }
        query.executeUpdate();
        // Committed so the row is there for the lookups that follow.
        session.getTransaction().commit();
    }

    private static String sent(Detail detail, String processType) throws Exception {
        // The template is always TYPE's. The third argument is the process type handed to the
        // parser, which lets a test point it at rows inserted under another type.
        LegacyParser parser = new LegacyParser(detail,
                ParserMensaje.parseString(LegacyHelper.getMappingFormat(TYPE)), processType);
        return parser.parseFit2ToFit1().toString();
    }

    private static void assertFails(String code, Detail detail, String processType) throws Exception {
        // Only TorravioException is caught; any other exception ends the test as an error.
        try {
            sent(detail, processType);
            fail("expected " + code);
        } catch (TorravioException e) {
            assertEquals(code, e.getCode());
        }
    }

    private static void assertResponse(String code, String message, Detail detail) {
        // process reports failures in the returned Detail's response instead of throwing. The
        // message is matched by containment and shown when it fails.
        GeneralResponse response = new FitLegacyMapper().process(detail).getResponse();
        assertEquals(code, response.getCode());
        assertTrue(response.getUserMessage(), response.getUserMessage().contains(message));
    }

    @Test
    public void mainPrintsTheAnsweredDetail() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output as UTF-8; the finally restores it even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            FitLegacyMapper.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.startsWith("Detail de salida:\n"));
        // Everything after the first line is parsed as a Detail; it must answer code 0 and fill
        // record 1.
        Detail answer = Detail.valueOf(text.substring(text.indexOf('\n') + 1));
        assertEquals("0", answer.getResponse().getCode());
        assertEquals("1002", recordField(answer, 1, "CUENTA_FIT1"));
    }

    @Test
    public void processSendsTheDetailToFit1AndMapsTheAnswerBack() throws Exception {
        // A full round trip: the answered Detail carries FIT1's values, a numeric operation
        // number, and the template left in the cache.
        Detail answer = new FitLegacyMapper().process(sample("", ""));
        assertEquals("0", answer.getResponse().getCode());
        assertEquals("Mensaje de tipo MAN procesado", answer.getResponse().getUserMessage());
        assertEquals("001", field(answer, "OFICINA_FIT1"));
        assertEquals("0101", field(answer, "SUCURSAL_FIT1"));
        assertEquals("C0001", field(answer, "CLIENTE_FIT1"));
        assertTrue(field(answer, "NUMERO_OPERACION").matches("\\d+"));
        assertEquals("1001", recordField(answer, 0, "CUENTA_FIT1"));
        assertEquals("EUR", recordField(answer, 1, "MONEDA_FIT1"));
        assertTrue(LegacyHelper.TEMPLATES_MAP.containsKey(TYPE));
    }

    @Test
    public void headerTakesSettingTemplateDetailAndClock() throws Exception {
        set("fit1.mapping.header.USR", "CONFIGURADO");
        // The Detail's SUB 99 must not win: SUB 01 comes from the template, USR from the setting,
        // and FTR from the clock.
        String message = sent(sample("<SUB>01</SUB>", "<SUB>99</SUB>"), TYPE);
        assertTrue(message, message.contains("<SUB>01</SUB>"));
        assertTrue(message, message.contains("<USR>CONFIGURADO</USR><TER>TERMINAL1</TER>"));
        assertTrue(message, message.matches(".*<FTR>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d</FTR><TPR>MANTENIMIENTO</TPR>.*"));
    }

    @Test
    public void bodyMapsEachFieldType() throws Exception {
        // One message checks each kind of mapping: criteria, records with dependencies, control
        // fields and component fields.
        String message = sent(sample("", ""), TYPE);
        assertTrue(message, message.contains("<CRI><COD>CCUENTA</COD><VAL>1001</VAL></CRI>"));
        assertTrue(message, message.contains("<BLQ NBQ=\"TCUENTA\" NRG=\"2\">"));
        assertTrue(message, message.contains("<CAM><NOM>CUENTA</NOM><VAL>1002</VAL><DEP><NOM>MONEDA</NOM><VAL>EUR</VAL>"));
        assertTrue(message, message.contains("<CAM><NOM>NOMBRE</NOM><NVL>CORRIENTE</NVL></CAM></BLQ>"));
        assertTrue(message, message.contains("<BLQ NBQ=\"CONTROL\" NRG=\"1\"><CAM><NOM>OFICINA</NOM><VAL>001</VAL>"
                + "<DEP><NOM>SUCURSAL</NOM><VAL>0101</VAL></DEP></CAM><CAM><NOM>CANAL</NOM><NVL>WEB</NVL><VAL/></CAM>"
                + "<CAM><NOM>CUENTAPRINCIPAL</NOM><VAL>1001</VAL></CAM>"));
        assertTrue(message, message.contains("<CLIENTE><CODIGO>C0001</CODIGO></CLIENTE>"));
    }

    @Test
    public void requiredBlankValueAndMalformedDependencyFail() throws Exception {
        // Removing the OFICINA field leaves a required value blank, which must fail with LEG-002.
        assertFails("LEG-002", sample("<FIELD name=\"OFICINA\">001</FIELD>", ""), TYPE);
        // A dependency whose destination has three dot-separated parts, under its own process type
        // MALDEP, must fail with LEG-007.
        insert("INSERT INTO TDETAILINTEGRATIONMESSAGEMAPPING (CMAPEOMENSAJEINTEGRACION, SECUENCIA, ESTRUCTURAORIGEN,"
                + " ESTRUCTURADESTINO, TIPOCAMPO, CAMPOORIGEN, TABLADESTINO, CAMPODESTINO) VALUES (?, 1, ?, ?, ?, ?, ?, ?)",
                "MALDEP", "Detail", "MensajeXml", "DEPFIELD", "SUCURSAL", "CONTROL", "OFICINA.SUCURSAL.X");
        assertFails("LEG-007", sample("", ""), "MALDEP");
    }

    @Test
    public void oneAnswerSetsResponseAndBody() throws Exception {
        Detail detail = sample("", "");
        LegacyParser parser = new LegacyParser(detail, ParserMensaje.parseString(LegacyHelper.getMappingFormat(TYPE)), TYPE);
        // Builds a FIT1 answer by filling the empty COD, DSC, DSP and NRO of the sent message,
        // then maps it back into the same Detail.
        String answer = parser.parseFit2ToFit1().toString()
                .replace("<COD/><DSC/><DSP/>", "<COD>7</COD><DSC>Rechazado</DSC><DSP>traza</DSP>")
                .replace("<NRO/>", "<NRO>42</NRO>");
        parser.setMensajeXml(ParserMensaje.parseString(answer));
        parser.parseFit1ToFit2();
        assertEquals("7", detail.getResponse().getCode());
        assertEquals("Rechazado", detail.getResponse().getUserMessage());
        assertEquals("traza", detail.getResponse().getStackTrace());
        assertEquals("42", field(detail, "NUMERO_OPERACION"));
        assertEquals("1002", recordField(detail, 1, "CUENTA_FIT1"));
    }

    @Test
    public void cachedTemplateServesUntilTestProcessReadsItAgain() throws Exception {
        // A cached template with no answer body leaves NUMERO_OPERACION unset.
        LegacyHelper.TEMPLATES_MAP.put(TYPE, "<TORRAVIO><CAB><TIP>MAN</TIP></CAB><RES><COD/></RES></TORRAVIO>");
        assertNull(field(new FitLegacyMapper().process(sample("", "")), "NUMERO_OPERACION"));
        // Adding a __TEST__ field with value 1 makes the template be read again, so the operation
        // number comes back.
        Detail test = sample("<FIELD name=\"TPR\">", "<FIELD name=\"__TEST__\">1</FIELD><FIELD name=\"TPR\">");
        assertTrue(field(new FitLegacyMapper().process(test), "NUMERO_OPERACION").matches("\\d+"));
    }

    @Test
    public void clearTemplatesDropsOneOrAllWithoutFit1() throws Exception {
        LegacyHelper.TEMPLATES_MAP.put("A", "a");
        LegacyHelper.TEMPLATES_MAP.put("B", "b");
        set("fit1.rmi.url", "rmi://localhost:1");
        LegacyClient.clearFacadeHome();
        // Value "A" drops only that template; value "0" drops them all.
        assertResponse("OK-LEG001", "LIMPIEZA", detailWith(LegacyHelper.CLEAR_TEMPLATES, "A"));
        assertFalse(LegacyHelper.TEMPLATES_MAP.containsKey("A"));
        assertTrue(LegacyHelper.TEMPLATES_MAP.containsKey("B"));
        assertResponse("OK-LEG001", "LIMPIEZA", detailWith(LegacyHelper.CLEAR_TEMPLATES, "0"));
        assertTrue(LegacyHelper.TEMPLATES_MAP.isEmpty());
    }

    @Test
    public void templateErrorsAnswerTheirCodes() throws Exception {
        // No PROCESS_TYPE gives LEG-006, an unknown type gives LEG-005, and a blank stored
        // template gives LEG-004.
        assertResponse("LEG-006", "PROCESS_TYPE", new Detail());
        assertResponse("LEG-005", "NOEXISTE", detailWith(LegacyHelper.PROCESS_TYPE, "NOEXISTE"));
        insert("INSERT INTO TINTEGRATIONMESSAGEMAPPING (CMAPEOMENSAJEINTEGRACION, FHASTA, FORMATOPLANTILLA) VALUES (?, ?, ?)",
                "VACIO", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP, " ");
        assertResponse("LEG-004", "Errores al leer", detailWith(LegacyHelper.PROCESS_TYPE, "VACIO"));
        set("fit1.templates.loadFromBdd", "false");
        assertResponse("LEG-007", "no encontrado", detailWith(LegacyHelper.PROCESS_TYPE, "../pom"));
        assertResponse("LEG-007", "no encontrado", detailWith(LegacyHelper.PROCESS_TYPE, "NOEXISTE"));
        assertEquals("0", new FitLegacyMapper().process(sample("", "")).getResponse().getCode());
    }

    @Test
    public void unreachableFit1AnswersLeg051AndIsLookedUpAgain() throws Exception {
        assertEquals("0", new FitLegacyMapper().process(sample("", "")).getResponse().getCode());
        // With the server stopped the answer is LEG-051. The finally restarts it so later tests
        // have a server.
        fit1.stop();
        try {
            assertResponse("LEG-051", "FIT1 NO DISPONIBLE", sample("", ""));
        } finally {
            fit1 = startStandIn();
        }
        // Success after the restart shows the facade is looked up again and not reused from the
        // failed call.
        assertEquals("0", new FitLegacyMapper().process(sample("", "")).getResponse().getCode());
        // Waits up to 50 × 100 ms = 5 s for threads named pool- to end.
        for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().toString().contains("pool-"); i++) {
            Thread.sleep(100);
        }
        assertFalse("executor threads end", Thread.getAllStackTraces().keySet().toString().contains("pool-"));
    }

    @Test
    public void slowFit1AnswersTimeout() throws Exception {
        set("fit1.timeout", "0");
        assertResponse("LEG-051", "Timeout en el procesamiento del mensaje en FIT1", sample("", ""));
    }

    @Test
    public void sendPassesRawMessageWithLegTag() throws Exception {
        // The answer's CAB gains a LEG tag holding the configured timeout.
        String answer = new Fit1Client().send("<TORRAVIO><CAB><TIP>CON</TIP></CAB><RES><COD/><DSC/></RES></TORRAVIO>");
        assertTrue(answer, answer.contains("<LEG>" + LegacyHelper.getTimeout() + "</LEG></CAB>"));
        assertTrue(answer, answer.contains("<COD>0</COD><DSC>Mensaje de tipo CON procesado</DSC>"));
        try {
            new Fit1Client().send("<TORRAVIO><CAB><TIP> </TIP></CAB></TORRAVIO>");
            fail("blank TIP");
        } catch (Exception e) {
            // A blank TIP is rejected with a TorravioException coded MSG-001 as the cause.
            assertEquals("MSG-001", ((TorravioException) e.getCause()).getCode());
        }
    }

    @Test
    public void contextTypeChoosesItsKeysOnTheNextLookup() throws Exception {
        String message = "<TORRAVIO><CAB><TIP>CON</TIP></CAB></TORRAVIO>";
        set("fit1.rmi.url", "rmi://localhost:1");
        set("fit1.context.type", "jnp");
        // Clearing the cached facade makes the next send do a new lookup with the current context
        // type.
        new Fit1Client().clearFacadeHome();
        assertTrue(new Fit1Client().send(message).contains("<TIP>CON</TIP>"));
        set("fit1.context.type", "rmi");
        new Fit1Client().clearFacadeHome();
        try {
            new Fit1Client().send(message);
            fail("rmi keys point nowhere");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("FIT1 NO DISPONIBLE"));
        }
    }
}
