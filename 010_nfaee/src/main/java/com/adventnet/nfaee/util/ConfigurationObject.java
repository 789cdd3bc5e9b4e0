package com.adventnet.nfaee.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A configuration request made on the Central Server (URI, HTTP method, form parameters and the thread-local
 * attributes of the request), stored in ConfMetaTable and replayed by each collector (UpdateFormData.doSubmit).
 */
public class ConfigurationObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uri = null;
    private String method = null;
    private HashMap formParams = null;
    private HashMap attributeVal = null;

    public void setURI(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setFormParams(HashMap formParams) {
        this.formParams = formParams;
    }

    public HashMap getFormParams() {
        return formParams;
    }

    public void setAttributeVal(HashMap attributeVal) {
        this.attributeVal = attributeVal;
    }

    public HashMap getAttributeVal() {
        return attributeVal;
    }

    @Override
    public String toString() {
        return "ConfigurationObject[URI=" + uri + ", method=" + method
                + ", formParams=" + (formParams == null ? null : formParams.keySet())
                + ", attributes=" + (attributeVal == null ? null : attributeVal.keySet()) + "]";
    }
}
