/*
 * Empty abstract base type that declares no members.
 */
package com.gallevo.sdk.engine;

public abstract class SdkComponent {
}
