/*
 * Loads the PCS port list from the file named by the pcs.config system property into an ordered
 * in-memory map. It reads and edits parameter values by port name and parameter number, and after
 * each change rewrites the whole file from that map. Every getter, setter and delete finds its
 * port through params, so an unknown name fails the same way everywhere, and each mutator calls
 * save last.
 */
package com.epson.pos.SetupPOS.port;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * PCSのポート一覧へのアクセスを提供します。
 * 一覧はシステムプロパティ "pcs.config" が示すUTF-8のテキストファイルに保持します。
 * 1行が1ポートで、論理ポート名の後にパラメータごとにTABと "番号=値" が続きます。
 * 変更はその都度ファイルに書き込みます。
 */
public class PCSConfig {
  /**
   * Resolved once in the constructor, so later changes to pcs.config do not redirect this
   * instance.
   */
  private final Path m_File;
  // 論理ポート名 → (パラメータ番号 → 値)、一覧の順序を保持
  private final Map<String, Map<Integer, String>> m_Ports = new LinkedHashMap<>();

  /**
   * @throws PCSConfigException pcs.config が未設定、またはファイルを読めない場合
   */
  public PCSConfig() throws PCSConfigException {
    String strPath = System.getProperty("pcs.config");
    if (strPath == null) {
      throw new PCSConfigException("system property pcs.config is not set");
    }
    m_File = Paths.get(strPath);
    try {
      // A line with only a port name gives an empty map. A repeated port name keeps its first
      // position but takes the later line's parameters, and a repeated number keeps its last
      // value.
      for (String line : Files.readAllLines(m_File, StandardCharsets.UTF_8)) {
        if (line.isBlank()) {
          continue;
        }
        String[] fields = line.split("\t");
        Map<Integer, String> params = new TreeMap<>();
        for (int i = 1; i < fields.length; i++) {
          // Only the first '=' splits, so a value may itself contain '='. A field with no '=' or a
          // non-numeric key throws a RuntimeException, which is rethrown below as
          // PCSConfigException.
          int iEq = fields[i].indexOf('=');
          params.put(Integer.valueOf(fields[i].substring(0, iEq)), fields[i].substring(iEq + 1));
        }
        m_Ports.put(fields[0], params);
      }
    } catch (IOException | RuntimeException e) {
      throw new PCSConfigException("cannot read PCS port file " + strPath, e);
    }
  }

  /**
   * @return 全ての論理ポート名を一覧の順に "\0" で連結した文字列。ポートが無ければ ""
   */
  public String enumPortName() {
    return String.join("\0", m_Ports.keySet());
  }

  public int getPortConfigNumber(String port, int index) throws PCSConfigException {
    String strValue = getPortConfigString(port, index);
    try {
      // An empty stored value also fails here, so "1=" can be read as a string but not as a
      // number.
      return Integer.parseInt(strValue);
    } catch (NumberFormatException e) {
      throw new PCSConfigException("parameter " + index + " of " + port + " is not a number: " + strValue, e);
    }
  }

  public String getPortConfigString(String port, int index) throws PCSConfigException {
    String strValue = params(port).get(index);
    if (strValue == null) {
      throw new PCSConfigException("parameter " + index + " of " + port + " is not set");
    }
    return strValue;
  }

  public void setPortConfigNumber(String port, int index, int value) throws PCSConfigException {
    setPortConfigString(port, index, Integer.toString(value));
  }

  public void setPortConfigString(String port, int index, String value) throws PCSConfigException {
    params(port).put(index, value);
    // The map already holds the new value when save runs, so a failed write leaves memory and file
    // different.
    save();
  }

  /**
   * パラメータの無いポートを新しい名前 (LPort1, LPort2, …) で末尾に追加します。
   * @return 追加したポートの論理ポート名
   */
  public String addPort() throws PCSConfigException {
    // Takes the smallest unused number. With LPort2 present and LPort1 deleted, the next call
    // returns LPort1, appended after LPort2.
    int iNum = 1;
    while (m_Ports.containsKey("LPort" + iNum)) {
      iNum++;
    }
    String strName = "LPort" + iNum;
    m_Ports.put(strName, new TreeMap<>());
    save();
    return strName;
  }

  public void deletePort(String port) throws PCSConfigException {
    // Called only for its check: Map.remove ignores unknown names, so without it deleting an
    // unknown port would just rewrite the file.
    params(port);
    m_Ports.remove(port);
    save();
  }

  private Map<Integer, String> params(String port) throws PCSConfigException {
    Map<Integer, String> params = m_Ports.get(port);
    if (params == null) {
      throw new PCSConfigException("unknown port " + port);
    }
    return params;
  }

  private void save() throws PCSConfigException {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Map<Integer, String>> port : m_Ports.entrySet()) {
      sb.append(port.getKey());
      for (Map.Entry<Integer, String> param : port.getValue().entrySet()) {
        sb.append('\t').append(param.getKey()).append('=').append(param.getValue());
      }
      sb.append('\n');
    }
    try {
      // Files.write with no options creates or truncates the file, so the file ends up as exactly
      // the map, one newline-terminated line per port with parameters in ascending number order.
      Files.write(m_File, sb.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new PCSConfigException("cannot write PCS port file " + m_File, e);
    }
  }
}
