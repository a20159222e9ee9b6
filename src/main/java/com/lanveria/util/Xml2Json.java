/*
 * Converts an XML string to a JSONObject with a pull parser. convert walks the top-level elements,
 * element reads one element recursively into a String or JSONObject, and add stores each result
 * under its tag name in the parent, turning repeated names into an array. Parser failures come out
 * as JSONException.
 */
package com.lanveria.util;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Converts XML to JSON: an element becomes a key of its parent, holding its text, or an object
 * of its attributes and children (its text then under "content"); repeated elements form an array.
 */
public class Xml2Json
{
    public static JSONObject convert(String xml) throws JSONException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            JSONObject root = new JSONObject();
            int event = parser.getEventType();
            // After element returns, the parser stands on that element's end tag, so next()
            // continues with whatever follows it.
            while (event != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    add(root, name, element(parser));
                }
                event = parser.next();
            }
            return root;
        } catch (JSONException e)
        {
            // A JSONException passes through unchanged; any other exception, such as a parser
            // error, is wrapped into a JSONException.
            throw e;
        } catch (Exception e)
        {
            throw new JSONException("bad xml: " + e.getMessage());
        }
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private static Object element(XmlPullParser parser) throws Exception
    {
        JSONObject obj = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
            obj.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event = parser.next();
        // Nested start tags recurse, so on exit the loop has consumed every child and stops at
        // this element's own end tag.
        while (event != XmlPullParser.END_TAG)
        {
            if (event == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                add(obj, name, element(parser));
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT)
            {
                text.append(parser.getText());
            }
            event = parser.next();
        }
        String content = text.toString().trim();
        // For example, <a>hi</a> gives "hi", <a x="1">hi</a> gives {"x":"1","content":"hi"}, and
        // an empty <a/> gives "".
        if (obj.length() == 0)
        {
            return content;
        }
        if (content.length() > 0)
        {
            obj.put("content", content);
        }
        return obj;
    }

    private static void add(JSONObject parent, String name, Object value) throws JSONException
    {
        // The first value is stored as is, the second replaces it with an array of both, and later
        // ones are appended: <r><i>1</i><i>2</i></r> gives {"r":{"i":["1","2"]}}.
        Object old = parent.opt(name);
        if (old == null)
        {
            parent.put(name, value);
        } else if (old instanceof JSONArray)
        {
            ((JSONArray) old).put(value);
        } else
        {
            parent.put(name, new JSONArray().put(old).put(value));
        }
    }
}
