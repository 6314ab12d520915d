/*
 * Declares a public class with no declared fields, constructors or methods.
 */
package com.solritia.locator_gprs.utils.notifications;

public class NotificationUtils {
}
