package com.epson.pos.SetupPOS.port;

/**
 * PCSに登録されたポート1つの情報を格納します。
 * 取得できなかった値は -1 または null です。
 */
public class PCSPortInfo {
  public String m_LogicalPortName;  // PCSのLogicalPortName
  public int m_PortType;            // PCSのポート種別 (パラメータ0)
  public int m_iConnectType;        // 接続種別 (パラメータ2)
  public int m_iDeviceID;           // デバイスID (パラメータ3)
  public String m_PhysicalName;     // モデル名 (パラメータ4)

  public PCSPortInfo(String logicalPortName, int portType, int connectType, int deviceID, String physicalName) {
    this.m_LogicalPortName = logicalPortName;
    this.m_PortType = portType;
    this.m_iConnectType = connectType;
    this.m_iDeviceID = deviceID;
    this.m_PhysicalName = physicalName;
  }
}
