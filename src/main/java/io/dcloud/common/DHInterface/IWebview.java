package io.dcloud.common.DHInterface;

/**
 * 运行时的webview，由运行时传入扩展方法
 */
public interface IWebview {
}
