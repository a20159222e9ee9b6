package com.lanveria.net.http;

import org.json.JSONObject;

/**
 * The outcome of an HTTP request: code (0 ok), the body as text (json, retStr), the parsed JSON
 * (obj) and an error text.
 */
public class PHPResult
{
    public int code = 0;
    public String json = "";
    public JSONObject obj = null;
    public String retStr = "";
    private String error = "";

    public void reset()
    {
        code = 0;
        json = "";
        obj = null;
        retStr = "";
        error = "";
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public String getError()
    {
        return error;
    }
}
