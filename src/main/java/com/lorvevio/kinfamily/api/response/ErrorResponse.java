/*
 * Holds the code and message read from the "error" object inside a sync result.
 */
package com.lorvevio.kinfamily.api.response;

public class ErrorResponse {

    String code;
    String msg;


}
