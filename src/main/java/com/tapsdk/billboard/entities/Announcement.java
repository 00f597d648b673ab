package com.tapsdk.billboard.entities;

import java.io.Serializable;

/**
 * One announcement as the billboard server sends it; its template tells which kind it is.
 */
public class Announcement implements Serializable {
    public int id;
    /**
     * Entries whose template is "marquee" come back from the details query as Marquee.
     */
    public String template;
    public String content;
}
