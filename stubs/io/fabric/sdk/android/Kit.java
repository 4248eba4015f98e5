/*
 * Stand-in for Fabric's Kit, the base of each Fabric service (no registry here serves Fabric).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
