/*
 * Empty public class; it declares no members and does nothing.
 */
package com.talritia.vikings.google;

public class RecordFilter {
}
