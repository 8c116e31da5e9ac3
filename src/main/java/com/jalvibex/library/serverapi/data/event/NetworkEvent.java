/*
 * One network request's fields. Status and duration are boxed types, so an unknown value stays
 * absent instead of becoming zero.
 */
package com.jalvibex.library.serverapi.data.event;

import java.io.Serializable;

/**
 * A network request and its response. A supplement carries what came later for the same id
 * (the response body of a request recorded before it) and is joined to it on export.
 */
public class NetworkEvent extends Event {
    private static final long serialVersionUID = 1L;

    public String id;
    public String type;
    public String method;
    public String url;
    public Integer status;
    public Long duration;
    public String request_body;
    public String response_body;
    public String no_body_reason;
    public Custom custom;
    /**
     * Transient: Java serialisation doesn't write it, so an event read back from a file always has
     * it false.
     */
    public transient boolean isSupplement;

    public static class Custom implements Serializable {
        private static final long serialVersionUID = 1L;

        public String no_body_reason;
    }
}
