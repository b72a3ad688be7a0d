/*
 * Provides scripts with an XMLHttpRequest-like object on top of HttpURLConnection. construct
 * builds a Request for each `new`, and open sets the method, URI and mode. send runs the exchange
 * either on a shared pool thread or on the calling thread. done then publishes the status and text
 * and calls the script's handlers. The response headers are stored by the exchange and read later
 * by getResponseHeader and getAllResponseHeaders.
 */
package com.drasatia.studio.core.script.http;

import com.drasatia.studio.core.ContentStudio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import neo.util.NameThreadFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The scripts' XMLHttpRequest, bound into the script engine under that name: {@code new XMLHttpRequest()}
 * makes a request with open(method, url, async), setRequestHeader, send(body), getResponseHeader and
 * getAllResponseHeaders, and the properties readyState, status, statusText and responseText. A URL that
 * is not absolute is taken relative to the web service, whose pages are read as the logged-in user
 * (the program's Authenticator). An asynchronous request (the default) runs on a thread of its own and
 * then calls onreadystatechange and onload (onerror when no answer came) on the event dispatch thread.
 */
public class XMLHttpRequestFactory extends BaseFunction {

    private static final long serialVersionUID = 1L;

    private static final String[] FUNCTIONS = { "open", "setRequestHeader", "send", "getResponseHeader",
            "getAllResponseHeaders" };

    /**
     * One unbounded cached pool serves every asynchronous request of every script; its threads are
     * named after this class.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new NameThreadFactory(
            XMLHttpRequestFactory.class, "XMLHttpRequest"));

    @Override
    public Scriptable construct(Context pContext, Scriptable pScope, Object[] pArgs) {
        Request request = new Request();
        // The top-level scope becomes the parent scope, which call later uses as the scope the
        // handlers run in.
        request.setParentScope(ScriptableObject.getTopLevelScope(pScope));
        request.setPrototype(ScriptableObject.getObjectPrototype(pScope));
        // The methods are defined as non-enumerable properties, so a script iterating over the
        // request sees only its state properties.
        request.defineFunctionProperties(FUNCTIONS, Request.class, ScriptableObject.DONTENUM);
        // readyState 0 means a request that has not been opened yet.
        request.put("readyState", request, 0);
        return request;
    }

    public static class Request extends ScriptableObject {

        private static final long serialVersionUID = 1L;

        private String mMethod;
        private URI mURI;
        private boolean mAsync;
        private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
        private Map<String, List<String>> mResponseHeaders = new LinkedHashMap<String, List<String>>();

        @Override
        public String getClassName() {
            return "XMLHttpRequest";
        }

        public static Object open(Context pContext, Scriptable pThis, Object[] pArgs, Function pFunction) {
            Request request = (Request) pThis;
            // The method is upper-cased, so "post" is sent as "POST".
            request.mMethod = Context.toString(pArgs[0]).toUpperCase();
            // URI.create throws IllegalArgumentException on a malformed URL, and the script sees
            // that failure.
            request.mURI = URI.create(Context.toString(pArgs[1]));
            if (!request.mURI.isAbsolute()) {
                request.mURI = ContentStudio.getInstance().getClient().resolve(request.mURI);
            }
            // Asynchronous unless a third argument converts to false; for example, open("GET", u,
            // false) makes send block.
            request.mAsync = pArgs.length < 3 || Context.toBoolean(pArgs[2]);
            // Headers from an earlier open are dropped, so a request object can be reused.
            request.mHeaders.clear();
            request.put("readyState", request, 1);
            return Undefined.instance;
        }

        public static Object setRequestHeader(Context pContext, Scriptable pThis, Object[] pArgs, Function pFunction) {
            ((Request) pThis).mHeaders.put(Context.toString(pArgs[0]), Context.toString(pArgs[1]));
            return Undefined.instance;
        }

        public static Object send(Context pContext, Scriptable pThis, Object[] pArgs, Function pFunction) {
            final Request request = (Request) pThis;
            // A missing, null or undefined body sends no body at all; anything else is converted
            // to a string and sent as UTF-8.
            final String body = pArgs.length == 0 || pArgs[0] == null || Undefined.isUndefined(pArgs[0]) ? null
                    : Context.toString(pArgs[0]);
            if (request.mAsync) {
                // The network exchange runs on a pool thread. done is posted to the event dispatch
                // thread, so the handlers and property writes happen there.
                EXECUTOR.execute(new Runnable() {
                    public void run() {
                        final Object[] answer = request.exchange(body);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                request.done(answer);
                            }
                        });
                    }
                });
            } else {
                // Synchronous: the exchange and the handlers both run on the caller's thread
                // before send returns.
                request.done(request.exchange(body));
            }
            return Undefined.instance;
        }

        public static Object getResponseHeader(Context pContext, Scriptable pThis, Object[] pArgs, Function pFunction) {
            for (Map.Entry<String, List<String>> header : ((Request) pThis).mResponseHeaders.entrySet()) {
                // Names are compared case-insensitively, and several values are joined with ", ".
                // HttpURLConnection stores the status line under a null key, which is skipped
                // here. An unknown name gives null.
                if (header.getKey() != null && header.getKey().equalsIgnoreCase(Context.toString(pArgs[0]))) {
                    return StringUtils.join(header.getValue(), ", ");
                }
            }
            return null;
        }

        public static Object getAllResponseHeaders(Context pContext, Scriptable pThis, Object[] pArgs,
                Function pFunction) {
            StringBuilder headers = new StringBuilder();
            for (Map.Entry<String, List<String>> header : ((Request) pThis).mResponseHeaders.entrySet()) {
                // The null key holds the status line, so it is left out; each header line ends
                // with CRLF.
                if (header.getKey() != null) {
                    headers.append(header.getKey()).append(": ").append(StringUtils.join(header.getValue(), ", "))
                            .append("\r\n");
                }
            }
            return headers.toString();
        }

        /** @return status, status text and response text; status 0 when no answer came. */
        private Object[] exchange(String pBody) {
            try {
                HttpURLConnection connection = (HttpURLConnection) mURI.toURL().openConnection();
                connection.setRequestMethod(mMethod);
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (pBody != null) {
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(pBody.getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                }
                // The response code is read first because it triggers the request and decides
                // which stream to read.
                int status = connection.getResponseCode();
                mResponseHeaders = connection.getHeaderFields();
                // For status 400 and above the body comes from the error stream, which can be
                // null; in that case the text is empty.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8.name());
                IOUtils.closeQuietly(in);
                // A missing reason phrase becomes an empty statusText.
                return new Object[] { status, StringUtils.defaultString(connection.getResponseMessage()), text };
            } catch (IOException e) {
                // An I/O failure is reported as status 0 with empty texts, which done turns into
                // onerror instead of onload.
                return new Object[] { 0, "", "" };
            }
        }

        /**
         * The results are published first and readyState 4 last, so the handlers see the complete
         * state. onreadystatechange always runs before onload or onerror.
         */
        private void done(Object[] pAnswer) {
            put("status", this, pAnswer[0]);
            put("statusText", this, pAnswer[1]);
            put("responseText", this, pAnswer[2]);
            put("readyState", this, 4);
            call("onreadystatechange");
            call((Integer) pAnswer[0] == 0 ? "onerror" : "onload");
        }

        /**
         * Names whose value is not a function are ignored. Context.enter is needed because the
         * event dispatch thread may have no current Context; an exception from the handler
         * propagates out of done.
         */
        private void call(String pHandler) {
            Object handler = get(pHandler, this);
            if (handler instanceof Function) {
                Context context = Context.enter();
                try {
                    ((Function) handler).call(context, getParentScope(), this, new Object[0]);
                } finally {
                    Context.exit();
                }
            }
        }
    }
}
