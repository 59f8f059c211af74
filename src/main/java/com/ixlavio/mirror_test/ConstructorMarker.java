package com.ixlavio.mirror_test;

/**
 * 标记构造函数：用于 synthetic 构造函数重载
 */
public abstract class ConstructorMarker {
}
