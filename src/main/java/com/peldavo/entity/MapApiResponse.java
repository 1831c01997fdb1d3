/*
 * Holds a generic key/value map next to the status code kept by ApiResponse; the constructor
 * passes the status code to the base class, and the map is filled afterwards.
 */
package com.peldavo.entity;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope keeps the map and status per request.
 */
@Component
@Scope("prototype")
public class MapApiResponse<K, V> extends ApiResponse {

    private Map<K, V> map;

    @Autowired
    public MapApiResponse(int statusCode) {
        super(statusCode);
    }

    public Map<K, V> getMap() {
        return map;
    }

    /**
     * Package-private, so only code in com.peldavo.entity can fill the map; until it is called,
     * getMap returns null.
     */
    void setMap(final Map<K, V> map) {
        this.map = map;
    }
}
