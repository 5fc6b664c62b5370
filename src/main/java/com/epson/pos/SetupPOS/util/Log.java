/*
 * Writes warnings with their stack traces to the java.util.logging logger named
 * com.epson.pos.SetupPOS, which is looked up once.
 */
package com.epson.pos.SetupPOS.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ログ出力機能を提供します。
 */
public class Log {
  private static final Logger m_Logger = Logger.getLogger("com.epson.pos.SetupPOS");

  /**
   * 警告をスタックトレースと共に出力します。
   * @param t 出力する例外
   */
  public static void warn(Throwable t) {
    m_Logger.log(Level.WARNING, t.toString(), t);
  }
}
