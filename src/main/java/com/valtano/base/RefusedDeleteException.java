package com.valtano.base;

/**
 * This exception is thrown if the user wants to abort the delete request.
 *
 */
public class RefusedDeleteException extends RuntimeException
{

}
