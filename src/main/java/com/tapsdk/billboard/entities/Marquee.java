/*
 * Builds a Marquee by copying id, template and content from an Announcement.
 */
package com.tapsdk.billboard.entities;

public class Marquee extends Announcement {

    public Marquee(Announcement announcement) {
        id = announcement.id;
        template = announcement.template;
        content = announcement.content;
    }
}
