/*
 * Loads a JSON scenario into the in-memory store and metadata cache, drives one plug-in class
 * through the steps the platform would take, and reports the results, the input records and the
 * whole store as one JSON object. run does the main work. It clears the static ORM and
 * EntityMetadataCache, registers the metadata, writes the db records, lays the run's data over the
 * stored records, then dispatches on the target's type. runOperation replays the operation events
 * and calls validate once per validator, dropping rejected entities before the next one runs.
 * toJson turns every reported value into plain JSON.
 */
package kd.bd.assistant.example;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bd.assistant.plugin.basedata.importexport.GLImportHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the platform's part for one plug-in on a scenario file and prints the outcome as JSON.
 * Usage: ScenarioRunner example/project-delete.json
 */
public class ScenarioRunner {

    /**
     * Takes the scenario path as its only argument and prints the outcome pretty-printed with
     * null-valued keys kept, so fields a plug-in left null still appear.
     */
    public static void main(String[] args) throws Exception {
        String scenario = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.println(JSON.toJSONString(run(scenario), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Stores the scenario's db, runs its plug-in and returns what came back. */
    public static JSONObject run(String scenarioJson) throws Exception {
        // OrderedField keeps keys in file order, so entities are loaded, records merged and the
        // store reported in the order the scenario lists them.
        JSONObject scenario = JSON.parseObject(scenarioJson, Feature.OrderedField);
        // Both caches are static and shared by every run in the JVM; clearing them first keeps the
        // records and types of an earlier scenario, such as a previous test, out of this one.
        ORM.clear();
        EntityMetadataCache.clear();
        JSONObject metadata = scenario.getJSONObject("metadata");
        // With no metadata section the loop runs over an empty list and no type is registered.
        for (String entity : metadata == null ? new ArrayList<String>() : metadata.keySet()) {
            JSONObject meta = metadata.getJSONObject(entity);
            Map<String, String> basedata = meta.getObject("basedata", Map.class);
            EntityMetadataCache.register(new MainEntityType(entity, meta.getString("appId"), basedata));
        }
        JSONObject db = scenario.getJSONObject("db");
        // Records with an id are written for every entity in a first pass and records without one
        // in a second pass, so all keyed records are in the store before any unkeyed record,
        // whatever order the entities come in.
        for (boolean withId : new boolean[] {true, false}) {
            for (String entity : db == null ? new ArrayList<String>() : db.keySet()) {
                for (Object record : db.getJSONArray(entity)) {
                    if (((JSONObject) record).containsKey("id") == withId) {
                        ORM.write(ORM.fromMap(entity, (JSONObject) record));
                    }
                }
            }
        }

        JSONObject run = scenario.getJSONObject("run");
        String entity = run.getString("entity");
        String operation = run.getString("operation");
        // A missing option becomes an empty ordered object, so the operation and import paths
        // always get a non-null one.
        JSONObject option = run.getJSONObject("option") == null ? new JSONObject(true) : run.getJSONObject("option");
        List<DynamicObject> data = new ArrayList<>();
        // Each given record is laid over the stored record with the same id: given keys overwrite
        // and the rest keep their stored values. For example, stored {id:10, citytxt:'Beijing',
        // isfromcloud:'1'} with given {id:10, citytxt:'BEIJING'} yields the stored object with
        // only citytxt changed; a record with no stored match is used as given.
        for (Object given : run.getJSONArray("data") == null ? new JSONArray() : run.getJSONArray("data")) {
            DynamicObject obj = ORM.fromMap(entity, (JSONObject) given);
            List<DynamicObject> stored = ORM.select(entity, new QFilter("id", "=", obj.getPkValue()).toArray());
            if (!stored.isEmpty()) {
                stored.get(0).getValues().putAll(obj.getValues());
                obj = stored.get(0);
            }
            data.add(ORM.resolve(obj));
        }
        List<JSONObject> rows = new ArrayList<>();
        // Rows stay raw JSON objects; only the import helper and batch import paths read them.
        for (Object row : run.getJSONArray("rows") == null ? new JSONArray() : run.getJSONArray("rows")) {
            rows.add((JSONObject) row);
        }

        JSONObject outcome = new JSONObject(true);
        // The run target is either a class name or class#method. With a method name, every public
        // method of that name is invoked with a null receiver, so it must be static; if several
        // match, the last result is the one kept.
        String[] target = run.getString("run").split("#");
        Class<?> cls = Class.forName(target[0]);
        if (target.length > 1) {
            for (Method method : cls.getMethods()) {
                if (method.getName().equals(target[1])) {
                    // A method with no parameters gets no arguments; any other gets the whole data
                    // list as one DynamicObject[] argument.
                    Object[] args = method.getParameterCount() == 0 ? new Object[0]
                            : new Object[] {data.toArray(new DynamicObject[0])};
                    outcome.put("result", toJson(method.invoke(null, args)));
                }
            }
        } else if (cls == GLImportHelper.class) {
            // The helper gets a bare form whose view looks up the run entity's type in the
            // metadata cache.
            AbstractFormPlugin form = new AbstractFormPlugin();
            form.setView(() -> () -> EntityMetadataCache.getDataEntityType(entity));
            GLImportHelper helper = new GLImportHelper(form);
            // One builder is registered per name in fields before any row is built.
            for (Object field : run.getJSONArray("fields")) {
                helper.registerBuilder((String) field);
            }
            for (JSONObject row : rows) {
                // Each row is built with its own keys as the field list; rows are reported
                // afterwards, so changes the helper makes to these row objects show in the
                // outcome.
                helper.build(new BeforeImportDataEventArgs(row), row.keySet().toArray(new String[0]));
            }
            outcome.put("rows", toJson(rows));
        } else {
            // Any other target is created with its no-arg constructor and handled by the first
            // matching type in this chain; a class of none of these types only gets data and store
            // in the outcome.
            Object plugin = cls.newInstance();
            if (plugin instanceof AbstractOperationServicePlugIn) {
                runOperation((AbstractOperationServicePlugIn) plugin, entity, operation, option, data, outcome);
            } else if (plugin instanceof AbstractValidator) {
                // A bare validator sees all the data at once, and its errors are keyed by position
                // in data.
                outcome.put("errors", validate((AbstractValidator) plugin, operation, data));
            } else if (plugin instanceof BatchImportPlugin) {
                List<ImportBillData> billdatas = new ArrayList<>();
                // Each row is wrapped with its position in rows as its index.
                for (int i = 0; i < rows.size(); i++) {
                    billdatas.add(new ImportBillData(i, rows.get(i)));
                }
                ImportLogger logger = new ImportLogger();
                ((BatchImportPlugin) plugin).setContext(new ImportContext(entity, option));
                Object result = ((BatchImportPlugin) plugin).execute(billdatas, logger).getData();
                JSONObject log = new JSONObject(true);
                // Log keys are turned into strings because JSON object keys are strings.
                for (Map.Entry<Integer, List<String>> e : logger.getLogs().entrySet()) {
                    log.put(String.valueOf(e.getKey()), e.getValue());
                }
                outcome.put("log", log);
                outcome.put("failed", logger.getFailed());
                outcome.put("result", toJson(result));
            } else if (plugin instanceof IBaseDataCtrlPlugin) {
                // handleModify is called once per data record, and the results keep data order.
                List<Boolean> results = new ArrayList<>();
                for (DynamicObject obj : data) {
                    results.add(((IBaseDataCtrlPlugin) plugin).handleModify(obj));
                }
                outcome.put("result", results);
            }
        }
        // data and store are taken after the plug-in ran, so its changes to the records and any
        // save or delete show here; when no method matched the name, there is no result key but
        // these two are still written.
        outcome.put("data", toJson(data));
        JSONObject store = new JSONObject(true);
        for (Map.Entry<String, List<DynamicObject>> e : ORM.all().entrySet()) {
            store.put(e.getKey(), toJson(e.getValue()));
        }
        outcome.put("store", store);
        return outcome;
    }

    /** The platform's order: prepare, validators, before, begin, the operation, end, after. */
    private static void runOperation(AbstractOperationServicePlugIn plugin, String entity, String operation,
            JSONObject option, List<DynamicObject> data, JSONObject outcome) {
        // Each option value is passed in its string form, so true becomes "true" and 1 becomes
        // "1".
        OperateOption operateOption = new OperateOption();
        option.forEach((k, v) -> operateOption.setVariableValue(k, String.valueOf(v)));
        plugin.setOption(operateOption);
        // The field keys the plug-in requests are reported as fields; ProjectStatusOp, for
        // instance, is expected to yield ['enable','status'].
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugin.onPreparePropertys(prepare);
        outcome.put("fields", prepare.getFieldKeys());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugin.onAddValidators(validators);
        JSONObject errors = new JSONObject(true);
        // Validators run in the order they were added, and each sees only the entities no earlier
        // validator rejected. found is keyed by position in passed, so each key is mapped back to
        // the position in data. With data [a,b,c], if the first validator rejects "0" and the
        // second rejects "1" of [b,c], the errors land under "0" and "2".
        List<DynamicObject> passed = new ArrayList<>(data);
        for (AbstractValidator validator : validators.getValidators()) {
            JSONObject found = validate(validator, operation, passed);
            for (String index : found.keySet()) {
                errors.put(String.valueOf(data.indexOf(passed.get(Integer.parseInt(index)))), found.get(index));
            }
            // Rejected entities are dropped here so later validators and the operation never see
            // them.
            List<DynamicObject> left = new ArrayList<>();
            for (int i = 0; i < passed.size(); i++) {
                if (!found.containsKey(String.valueOf(i))) {
                    left.add(passed.get(i));
                }
            }
            passed = left;
        }
        outcome.put("errors", errors);
        // option is reported after prepare and validator setup, so variables the plug-in set in
        // those steps are included.
        outcome.put("option", operateOption.getVariables());
        DynamicObject[] entities = passed.toArray(new DynamicObject[0]);
        // When every entity was rejected, or none was given, no operation event runs and nothing
        // is stored; errors, fields and option are still reported.
        if (entities.length == 0) {
            return;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operation, entities);
        plugin.beforeExecuteOperationTransaction(before);
        // A cancel stops the whole batch before the transaction starts, so nothing is deleted or
        // saved and the store keeps every record.
        if (before.cancel) {
            outcome.put("cancel", before.getCancelMessage());
            return;
        }
        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operation, entities));
        // Only the delete key removes records, with all passed ids in one filter. Every other key,
        // including submit, audit, enable and disable, saves the entities as they stand after the
        // before and begin events.
        if ("delete".equals(operation)) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject obj : entities) {
                ids.add(obj.getPkValue());
            }
            ORM.delete(entity, new QFilter("id", "in", ids).toArray());
        } else {
            SaveServiceHelper.save(entities);
        }
        // The end and after events run only once the store has changed.
        plugin.endOperationTransaction(new EndOperationTransactionArgs(operation, entities));
        plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operation, entities));
    }

    /** Runs the validator on the entities; its errors by the entity's index. */
    private static JSONObject validate(AbstractValidator validator, String operation, List<DynamicObject> data) {
        // The wrappers are kept in an array because the validator's error map is looked up by
        // these same wrapper objects.
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(data.get(i));
        }
        // The operation key is set before validate, so a validator that acts only on some
        // operations can tell which one runs.
        validator.setOperateKey(operation);
        validator.setDataEntities(extended);
        validator.validate();
        JSONObject errors = new JSONObject(true);
        // Only entities with errors get a key, the string of their position in the given list; an
        // entity with several problems has all its messages under that one key.
        for (int i = 0; i < extended.length; i++) {
            if (validator.getErrors().containsKey(extended[i])) {
                errors.put(String.valueOf(i), validator.getErrors().get(extended[i]));
            }
        }
        return errors;
    }

    /** Records as JSON: references as {id}, dates as yyyy-MM-dd. */
    private static Object toJson(Object v) {
        // A nested record already in the store is reduced to {id}, while one that is not stored is
        // expanded in full through the recursive call.
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                Object value = e.getValue();
                boolean reference = value instanceof DynamicObject && ORM.isStored(
                        ((DynamicObject) value).getDataEntityType().getName(), ((DynamicObject) value).getPkValue());
                json.put(e.getKey(), reference ? new JSONObject().fluentPut("id", ((DynamicObject) value).getPkValue()) : toJson(value));
            }
            return json;
        }
        // Maps become ordered objects with string keys and recursively converted values.
        if (v instanceof Map) {
            JSONObject json = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, value) -> json.put(String.valueOf(k), toJson(value)));
            return json;
        }
        // Collections and object arrays become JSON arrays; primitive arrays do not match and pass
        // through unchanged.
        if (v instanceof Collection || v instanceof Object[]) {
            JSONArray json = new JSONArray();
            for (Object item : v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v)) {
                json.add(toJson(item));
            }
            return json;
        }
        // Dates are written as year-month-day in the JVM's default time zone, dropping the time of
        // day.
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        // Characters become one-letter strings; anything else, such as numbers, booleans, strings
        // and null, is returned unchanged.
        return v instanceof Character ? v.toString() : v;
    }
}
