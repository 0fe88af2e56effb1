package com.valtano.base;

/**
 * To indicate that we cannot create an entry because the name has already been
 * taken.
 */
public class DuplicateNameException extends RuntimeException
{
}
