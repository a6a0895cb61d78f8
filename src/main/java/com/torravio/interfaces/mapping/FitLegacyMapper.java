/*
 * Turns a Detail request into a message for the older FIT1 system, sends it with a time limit, and
 * maps the reply back into a Detail. process chooses its input, which is the caller's Detail or,
 * in test mode, one read from a fixed file. It then gets the template for the request's process
 * type from a shared static cache, the database or a file under the configured directory.
 * LegacyParser maps the request out to FIT1 and the reply back in. processLegacyMessage adds a
 * timeout tag and runs the send on its own thread, bounded by LegacyHelper.getTimeout(). Any
 * failure becomes an error response on the Detail, and the client facade is cleared.
 */
package com.torravio.interfaces.mapping;

import com.TorraVio.xml.Mensaje.MensajeXml;
import com.TorraVio.xml.Parser.ParserMensaje;
import com.torravio.common.Helper;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.ExceptionHandler;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.interfaces.client.LegacyClient;
import com.torravio.interfaces.common.LegacyHelper;
import com.torravio.interfaces.parser.LegacyParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FitLegacyMapper {

    private static final Logger log = LoggerFactory.getLogger(FitLegacyMapper.class);
    /**
     * When true, process ignores its argument and builds the Detail from a fixed file in the
     * templates directory; main sets it.
     */
    private boolean test = false;

    public Detail process(Detail pDetail) {
        Configuration conf = PropertiesHandler.getConfig("fitlegacy");
        boolean loadFromBdd = conf.getBoolean("fit1.templates.loadFromBdd");
        Detail detail = null;
        if (this.isTest()) {
            File templateFit2 = new File(conf.getString("fit1.templates.directory")
                    + System.getProperty("file.separator")
                    + "060303MAN001" + ".xml");
            try {
                String dataFit2 = FileUtils.readFileToString(templateFit2, Charset.defaultCharset());
                detail = Detail.valueOf(dataFit2);
            } catch (Exception e) {
                log.warn("El mensaje proporcionado no es un mensaje Fit2 valido, no se procesa nada: " + e.getMessage());
                // If the file cannot be read or parsed, the caller's argument is returned
                // unchanged and nothing is sent.
                return pDetail;
            }
        } else {
            detail = pDetail;
        }
        try {
            // Requests to clean templates are handled here and returned without contacting FIT1.
            if (LegacyHelper.isCleanTemplates(detail)) {
                LegacyHelper.processTemplatesToClean(detail);
                return detail;
            }
            String processType = LegacyHelper.getProcessType(detail);
            // Test-process requests drop the cached template and parser entries for this type, so
            // the lookup below loads them again.
            if (LegacyHelper.isTestProcess(detail)) {
                LegacyHelper.clearTemplateMapByProcessType(processType);
                LegacyParser.clearMapDetailByKey(processType);
            }
            String dataFit1;
            // TEMPLATES_MAP is static and shared by all instances, so a template is read only once
            // per process type until it is cleared.
            if (LegacyHelper.TEMPLATES_MAP.containsKey(processType)) {
                dataFit1 = LegacyHelper.TEMPLATES_MAP.get(processType);
            } else {
                if (loadFromBdd) {
                    dataFit1 = LegacyHelper.getMappingFormat(processType);
                } else {
                    File templatesDirectory = new File(conf.getString("fit1.templates.directory") + System.getProperty("file.separator"));
                    File template = new File(conf.getString("fit1.templates.directory") + System.getProperty("file.separator")
                            + processType + ".xml");
                    // processType comes from the request, so the canonical path must resolve under
                    // the templates directory; a type such as "../other" is rejected before any
                    // read.
                    if (!isInsideDirectory(template, templatesDirectory)) {
                        throw new TorravioException("LEG-007", "Archivo plantilla " + processType + " no encontrado");
                    }
                    if (!template.exists()) {
                        throw new TorravioException("LEG-007", "Archivo plantilla " + template.getPath() + " no encontrado");
                    }
                    dataFit1 = FileUtils.readFileToString(template, Charset.defaultCharset());
                }
                // Templates from the database and from files are cached the same way.
                LegacyHelper.TEMPLATES_MAP.put(processType, dataFit1);
            }
            MensajeXml mensajeXml = ParserMensaje.parseString(dataFit1);
            LegacyParser lp = new LegacyParser(detail, mensajeXml, processType);
            String messageToSend = lp.parseFit2ToFit1().toString();
            String response = this.processLegacyMessage(messageToSend);
            mensajeXml = ParserMensaje.parseString(response);
            // The reply is set on the same parser that built the outgoing message, so
            // parseFit1ToFit2 maps it back with that parser's Detail and process type.
            lp.setMensajeXml(mensajeXml);
            detail = lp.parseFit1ToFit2();
        } catch (Exception e) {
            log.error("Errores al procesar el pedido");
            String message = e.getMessage();
            // The first text comes from the failure to reach FIT1; the second is the
            // TorravioException thrown by legacyInvoke on timeout. Both are reported as LEG-051,
            // and any other exception is reported as it is.
            if (message != null && message.contains("FIT1 NO DISPONIBLE")) {
                ExceptionHandler eh = new ExceptionHandler(new TorravioException("LEG-051", "FIT1 NO DISPONIBLE"), "es");
                detail.setResponse(eh.manage());
            } else if (message != null && message.contains("Timeout en el procesamiento")) {
                ExceptionHandler eh = new ExceptionHandler(new TorravioException("LEG-051", "Timeout en el procesamiento del mensaje en FIT1"), "es");
                detail.setResponse(eh.manage());
            } else {
                ExceptionHandler eh = new ExceptionHandler(e, "es");
                detail.setResponse(eh.manage());
            }
            // A failed send also clears the facade in processLegacyMessage, so this can run twice
            // for one failure.
            LegacyClient.clearFacadeHome();
        }
        return detail;
    }

    /**
     * Walks up the canonical parents of the file, starting at its parent, so the directory itself
     * does not count. Example: dir /t and file /t/A.xml give parent /t, which is true. The file
     * /t/../etc/A.xml becomes /etc/A.xml, then /etc and /, which is false.
     */
    private static boolean isInsideDirectory(File file, File directory) throws IOException {
        File base = directory.getCanonicalFile();
        File current = file.getCanonicalFile().getParentFile();
        while (current != null) {
            if (current.equals(base)) {
                return true;
            }
            current = current.getParentFile();
        }
        return false;
    }

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    /**
     * Opens a Hibernate session with the three mapping classes, runs process in test mode with
     * null input, prints the result, then closes the session.
     */
    public static void main(String[] args) throws Exception {
        Helper.setSession(HbSession.getInstance(new String[]{"com.torravio.hb.persistence.uci.TintegrationmessagemappingKey",
            "com.torravio.hb.persistence.uci.Tintegrationmessagemapping", "com.torravio.hb.persistence.uci.Tdetailintegrationmessagemapping"}).openSession());
        FitLegacyMapper uci = new FitLegacyMapper();
        uci.setTest(true);
        Detail det = uci.process(null);
        System.out.println("Detail de salida:\n" + det.toXml());
        Helper.closeSession();
    }

    /**
     * Each call gets a new single-thread executor. future.get waits up to getTimeout()
     * milliseconds. shutdownNow in finally interrupts the worker whether the call succeeded, timed
     * out or failed. Other errors propagate as ExecutionException.
     */
    private String legacyInvoke(String messageToSend) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> future = executor.submit(new LegacyInvokeTask(messageToSend));
        try {
            // realiza la llamada teniendo en cuenta el tiempo de espera deseado
            return future.get(LegacyHelper.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new TorravioException("TMO-001", "Timeout en el procesamiento del mensaje en FIT1", e);
        } finally {
            executor.shutdownNow();
        }
    }

    public String processLegacyMessage(String messageToSend) throws Exception {
        try {
            messageToSend = this.appendLegacyTag(messageToSend);
            log.info("Mensaje a enviar a FIT1:\n" + messageToSend);
            String response = this.legacyInvoke(messageToSend);
            log.info("Respuesta recibida de FIT1:\n" + response);
            return response;
        } catch (Exception e) {
            log.error("Problemas al comunicarse con FIT1", e);
            LegacyClient.clearFacadeHome();
            throw e;
        }
    }

    /**
     * Puts <LEG>timeout</LEG> just before the first "</CAB>". For "<CAB>x</CAB><B/>" with a
     * timeout of 5000 this gives "<CAB>x<LEG>5000</LEG></CAB><B/>". Without "</CAB>", indexOf
     * returns -1 and substring throws, which processLegacyMessage logs and rethrows.
     */
    private String appendLegacyTag(String messageToSend) {
        // Adicionar informacion del timeout
        String header = messageToSend.substring(0, messageToSend.indexOf("</CAB>"));
        String body = messageToSend.substring(messageToSend.indexOf("</CAB>"));
        header = header.concat("<LEG>").
                concat(String.valueOf(LegacyHelper.getTimeout())).concat("</LEG>");
        return header.concat(body);
    }

    /**
     * Wraps LegacyClient.send in a Callable so that legacyInvoke can run it on the executor and
     * limit how long it waits.
     */
    class LegacyInvokeTask implements Callable<String> {

        String message = "";

        public LegacyInvokeTask(String message) {
            this.message = message;
        }

        @Override
        public String call() throws Exception {
            return LegacyClient.send(message);
        }
    }
}
