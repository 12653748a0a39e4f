/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package lansavan.cd.sdk.sentry;

public class SentryCenter {
}
