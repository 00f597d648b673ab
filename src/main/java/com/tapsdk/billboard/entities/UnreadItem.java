/*
 * Holds only the id of one unread item.
 */
package com.tapsdk.billboard.entities;

public class UnreadItem {
    public int id;
}
