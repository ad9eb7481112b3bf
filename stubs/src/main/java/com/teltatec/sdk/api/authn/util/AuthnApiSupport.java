/* Stand-in for the host server's SDK: reads and writes the authentication API's JSON. API requests are those under /pf-ws/authn/; the action id travels in the X-Action-Id header. */
package com.teltatec.sdk.api.authn.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.teltatec.sdk.api.authn.model.AuthnError;
import com.teltatec.sdk.api.authn.model.AuthnState;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

public class AuthnApiSupport {
    public static final String API_PATH = "/pf-ws/authn/";
    public static final String ACTION_ID_HEADER = "X-Action-Id";

    private static final AuthnApiSupport DEFAULT = new AuthnApiSupport();
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static AuthnApiSupport getDefault() {
        return DEFAULT;
    }

    public boolean isApiRequest(HttpServletRequest req) {
        return req.getRequestURI().startsWith(API_PATH);
    }

    /** The action the API client asks for; null for a plain read of the flow and for browser requests. */
    public String getActionId(HttpServletRequest req) {
        return isApiRequest(req) ? req.getHeader(ACTION_ID_HEADER) : null;
    }

    public Object deserializeAsModel(HttpServletRequest req, Class<?> modelClass) throws IOException {
        return mapper.readValue(req.getInputStream(), modelClass);
    }

    public <M> AuthnState<M> makeAuthnState(HttpServletRequest req, AuthnStateSpec<M> spec, M model) {
        List<String> actions = new ArrayList<>();
        for (AuthnActionSpec<?> action : spec.getActions()) {
            actions.add(action.getId());
        }
        String uri = req.getRequestURI();
        return new AuthnState<>(uri.substring(uri.lastIndexOf('/') + 1), spec.getStatus(), model, actions);
    }

    /** Writes the state as JSON: id, status, the model's fields, and _links naming the actions. */
    public void writeAuthnStateResponse(HttpServletRequest req, HttpServletResponse resp, AuthnState<?> state)
            throws IOException {
        if (resp.isCommitted()) {
            return;
        }
        ObjectNode json = mapper.createObjectNode();
        json.put("id", state.getId());
        json.put("status", state.getStatus());
        if (state.getModel() != null) {
            json.setAll((ObjectNode) mapper.valueToTree(state.getModel()));
        }
        ObjectNode links = json.putObject("_links");
        for (String action : state.getActions()) {
            links.putObject(action).put("href", req.getRequestURL().toString());
        }
        write(resp, HttpServletResponse.SC_OK, json);
    }

    public void writeErrorResponse(HttpServletRequest req, HttpServletResponse resp, AuthnError error)
            throws IOException {
        write(resp, error.getStatus(), error);
    }

    private void write(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        mapper.writeValue(resp.getWriter(), body);
    }
}
