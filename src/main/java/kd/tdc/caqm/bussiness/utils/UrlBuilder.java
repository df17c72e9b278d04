/*
 * Builds a form URL and then appends parameters to it.
 */
package kd.tdc.caqm.bussiness.utils;

/**
 * 表单访问地址：{baseUrl}/index.html?formId={formId}&{参数}
 */
public class UrlBuilder {

    private final StringBuilder url;

    public UrlBuilder(String baseUrl, String formId) {
        url = new StringBuilder(baseUrl);
        // The slash is added only when missing, so "a" and "a/" both become
        // "a/index.html?formId=f".
        if (!baseUrl.endsWith("/")) {
            url.append('/');
        }
        url.append("index.html?formId=").append(formId);
    }

    public UrlBuilder setParameter(String name, String value) {
        // Names and values are appended as given, without encoding.
        url.append('&').append(name).append('=').append(value);
        return this;
    }

    public String builder() {
        return url.toString();
    }
}
