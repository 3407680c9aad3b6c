package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK (crash reporting service, not available here): a service kit.
 */
public abstract class Kit {
}
