// Stand-in for the host platform: the start; reads a JSON file, fills the store, runs the operations, waits for its pool tasks after each run, prints results and store.
package kd.bos.host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.store.Store;
import kd.bos.threads.ThreadPools;

public class Start {
    public static void main(String[] args) throws IOException {
        JsonObject input;
        try (Reader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            input = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> table : input.getAsJsonObject("data").entrySet()) {
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                Store.save(table.getKey(), (DynamicObject) toValue(table.getKey(), row));
            }
        }
        for (JsonElement element : input.getAsJsonArray("run")) {
            JsonObject run = element.getAsJsonObject();
            RequestContext.set(new RequestContext((run.has("user") ? run : input).get("user").getAsLong()));
            OperateOption option = OperateOption.create();
            if (run.has("options")) {
                for (Map.Entry<String, JsonElement> o : run.getAsJsonObject("options").entrySet()) {
                    option.setVariableValue(o.getKey(), o.getValue().isJsonPrimitive() ? o.getValue().getAsString()
                            : SerializationUtils.serializeToBase64(plain(o.getValue())));
                }
            }
            String entity = run.get("entity").getAsString();
            String operation = run.get("operation").getAsString();
            List<?> ids = (List<?>) toValue("ids", run.get("ids"));
            System.out.println(entity + " " + operation + " " + ids + ": "
                    + OperationServiceHelper.executeOperate(operation, entity, ids.toArray(), option));
            ThreadPools.awaitAll();
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, List<DynamicObject>> table : Store.snapshot().entrySet()) {
            data.add(table.getKey(), toJson(table.getValue()));
        }
        System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(data));
    }

    /** Objects become DynamicObjects typed by their property name, arrays of objects entries, integral numbers Longs. */
    private static Object toValue(String name, JsonElement json) {
        if (json.isJsonObject()) {
            DynamicObject obj = new DynamicObject(name);
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                obj.getProperties().put(e.getKey(), toValue(e.getKey(), e.getValue()));
            }
            return obj;
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            List list = array.size() == 0 || array.get(0).isJsonObject()
                    ? new DynamicObjectCollection(new DynamicObjectType(name)) : new ArrayList<>();
            for (JsonElement e : array) {
                list.add(toValue(name, e));
            }
            return list;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isNumber()) {
            BigDecimal d = p.getAsBigDecimal();
            return d.scale() <= 0 ? d.longValueExact() : d;
        }
        return p.isBoolean() ? p.getAsBoolean() : p.getAsString();
    }

    /** An object or array option is handed over as Java serialisation in Base64 (HashMap, ArrayList, Long...). */
    private static Object plain(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), plain(e.getValue())));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(plain(e)));
            return list;
        }
        return toValue("", json);
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof DynamicObject) {
            JsonObject obj = new JsonObject();
            ((DynamicObject) value).getProperties().forEach((k, v) -> obj.add(k, toJson(v)));
            return obj;
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            ((Collection<?>) value).forEach(v -> array.add(toJson(v)));
            return array;
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(String.valueOf(value));
    }
}
