/*
 * Immutable error value delivered through BeautyListener.onError: a category code, a free-text
 * message and whether the engine dropped back to passthrough.
 */
package com.bellemex.beauty;

/**
 * 错误模型。{@link #fellBackToPassthrough} 为 true 表示引擎已退回直通。
 */
public final class BeautyError {

  public enum Code {
    /** 人脸模型加载失败。 */
    FACE_MODEL_LOAD_FAILED,
    /** GPU delegate 不可用。 */
    GPU_DELEGATE_UNAVAILABLE,
    /** 着色器编译失败。 */
    SHADER_COMPILE_FAILED,
    /** GL 上下文丢失。 */
    GL_CONTEXT_LOST,
    /** 内存不足。 */
    OUT_OF_MEMORY,
    /** 渲染期异常。 */
    RENDER_EXCEPTION,
    /** 资产无效。 */
    ASSET_INVALID
  }

  public final Code code;
  public final String message;
  public final boolean fellBackToPassthrough;

  public BeautyError(Code code, String message, boolean fellBackToPassthrough) {
    this.code = code;
    this.message = message;
    this.fellBackToPassthrough = fellBackToPassthrough;
  }

  @Override
  public String toString() {
    // The passthrough suffix is added only when the flag is set, for example
    // "BeautyError{OUT_OF_MEMORY: msg (已退回直通)}".
    return "BeautyError{" + code + ": " + message + (fellBackToPassthrough ? " (已退回直通)" : "") + "}";
  }
}
