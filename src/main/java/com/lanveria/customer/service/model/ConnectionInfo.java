package com.lanveria.customer.service.model;

/**
 * One connection attempt for the statistics upload; the upload reads the stored log itself.
 */
public class ConnectionInfo {
}
