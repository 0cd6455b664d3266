/*
 * Lets code ask the activity hosting a web app whether it runs in stream-app mode.
 */
package io.dcloud.common.DHInterface;

/**
 * 运行web应用的Activity
 */
public interface IActivityHandler {
	boolean isStreamAppMode();
}
