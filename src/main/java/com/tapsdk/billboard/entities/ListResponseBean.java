package com.tapsdk.billboard.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A server answer whose "data" is a list.
 */
public class ListResponseBean<T> {
    public boolean success;

    /**
     * Gson fills this from the JSON key "data", not "dataList".
     */
    @SerializedName("data")
    public ArrayList<T> dataList;
}
