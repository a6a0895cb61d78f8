/*
 * Static helpers that read values from a Detail request and decide how it is handled by the legacy
 * mapping. The lookups return the string value when found, an empty string when a field or
 * criterion is missing or blank, and NO_OBJECT when the table or record itself is absent, so
 * callers can tell the cases apart. The __LEGACY_PROCESS__, __LEGACY_ONLY__ and __TEST__ flags
 * count as set only when their value is exactly "1". The __CLEAR_TEMPLATES__ field drives eviction
 * from both TEMPLATES_MAP and the LegacyParser detail cache. Connection type and timeout come from
 * the "fitlegacy" configuration.
 */
package com.torravio.interfaces.common;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.uci.Tdetailintegrationmessagemapping;
import com.torravio.hb.persistence.uci.Tintegrationmessagemapping;
import com.torravio.hb.persistence.uci.TintegrationmessagemappingKey;
import com.torravio.interfaces.parser.LegacyParser;
import com.torravio.processor.RequestTypes;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LegacyHelper {
    
    private static final Logger log = LoggerFactory.getLogger(LegacyHelper.class);

    public static final String LEGACY_PROCESS = "__LEGACY_PROCESS__";

    public static final String NO_OBJECT = "NO_OBJECT";
    
    private LegacyHelper() {
    }

    /**
     * Name of the Detail field whose value selects the template; getProcessType rejects the
     * request when it is blank.
     */
    public static final String PROCESS_TYPE = "PROCESS_TYPE";
    
    public static final String TEST = "__TEST__";

    public static final String CLEAR_TEMPLATES = "__CLEAR_TEMPLATES__";

    public static final String LEGACY_ONLY = "__LEGACY_ONLY__";
    
    /* Cache de plantillas por tipo de proceso */
    public static final ConcurrentHashMap<String, String> TEMPLATES_MAP
            = new ConcurrentHashMap<String, String>();

    /**
     * Finds the table by alias and then the criterion by name; a table with zero records is
     * treated the same as a missing one and yields NO_OBJECT.
     */
    public static String getTableCriterionValue(Detail pDetail, String tableName, String criteriaName)
    {
        Table table = pDetail.findTableByAlias(tableName);
        if (table == null || table.getRecordCount() == 0) {
            log.warn("Tabla " + tableName + " no encontrada en el Detail");
            return NO_OBJECT;
        }
        Criterion criterion = table.findCriterionByName(criteriaName);
        if (criterion == null || criterion.getValue() == null
                || StringUtils.isBlank(criterion.getValue().toString())) {
            log.warn("Criterio " + criteriaName + "no encontrado en la tabla " + tableName);
            return "";
        }
        return criterion.getValue().toString();
    }

    public static String getDetailFieldValue(Detail pDetail, String fieldName)
    {
        Field field = pDetail.findFieldByName(fieldName);
        if (field == null || field.getValue() == null || StringUtils.isBlank(field.getStringValue())) {
            log.warn("Campo " + fieldName + " no encontrado (o no tiene valor) en el Detail");
            return "";
        }
        return field.getStringValue();
    }

    public static String getTableRecordFieldValue(
            Detail pDetail, String tableName, Integer recordNumber, String fieldName)
    {
        // A blank table name means the field sits directly on the Detail, so record and table
        // lookups are skipped.
        if (StringUtils.isBlank(tableName)) {
            return getDetailFieldValue(pDetail, fieldName);
        }
        Table table = pDetail.findTableByAlias(tableName);
        if (table == null || table.getRecordCount() == 0) {
            log.warn("Tabla " + tableName + " no encontrada en el Detail");
            return NO_OBJECT;
        }
        // The record is chosen by its number within the table; a missing or empty record yields
        // NO_OBJECT, not an empty string.
        Record record = table.findRecordByNumber(recordNumber);
        if (record == null || record.isEmpty()) {
            log.warn("Registro " + recordNumber + " no encontrado " + "para la tabla " + tableName);
            return NO_OBJECT;
        }
        Field field = record.findFieldByName(fieldName);
        if (field == null || field.getValue() == null || StringUtils.isBlank(field.getStringValue())) {
            log.warn("Campo " + fieldName + " no encontrado (o no tiene valor), " + "en el registro " + recordNumber
                    + " de la tabla " + tableName);
            return "";
        }
        return field.getStringValue();
    }

    public static String verifyValue(String value, Tdetailintegrationmessagemapping tmmd) throws Exception
    {
        // The required check runs before the default is applied, so a required field with a blank
        // value fails even when a default exists; with requerido "0", value " " and valordefecto
        // "X", the result is "X".
        if ("1".equals(tmmd.getRequerido()) && StringUtils.isBlank(value)) {
            throw new TorravioException("LEG-002", 
                    "Campo requerido " + tmmd.getCampoorigen() + " no contiene valores");
        }
        if (StringUtils.isBlank(value) && StringUtils.isNotBlank(tmmd.getValordefecto())) {
            value = tmmd.getValordefecto();
        }
        return value;
    }

    public static String getMappingFormat(String id) throws Exception {
        // The key pairs the id with the default expiry timestamp, so only the mapping stored under
        // that timestamp is found.
        TintegrationmessagemappingKey tmmKey = new TintegrationmessagemappingKey(id,
                ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tintegrationmessagemapping tmm = (Tintegrationmessagemapping) Helper.getBean(Tintegrationmessagemapping.class,
                tmmKey);
        if (tmm == null || tmm.getFormatoplantilla() == null) {
            throw new TorravioException("LEG-005", "Formato de plantilla " + id + " no encontrado");
        }
        // The catch also wraps the LEG-003 thrown inside the try, so callers receive LEG-004 for
        // an empty template as well as for an unreadable one.
        try {
            String template = BeanManager.readClob(tmm.getFormatoplantilla());
            if (StringUtils.isBlank(template)) {
                throw new TorravioException("LEG-003", "Formato de plantilla " + id + " vacio");
            } else {
                return template;
            }
        } catch (Exception e) {
            throw new TorravioException("LEG-004", "Errores al leer el formato de la plantilla", e);
        }
    }

    public static String getProcessType(Detail pDetail) throws Exception {
        String processType = LegacyHelper.getDetailFieldValue(pDetail, PROCESS_TYPE);
        if (StringUtils.isBlank(processType)) {
            throw new TorravioException("LEG-006",
                    "No se ha definido una plantilla a utilizar. Revise el campo de control "
                            + PROCESS_TYPE);
        }
        return processType;
    }

    public static boolean isLegacyProcess(Detail pDetail) {
        Field field = pDetail.findFieldByName(LEGACY_PROCESS);
        boolean fieldAllowed = field != null && field.getValue() != null
                && StringUtils.isNotBlank(field.getStringValue())
                && "1".equals(field.getStringValue());
        String messageType = pDetail.getType();
        // Both conditions must hold: the flag must equal "1" and the Detail type must be SECURITY,
        // QUERY or MAINTENANCE; a flag of "1" on any other type returns false.
        boolean messageAllowed = RequestTypes.SECURITY.getType().equals(messageType)
                || RequestTypes.QUERY.getType().equals(messageType)
                || RequestTypes.MAINTENANCE.getType().equals(messageType);
        return fieldAllowed && messageAllowed;
    }

    public static boolean isLegacyOnly(Detail pDetail) {
        Field field = pDetail.findFieldByName(LEGACY_ONLY);
        return field != null && field.getValue() != null && StringUtils.isNotBlank(field.getStringValue())
                && "1".equals(field.getStringValue());
    }

    public static boolean isJnpContext() {
        String contextType = PropertiesHandler.getConfig("fitlegacy").getString("fit1.context.type");
        // Any value other than exactly "jnp", including a missing one, makes LegacyClient use the
        // RMI settings.
        return "jnp".equals(contextType);
    }

    public static boolean isTestProcess(Detail pDetail) {
        Field field = pDetail.findFieldByName(TEST);
        return field != null && field.getValue() != null && StringUtils.isNotBlank(field.getStringValue())
                && "1".equals(field.getStringValue());
    }

    public static boolean isCleanTemplates(Detail pDetail) {
        Field field = pDetail.findFieldByName(CLEAR_TEMPLATES);
        // Unlike the other flags, any non-blank value counts here, because the value itself says
        // what to clear.
        return field != null && field.getValue() != null && StringUtils.isNotBlank(field.getStringValue());
    }

    /**
     * Retira plantillas de cache
     * @param pDetail
     * @throws Exception
     */
    public static void processTemplatesToClean(Detail pDetail) throws Exception {
        Field field = pDetail.findFieldByName(CLEAR_TEMPLATES);
        if (field == null || field.getValue() == null || StringUtils.isBlank(field.getStringValue())) {
            return;
        }
        // "0" empties the whole template cache; any other value is taken as a single process type,
        // so "P1" removes only the entry with key P1.
        if ("0".equals(field.getStringValue())) {
            clearTemplatesMap();
        } else {
            String processType = field.getStringValue();
            clearTemplateMapByProcessType(processType);
        }
        // The same field value then evicts from the LegacyParser detail cache, and the Detail's
        // response is set to OK-LEG001 to report success.
        processMapDetailToClean(pDetail);
        GeneralResponse gr = new GeneralResponse("OK-LEG001", "LIMPIEZA EXITOSA DE CACHE DE PLANTILLAS");
        pDetail.setResponse(gr);
    }

    /**
     * Retira de cache todas las plantillas
     */
    public static void clearTemplatesMap() {
        TEMPLATES_MAP.clear();
    }

    /**
     * Retira de cache plantilla por su identificador de proceso
     * 
     * @param processType
     */
    public static void clearTemplateMapByProcessType(String processType) {
        TEMPLATES_MAP.remove(processType);
    }

    /**
     * Retira detalles transformados de cache
     * @param pDetail
     * @throws Exception
     */
    public static void processMapDetailToClean(Detail pDetail) throws Exception {
        Field field = pDetail.findFieldByName(CLEAR_TEMPLATES);
        // Without a non-blank __CLEAR_TEMPLATES__ value nothing is evicted, so this is harmless to
        // call on its own.
        if (field == null || field.getValue() == null || StringUtils.isBlank(field.getStringValue())) {
            return;
        }
        // Mirrors the template rule: "0" clears every cached detail, any other value removes only
        // the entry under that key.
        if ("0".equals(field.getStringValue())) {
            LegacyParser.clearMapDetails();
        } else {
            String processType = field.getStringValue();
            LegacyParser.clearMapDetailByKey(processType);
        }
    }

    public static Long getTimeout() {
        return PropertiesHandler.getConfig("fitlegacy").getLong("fit1.timeout");
    }
}
