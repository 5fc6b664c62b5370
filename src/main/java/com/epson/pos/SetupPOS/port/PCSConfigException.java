/*
 * Checked exception PCSConfig throws when the port file is unusable, malformed, or lacks a
 * requested port or parameter.
 */
package com.epson.pos.SetupPOS.port;

/**
 * PCSのポート一覧を利用できない、または要求された値が無い場合に発生します。
 */
public class PCSConfigException extends Exception {

  public PCSConfigException(String message) {
    super(message);
  }

  public PCSConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
