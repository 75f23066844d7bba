/*
 * Carries one event for the web side, with an optional value and, when set, the object and
 * parameter names it refers to. toJSONObject turns it into the payload sent back through the
 * plugin callback.
 */
package br.com.gartenex.axactwrapper.plugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AXACTResponse {

    private ResponseEvent event;
    private Object value;

    private String paramName;
    private String objectName;

    public AXACTResponse(ResponseEvent event, String objectName, String paramName, Object value) {
        this.event = event;
        this.paramName = paramName;
        this.objectName = objectName;
        this.value = value;
    }

    public AXACTResponse(ResponseEvent event, Object value) {
        this.event = event;
        this.value = value;
    }

    public AXACTResponse(ResponseEvent event) {
        this.event = event;
    }

    /**
     * The "event" and "value" keys are always put. objectName and paramName are added only when
     * non-null, so the two shorter constructors produce neither key.
     */
    public JSONObject toJSONObject() {
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("event", this.event.name());
        map.put("value", this.value);
        if (this.objectName != null) {
            map.put("objectName", this.objectName);
        }
        if (this.paramName != null) {
            map.put("paramName", this.paramName);
        }
        return new JSONObject(map);
    }
}
