/*
 * Declares the api name and status text that SyncResponse inherits when a JSON response is parsed.
 */
package com.lorvevio.kinfamily.api.response;

public class BaseResponse
{
    String api;
    String status;
}
