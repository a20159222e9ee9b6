/*
 * Fetches an XML document from a URL on a background thread, flattens the child elements of
 * alipay/response/databizcore into a JSON object mapping tag name to text, and hands the JSON
 * string to Lua. execute() starts a new Thread running run(), which does the network read and
 * parsing. postResult() then switches to the Lua thread, writes the url and result into the
 * ContentZFBComplete table and calls NativeEvent.onContentZFBComplete. Any exception along the way
 * produces an empty result string instead.
 */
package com.lanveria.iap.alixpay;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetZFBUserTag implements Runnable {
    private String surl;

    public GetZFBUserTag(String url) {
        this.surl = url;
    }

    private void postResult(final String jsonData) {
        Runnable mainThread = new Runnable(){
            @Override
            public void run() {
                Dict.setString("ContentZFBComplete", "url", surl);
                Dict.setString("ContentZFBComplete", "result", jsonData);
                Sys.callLua("NativeEvent.onContentZFBComplete");
            }
        };
        AppActivity.getInstance().runOnLuaThread(mainThread);
    }

    public void execute() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        InputStream in = null;
        try {
            URL url = new URL(surl);
            URLConnection conn = url.openConnection();
            // Only the read timeout is set, to 10 seconds; connecting uses the connection's
            // default timeout.
            conn.setReadTimeout(10000);
            conn.connect();
            in = conn.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations and external entities where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(in);

            // Each step takes the first matching element. If one is missing, item(0) returns null
            // and the next call throws, which the outer catch turns into an empty result.
            Element alipay = (Element) doc.getElementsByTagName("alipay").item(0);
            Element response = (Element) alipay.getElementsByTagName("response").item(0);
            Element databizcore = (Element) response.getElementsByTagName("databizcore").item(0);

            JSONObject ob = new JSONObject();
            NodeList nodes = databizcore.getChildNodes();
            // Only element children are copied; text and whitespace nodes between them are
            // skipped. For <databizcore><a>1</a><b>x</b></databizcore> the result is
            // {"a":"1","b":"x"}, and a repeated tag name overwrites the earlier value.
            for (int i = 0, leg = nodes.getLength(); i < leg; i++) {
                Node node = nodes.item(i);
                if (node instanceof Element) {
                    Element e = (Element) node;
                    e.getNodeValue();
                    ob.put(e.getNodeName(), e.getTextContent());
                }
            }
            String jsonData = ob.toString();
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            postResult(jsonData);
        } catch (Exception e) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            // An empty string tells Lua that the fetch failed; the url is still written alongside
            // it.
            postResult("");
        }
    }
}
