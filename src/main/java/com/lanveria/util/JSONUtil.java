package com.lanveria.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A JSONObject whose put throws no checked exception, and JSON helpers for server replies.
 */
public class JSONUtil extends JSONObject
{
    public JSONUtil()
    {
        super();
    }

    public JSONUtil(Map<?, ?> map)
    {
        super(map);
    }

    @Override
    public JSONUtil put(String name, Object value)
    {
        try
        {
            super.put(name, value);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return this;
    }

    /** The reply as a JSONObject (an array reply is wrapped under "list"), null when it is no JSON. */
    public static JSONObject parse(String json)
    {
        if (json == null)
        {
            return null;
        }
        try
        {
            String text = json.trim();
            if (text.startsWith("["))
            {
                return new JSONObject().put("list", new JSONArray(text));
            }
            return new JSONObject(text);
        } catch (JSONException e)
        {
            return null;
        }
    }

    /** The error the server reports in the reply, null when there is none. */
    public static String checkErrorType(JSONObject obj)
    {
        if (obj == null || !obj.has("error"))
        {
            return null;
        }
        return obj.optString("error");
    }
}
