package com.lanveria.customer.service.main;

/**
 * Saving or restoring a connection failed.
 */
public class StorageException extends Exception {
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
