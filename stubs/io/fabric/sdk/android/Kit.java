package io.fabric.sdk.android;

/** Stand-in for Fabric's kit type (Fabric is not served here): what Fabric.with takes. */
public abstract class Kit {
}
