package io.dcloud.common.DHInterface;

/**
 * 标记可被运行时反射调用的类
 */
public interface IReflectAble {
}
