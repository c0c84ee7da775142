package com.wellara.core.network.model;

/**
 * The error fields every server reply carries; dm_error 0 is success.
 */
public class BaseModel {
    public int dm_error;
    public String error_msg;
}
